package app.browser;

import com.velvoro.mobile.BrowserActivity;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class TabSelectTask implements Function0 {
    public final String url;
    public final BrowserActivity activity;
    public final long tabId;

    public TabSelectTask(String url, BrowserActivity browserActivity, long tabId) {
        this.url = url;
        this.activity = browserActivity;
        this.tabId = tabId;
    }

    @Override
    public final Object invoke() {
        Object tab;
        String url = this.url;
        BrowserActivity browserActivity = this.activity;
        // An explicit URL always opens a new non-incognito tab, and tabId is ignored.
        if (url != null) {
            browserActivity.newTab(url, false);
        } else {
            ArrayList arrayList = browserActivity.tabs;
            // With no tabs at all, a blank tab is opened so there is something to show.
            if (arrayList.isEmpty()) {
                browserActivity.newTab(null, false);
            } else {
                long tabId = this.tabId;
                Iterator it = arrayList.iterator();
                while (true) {
                    if (it.hasNext()) {
                        tab = it.next();
                        if (((Tab) tab).id == tabId) {
                            break;
                        }
                    } else {
                        tab = null;
                        break;
                    }
                }
                Tab tab2 = (Tab) tab;
                // If no tab has the requested id, such as one closed meanwhile, the last tab in
                // the list is selected instead.
                if (tab2 == null) {
                    tab2 = (Tab) CollectionsKt.last(arrayList);
                }
                browserActivity.switchTab(tab2);
            }
        }
        return Unit.INSTANCE;
    }
}
