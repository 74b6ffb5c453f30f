/*
 * Handles the positive button of two dialogs, chosen by kind, which decides how owner, context and
 * extra are cast. Kind 0 passes the two text fields' contents to the HTTP auth handler as username
 * and password. Any other kind records the consent prompt as asked and enables the direct route,
 * then initialises ProxyManager or sets a failed state, and finally invokes the callback with
 * true.
 */
package app.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import com.velvoro.core.lopuxcore.Lopuxcore;

import kotlin.jvm.functions.Function1;

/** Dialog button handler: HTTP auth credentials ({@code kind} 0) or the consent prompt. */
public final class DialogAcceptListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final KeyEvent.Callback context;
    public final Object extra;

    public DialogAcceptListener(Object owner, KeyEvent.Callback context, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.context = context;
        this.extra = extra;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                String username = ((EditText) context).getText().toString();
                String password = ((EditText) extra).getText().toString();
                ((HttpAuthHandler) owner).proceed(username, password);
                return;
            default:
                SearchEnginePrefs searchEnginePrefs = (SearchEnginePrefs) owner;
                // Written before enabling, so the prompt counts as answered even if enabling
                // fails.
                searchEnginePrefs.prefs.edit().putBoolean("consent_asked", true).apply();
                Activity activity = (Activity) context;
                Throwable error = null;
                try {
                    Lopuxcore.setIpvxDirectOn(ProxyManager.getFilesPath(activity), true);
                } catch (Throwable th) {
                    error = th;
                }
                if (error != null) {
                    // Falls back to toString when the exception has no message.
                    String message = error.getMessage();
                    if (message == null) {
                        message = error.toString();
                    }
                    ProxyManager.setState(new FailedState(message));
                } else {
                    ProxyManager.INSTANCE.initialize(activity);
                }
                ((Function1) extra).invoke(Boolean.TRUE);
                return;
        }
    }
}
