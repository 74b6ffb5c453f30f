package app.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import com.velvoro.core.lopuxcore.Lopuxcore;

import kotlin.jvm.functions.Function1;

/** Dialog button handler: HTTP auth credentials ({@code kind} 0) or the consent prompt. */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final KeyEvent.Callback context;
    public final Object extra;

    public DialogClickListener2(Object obj, KeyEvent.Callback callback, Object obj2, int i) {
        this.kind = i;
        this.owner = obj;
        this.context = callback;
        this.extra = obj2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Boolean bool = Boolean.TRUE;
        int i2 = this.kind;
        Object obj = this.extra;
        KeyEvent.Callback callback = this.context;
        Object obj2 = this.owner;
        // Kind 0 expects owner to be the HttpAuthHandler, context the username field and extra the
        // password field. Any other kind expects SearchEnginePrefs, an Activity and the completion
        // callback.
        switch (i2) {
            case 0:
                String username = ((EditText) callback).getText().toString();
                String password = ((EditText) obj).getText().toString();
                ((HttpAuthHandler) obj2).proceed(username, password);
                return;
            default:
                SearchEnginePrefs searchEnginePrefs = (SearchEnginePrefs) obj2;
                // Saved before enabling is attempted, so the prompt is not asked again even when
                // enabling fails.
                searchEnginePrefs.prefs.edit().putBoolean("consent_asked", true).apply();
                ProxyManager proxyManager = ProxyManager.INSTANCE;
                Activity activity = (Activity) callback;
                Throwable error = null;
                try {
                    Lopuxcore.setIpvxDirectOn(ProxyManager.getFilesPath(activity), true);
                } catch (Throwable th) {
                    error = th;
                }
                if (error != null) {
                    String message = error.getMessage();
                    if (message == null) {
                        // Some throwables have no message, so the class name and text are used
                        // instead.
                        message = error.toString();
                    }
                    ProxyManager.setState(new FailedState(message));
                } else {
                    // Initialization only runs when enabling succeeded. A failure leaves the
                    // failed state set.
                    proxyManager.initialize(activity);
                }
                ((Function1) obj).invoke(bool);
                return;
        }
    }
}
