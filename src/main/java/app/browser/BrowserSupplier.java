package app.browser;

import com.velvoro.mobile.BrowserActivity;

import functions.Action;

public final class BrowserSupplier implements Action {
    public final int kind;
    public final BrowserActivity activity;

    public BrowserSupplier(BrowserActivity browserActivity, int i) {
        this.kind = i;
        this.activity = browserActivity;
    }

    @Override
    public final Object run() {
        BrowserActivity browserActivity = this.activity;
        // Kind 0 supplies preferences. Any other value falls through to the toolbar factory, so
        // unknown kinds still build a toolbar.
        switch (this.kind) {
            case 0:
                return new BrowserPrefs(browserActivity);
            default:
                return ToolbarFactory.INSTANCE.create(browserActivity);
        }
    }
}
