/*
 * Handles taps on the browser's overflow popup menu by mapping each numeric item id to an action
 * on the BrowserActivity. Depending on the id, it opens a tab, toggles a bookmark for the URL
 * captured at construction, opens a list screen, opens a proxy check page or starts another
 * activity.
 */
package app.browser;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.PiecesActivity;
import com.velvoro.mobile.SettingsActivity;

/** Overflow menu of the browser; the item id picks the action. */
public final class BrowserMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final BrowserActivity activity;
    /**
     * The page URL captured when the menu was built; it may be null, and then item 3 does nothing.
     */
    public final String url;
    public BrowserMenuItemClickListener(BrowserActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }
    @Override public final boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1: { activity.newTab(null, false); break; }
            // Item 1 opens a normal tab and item 2 a private one, since the second argument is the
            // incognito flag.
            case 2: { activity.newTab(null, true); break; }
            // Toggle: drop the bookmark if this page is already one, star it if not.
            case 3: {
                final String pageUrl = url;
                if (pageUrl != null) {
                    if (activity.database().isBookmarked(pageUrl)) {
                        SQLiteOpenHelper helper = activity.database();
                        helper.getWritableDatabase().delete("bookmarks", "url = ?", new String[]{pageUrl});
                    }
                    else {
                        SQLiteOpenHelper helper = activity.database();
                        final Tab tab = activity.currentTab;
                        final String title = tab != null ? tab.title : null;
                        SQLiteDatabase db = helper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("url", pageUrl);
                        // A missing current tab or a null title is stored as an empty string.
                        values.put("title", title == null ? "" : title);
                        values.put("created", Long.valueOf(System.currentTimeMillis()));
                        // With CONFLICT_REPLACE, a row that clashes on a unique column replaces
                        // the old row instead of failing the insert.
                        db.insertWithOnConflict("bookmarks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                break;
            }
            case 4: { activity.openList(ListType.BOOKMARKS); break; }
            case 5: { activity.openList(ListType.HISTORY); break; }
            case 6: { activity.openList(ListType.DOWNLOADS); break; }
            case 7: {
                // The check page opens in the same store as the current tab, or in the normal
                // store when there is no current tab.
                final boolean incognito = activity.currentTab != null ? activity.currentTab.incognito : false;
                final ProxyInfo config = ProxyManager.activeConfig();
                // Falls back to a fixed check address when no proxy config is active.
                final String checkUrl = config != null ? config.checkUrl : "https://check.acme.example/";
                activity.newTab(checkUrl, incognito);
                break;
            }
            case 8: { activity.startActivity(new Intent(activity, PiecesActivity.class)); break; }
            case 9: { activity.startActivity(new Intent(activity, SettingsActivity.class)); break; }
            default: { break; }
        }
        // Returns true for every id, unknown ones included, so each tap counts as handled.
        return true;
    }
}
