package app.browser;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.internal.Ref;

import com.velvoro.mobile.BrowserActivity;

/** Dismiss the overlay dialog, then reopen the tab switcher filtered to the matching store (normal vs. private). */
public final class DismissIncognitoClickListener implements View.OnClickListener {
    public final BrowserActivity activity;
    public final boolean incognito;
    /**
     * element must hold the Dialog before any click, because onClick casts and dismisses it
     * without a null check.
     */
    public final Ref.ObjectRef dialogHolder;
    public DismissIncognitoClickListener(Ref.ObjectRef dialogHolder, BrowserActivity activity, boolean incognito) {
        this.dialogHolder = dialogHolder;
        this.activity = activity;
        this.incognito = incognito;
    }
    @Override public final void onClick(View v) {
        ((Dialog) dialogHolder.element).dismiss();
        // This runs after dismiss, so the old overlay is closed before the switcher is shown
        // again.
        activity.showTabSwitcher(incognito);
    }
}
