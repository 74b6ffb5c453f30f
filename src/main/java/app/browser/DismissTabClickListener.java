package app.browser;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.internal.Ref;

import com.velvoro.mobile.BrowserActivity;

/** Dismiss the overlay dialog, close the chosen tab, then reopen the tab switcher filtered to the matching store (normal vs. private). */
public final class DismissTabClickListener implements View.OnClickListener {
    public final BrowserActivity activity;
    public final boolean incognito;
    public final Tab tab;
    public final Ref.ObjectRef dialogHolder;
    /**
     * Callers must set the holder's Dialog before the first click.
     */
    public DismissTabClickListener(Ref.ObjectRef dialogHolder, BrowserActivity activity, Tab tab, boolean incognito) {
        this.dialogHolder = dialogHolder;
        this.activity = activity;
        this.tab = tab;
        this.incognito = incognito;
    }
    @Override public final void onClick(View v) {
        ((Dialog) dialogHolder.element).dismiss();
        // The tab is closed before the switcher is reopened, so the switcher is built after the
        // tab is gone.
        activity.closeTab(tab);
        activity.showTabSwitcher(incognito);
    }
}
