package app.browser;

import android.window.OnBackInvokedCallback;

import com.velvoro.mobile.BrowserActivity;

/**
 * Routes the platform back gesture to the activity's own back handling.
 */
public final class BackCallback implements OnBackInvokedCallback {
    public final BrowserActivity activity;

    public BackCallback(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void onBackInvoked() {
        this.activity.handleBack();
    }
}
