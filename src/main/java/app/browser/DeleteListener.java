/*
 * Long-click handler for the lists screen that deletes the pressed item from the database and
 * repopulates the list. type picks the table: 0 removes bookmarks by URL, 1 removes history rows
 * by id, any other value removes downloads rows by id. Every branch returns true, so the long
 * click is consumed.
 */
package app.browser;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

import com.velvoro.mobile.ListsActivity;

public final class DeleteListener implements View.OnLongClickListener {

    public final ListsActivity activity;

    /**
     * A PageRecord for types 0 and 1, a DownloadRecord otherwise; a mismatched type throws
     * ClassCastException in onLongClick.
     */
    public final Object item;

    public final int type;

    public DeleteListener(ListsActivity listsActivity, Object item, int type) {
        this.type = type;
        this.activity = listsActivity;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        ListsActivity listsActivity = this.activity;
        Object item = this.item;
        switch (this.type) {
            case 0:
                SQLiteOpenHelper database = listsActivity.database();
                String[] bookmarkArgs = new String[1];
                bookmarkArgs[0] = ((PageRecord) item).url;
                // getClass serves as a null check on the helper before getWritableDatabase.
                database.getClass();
                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                // Deleting by URL removes every bookmark row with that URL.
                writableDatabase.delete("bookmarks", "url = ?", bookmarkArgs);
                // Repopulating after the delete makes the removed row disappear from the screen.
                listsActivity.populateList();
                return true;
            case 1:
                SQLiteOpenHelper historyDatabase = listsActivity.database();
                String[] historyArgs = new String[1];
                long historyId = ((PageRecord) item).id;
                SQLiteDatabase historyWritable = historyDatabase.getWritableDatabase();
                // The numeric id is passed as a string bind argument for the id column.
                historyArgs[0] = String.valueOf(historyId);
                historyWritable.delete("history", "id = ?", historyArgs);
                listsActivity.populateList();
                return true;
            default:
                SQLiteOpenHelper downloadsDatabase = listsActivity.database();
                String[] downloadArgs = new String[1];
                long downloadId = ((DownloadRecord) item).id;
                SQLiteDatabase downloadsWritable = downloadsDatabase.getWritableDatabase();
                downloadArgs[0] = String.valueOf(downloadId);
                downloadsWritable.delete("downloads", "id = ?", downloadArgs);
                listsActivity.populateList();
                return true;
        }
    }
}
