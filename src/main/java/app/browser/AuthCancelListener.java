package app.browser;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

/** Cancelling the auth dialog (Back / tap outside) aborts the request instead of leaving it pending. */
public final class AuthCancelListener implements DialogInterface.OnCancelListener {
    /**
     * This is the same handler the dialog's buttons answer. Cancelling here covers dismissals that
     * press no button.
     */
    public final HttpAuthHandler handler;
    public AuthCancelListener(HttpAuthHandler handler) { this.handler = handler; }
    @Override public final void onCancel(DialogInterface dialog) { handler.cancel(); }
}
