/*
 * Single shared state for a bridge that is not running; its text is "Stopped".
 */
package app.browser;

public final class StoppedState extends BridgeState {
   public static final StoppedState INSTANCE = new StoppedState();

   private StoppedState() {
   }

   @Override
   public final String toString() {
      return "Stopped";
   }
}
