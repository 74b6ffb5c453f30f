package app.browser;

/**
 * The bridge's state: StoppedState, StartingState, RunningState or FailedState.
 */
public abstract class BridgeState {
}
