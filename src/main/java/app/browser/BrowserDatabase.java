/*
 * Stores bookmarks, history and finished downloads in three SQLite tables, which onCreate makes
 * the first time the database is opened. isBookmarked and query read through cursors that
 * try-with-resources closes. add writes one download row stamped with the current time.
 */
package app.browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's tables: bookmarks, history and finished downloads. SiteSecurity.databaseFor
 * makes the one shared instance.
 */
public final class BrowserDatabase extends SQLiteOpenHelper {
    /**
     * BrowserActivity.database reaches the shared instance through this field's databaseFor.
     */
    public static final SiteSecurity Companion = new SiteSecurity();
    /**
     * Volatile, so a value stored from one thread is seen by other threads that read the field.
     */
    public static volatile BrowserDatabase instance;

    public BrowserDatabase(Context ctx, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(ctx, name, factory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // url is UNIQUE, so a second bookmark for the same URL breaks the constraint and never
        // becomes a second row.
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE, title TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, title TEXT NOT NULL DEFAULT '', visited INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE downloads (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, source TEXT NOT NULL, uri TEXT NOT NULL, bytes INTEGER NOT NULL, finished INTEGER NOT NULL)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final boolean isBookmarked(String url) {
        // LIMIT 1 stops the search at the first match, and moveToFirst is true only when that row
        // exists.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM bookmarks WHERE url = ? LIMIT 1", new String[]{url})) {
            return cursor.moveToFirst();
        }
    }

    // Rows of (id, url, title, time), in the order the query gives them.
    public final List query(String sql) {
        ArrayList records = new ArrayList();
        // The columns are read by position, so the sql must select id, url, title and a time, in
        // that order, as the bookmarks query in BrowserActivity does with created.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(2);
                // A null title becomes "", so PageRecord.title is never null on this path.
                records.add(new PageRecord(cursor.getLong(0), cursor.getString(1), title == null ? "" : title, cursor.getLong(3)));
            }
        }
        return records;
    }

    // Records a finished download.
    public final void add(String name, String source, String uri, long bytes) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("source", source);
        values.put("uri", uri);
        values.put("bytes", bytes);
        // Milliseconds since the epoch, the same unit as System.currentTimeMillis elsewhere.
        values.put("finished", System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 on failure rather than throwing, and that result is
        // ignored here, so a failed insert is silent.
        getWritableDatabase().insert("downloads", null, values);
    }
}
