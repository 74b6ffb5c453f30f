/*
 * Two actions for PiecesActivity chosen by type. Type 0 saves the settings JSON to the core under
 * the app files path and stores a saved note or the error text in pendingNote. It then restarts
 * the bridge through ProxyManager and redraws the settings from loadSettings. Any other type
 * clears the core's stored piece decisions and redraws from buildSettingsJson without saving.
 */
package app.browser;

import com.velvoro.core.lopuxcore.Lopuxcore;
import com.velvoro.mobile.PiecesActivity;
import com.velvoro.mobile.R;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PiecesTask implements Function0 {

    public final int type;

    public final PiecesActivity activity;

    public PiecesTask(PiecesActivity piecesActivity, int type) {
        this.type = type;
        this.activity = piecesActivity;
    }

    @Override
    public final Object invoke() {
        PiecesActivity piecesActivity = this.activity;
        switch (this.type) {
            case 0:
                Unit unit = Unit.INSTANCE;
                // getClass serves as a null check on the activity.
                piecesActivity.getClass();
                Object outcome;
                try {
                    // The settings JSON is sent as a string; any Throwable here becomes the note
                    // text instead of aborting the action.
                    Lopuxcore.setIpvxPieces(ProxyManager.getFilesPath(piecesActivity), piecesActivity.buildSettingsJson().toString());
                    outcome = unit;
                } catch (Throwable th) {
                    outcome = new Result.Failure(th);
                }
                Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                String string;
                if (error == null) {
                    string = piecesActivity.getString(R.string.pieces_saved);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                } else {
                    // The error message is used when present, otherwise the error's toString.
                    string = error.getMessage();
                    if (string == null) {
                        string = error.toString();
                    }
                }
                // The note is stored on the activity, not shown here.
                piecesActivity.pendingNote = string;
                // Restart the bridge so the new pieces take effect
                // The restart runs even when saving failed. The stop is queued on the worker, then
                // config and state are reset, so initialize starts with no configuration.
                ProxyManager.worker.execute(new BridgeStopTask(0));
                ProxyManager.config = null;
                ProxyManager.state = StoppedState.INSTANCE;
                ProxyManager.INSTANCE.initialize(piecesActivity);
                piecesActivity.showSettings(piecesActivity.loadSettings());
                return unit;
            default:
                // Only the decisions are cleared; the settings are redrawn from buildSettingsJson
                // and not written back to the core.
                Lopuxcore.forgetIpvxPieceDecisions();
                piecesActivity.showSettings(piecesActivity.buildSettingsJson());
                return Unit.INSTANCE;
        }
    }
}
