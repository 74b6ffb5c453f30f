package app.browser;

import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.R;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResultHandler implements Function1 {
    public final int kind;
    public final BrowserActivity activity;
    public final Object argument;

    public ResultHandler(BrowserActivity browserActivity, Object argument, int kind) {
        this.kind = kind;
        this.activity = browserActivity;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit done = Unit.INSTANCE;
        BrowserActivity browserActivity = this.activity;
        Object argument = this.argument;
        // Kind 0 reports a download result. Any other kind opens the received URL in a new tab
        // that keeps the source tab's incognito mode.
        switch (this.kind) {
            case 0: {
                // obj is the result: the saved name, or a failure.
                if (!(obj instanceof Result.Failure)) {
                    browserActivity.showToast(browserActivity.getString(R.string.downloads_done, (String) obj));
                }
                Throwable error = obj instanceof Result.Failure ? ((Result.Failure) obj).exception : null;
                if (error != null) {
                    String message = error.getMessage();
                    // When the error has no message, its toString supplies the reason.
                    String reason = message == null ? error.toString() : message;
                    String failed = browserActivity.getString(R.string.downloads_failed, (String) argument, reason);
                    browserActivity.showToast(failed);
                }
                return done;
            }
            default: {
                String url = (String) obj;
                // For non-zero kinds, argument must be a Tab and obj a String, or the casts fail.
                browserActivity.newTab(url, ((Tab) argument).incognito);
                return done;
            }
        }
    }
}
