package app.browser;

import android.app.Activity;
import android.view.View;

import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.PiecesActivity;

/** Two unrelated click handlers (a browser page row and a PiecesActivity mode switch), told apart by [mode]. */
public final class NavigationClickListener implements View.OnClickListener {
    /**
     * 0 means activity is a BrowserActivity and target a PageRecord. Any other value means
     * activity is a PiecesActivity and target a String. A mismatch throws ClassCastException on
     * click.
     */
    public final int mode;
    public final Activity activity;
    public final Object target;
    public NavigationClickListener(Activity activity, Object target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }
    @Override public final void onClick(View v) {
        final Activity activity = this.activity;
        switch (mode) {
            // Open the row's page.
            case 0: { ((BrowserActivity) activity).openUrl(((PageRecord) target).url); break; }
            // PiecesActivity: flip the sub-screen mode (and re-render the settings list) on tap.
            default: {
                PiecesActivity pieces = (PiecesActivity) activity;
                // The mode is assigned before buildSettingsJson and showSettings run, so both see
                // the new value.
                pieces.mode = (String) target;
                pieces.showSettings(pieces.buildSettingsJson());
                break;
            }
        }
    }
}
