package app.browser;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackHelper {

    public static final void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback cb) {
        // Priority 0 is the dispatcher's default callback priority.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
    }
}
