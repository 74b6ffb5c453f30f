package app.browser;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.internal.Ref;

import com.velvoro.mobile.BrowserActivity;

/** Dialog rows: dismiss the overlay dialog, then run the action captured at construction time (mode picks which). */
public final class DismissActionClickListener implements View.OnClickListener {
    /**
     * 0 means target is a BrowserActivity and data a Tab. Any other value means target is a
     * ResultHandler and data a String. A mismatch throws ClassCastException on click.
     */
    public final int mode;
    /**
     * element must hold the Dialog by the time of the click, since it is dismissed without a null
     * check.
     */
    public final Ref.ObjectRef dialogHolder;
    public final Object target;
    public final Object data;
    public DismissActionClickListener(Ref.ObjectRef dialogHolder, Object target, Object data, int mode) {
        this.mode = mode;
        this.dialogHolder = dialogHolder;
        this.target = target;
        this.data = data;
    }
    @Override public final void onClick(View v) {
        switch (mode) {
            // Tab switcher row: close the overlay, then switch to the chosen tab.
            case 0: { ((Dialog) dialogHolder.element).dismiss(); ((BrowserActivity) target).switchTab((Tab) data); break; }
            // Close the overlay, then hand the captured string to the result handler.
            default: { ((Dialog) dialogHolder.element).dismiss(); ((ResultHandler) target).invoke((String) data); break; }
        }
    }
}
