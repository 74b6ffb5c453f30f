package app.browser;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

import com.velvoro.mobile.ListsActivity;
import com.velvoro.mobile.SettingsActivity;

/** Dialog click listener shared by several dialogs; [mode] picks the behavior. */
public final class MultiClickListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick: 0 means target is an HttpAuthHandler, 1 a ListsActivity, any
     * other value a SettingsActivity. A target of the wrong type throws ClassCastException on
     * click.
     */
    public final int mode;
    public final Object target;
    public MultiClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            // HTTP auth dialog: refuse the login.
            case 0: { ((HttpAuthHandler) target).cancel(); break; }
            // ListsActivity: confirm "Clear history".
            case 1: {
                final ListsActivity ctx = (ListsActivity) target;
                ctx.database().getWritableDatabase().delete("history", null, null);
                // The list is refilled only after the delete, so it shows the emptied history
                // table.
                ctx.populateList(); break;
            }
            // Settings: confirm "Clear proxy" — forget the saved config and switch the proxy off.
            default: {
                final SettingsActivity ctx = (SettingsActivity) target;
                ProxyManager.worker.execute(new ProxyStartTask(ctx, 1));
                // The static config is cleared and the status set right after the task is handed
                // to the executor, without waiting for that task.
                ProxyManager.config = null;
                ProxyManager.setState(StoppedState.INSTANCE);
                ProxyManager.postConfig(ProxyManager.INSTANCE, null);
                break;
            }
        }
    }
}
