package app.browser;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.browser2.BrowserUtils;

import com.velvoro.mobile.BrowserActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Tab-switcher footer: mode 0 = "New tab", any other mode = "Close all tabs" for the filtered store. */
public final class CloseTabsClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BrowserActivity activity;
    public final boolean incognito;
    public CloseTabsClickListener(BrowserActivity activity, boolean incognito, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.incognito = incognito;
    }
    @Override public final void onClick(DialogInterface dialog, int which) {
        final BrowserActivity activity = this.activity;
        final boolean incognito = this.incognito;
        switch (mode) {
            // Tab switcher footer: open a new tab from the dialog.
            case 0: { activity.newTab(null, incognito); break; }
            // Tab switcher: empty the filtered store (normal or private), leave the other as-is. If
            // every tab got closed, open one fresh tab in the normal store.
            default: {
                final ArrayList tabs = activity.tabs;
                // Matches are gathered into a separate list first, because removing from tabs
                // while iterating over tabs itself would throw ConcurrentModificationException.
                List ours = new ArrayList();
                Iterator it = tabs.iterator();
                while (it.hasNext()) {
                    Object e = it.next();
                    Tab t = (Tab) e;
                    if (t.incognito == incognito) ours.add(e);
                }
                Iterator destroying = ours.iterator();
                while (destroying.hasNext()) {
                    Object o = destroying.next();
                    Tab t = (Tab) o;
                    final WebView webView = t.webView;
                    // The view is destroyed and the reference nulled before the tab is dropped, so
                    // any leftover reference to the Tab holds no live WebView.
                    if (webView != null) webView.destroy();
                    t.webView = null;
                    // This removes the first element equal to the tab.
                    tabs.remove(o);
                }
                // The private session is gone: take its profile name and hand it to a delayed task.
                if (incognito) {
                    final String profileName = BrowserUtils.privateProfileName;
                    if (profileName != null) {
                        // The value is cleared before posting, so a second close-all finds null
                        // and posts nothing.
                        BrowserUtils.privateProfileName = null;
                        Handler main = new Handler(Looper.getMainLooper());
                        // The task runs on the main looper 1.5 s later, not inline.
                        main.postDelayed(new EventTask(1, profileName), 1500L);
                    }
                }
                // The current tab may be gone: show the last remaining one.
                activity.currentTab = null;
                final Tab last = tabs.isEmpty() ? null : (Tab) tabs.get(tabs.size() - 1);
                if (last != null) activity.switchTab(last);
                else activity.newTab(null, false);
                break;
            }
        }
    }
}
