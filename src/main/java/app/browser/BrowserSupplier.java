package app.browser;

import com.velvoro.mobile.BrowserActivity;

import kotlin.jvm.functions.Function0;

public final class BrowserSupplier implements Function0 {
    public final int kind;
    public final BrowserActivity activity;

    public BrowserSupplier(BrowserActivity browserActivity, int kind) {
        this.kind = kind;
        this.activity = browserActivity;
    }

    @Override
    public final Object invoke() {
        BrowserActivity browserActivity = this.activity;
        // Kind 0 supplies preferences. Any other value falls through to the toolbar factory, so
        // unknown kinds still build a toolbar.
        switch (this.kind) {
            case 0:
                return new SearchEnginePrefs(browserActivity);
            default:
                return ToolbarFactory.INSTANCE.create(browserActivity);
        }
    }
}
