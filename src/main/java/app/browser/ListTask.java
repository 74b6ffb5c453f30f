/*
 * Deferred action bound to a ListsActivity. Type 0 returns the BrowserDatabase for the activity
 * from the companion, so callers get a value rather than Unit. Any other type repopulates the list
 * and returns Unit.
 */
package app.browser;

import com.velvoro.mobile.ListsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ListTask implements Function0 {

    public final int type;

    public final ListsActivity activity;

    public ListTask(ListsActivity listsActivity, int type) {
        this.type = type;
        this.activity = listsActivity;
    }

    @Override
    public final Object invoke() {
        ListsActivity listsActivity = this.activity;
        switch (this.type) {
            case 0:
                return BrowserDatabase.Companion.databaseFor(listsActivity);
            default:
                listsActivity.populateList();
                return Unit.INSTANCE;
        }
    }
}
