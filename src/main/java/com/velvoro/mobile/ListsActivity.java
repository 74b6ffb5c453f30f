/*
 * Shows one of three lists, chosen in onCreate from the intent's kind extra. Bookmarks and visit
 * history are read from the browser database. Downloads combine live jobs from the Downloader with
 * finished rows from the downloads table. populateList clears the column and rebuilds it for the
 * current kind, adding a tappable row per entry with a long-press delete on stored entries. While
 * the downloads list is open, a listener sits in Downloader.pending until onDestroy takes it out,
 * and History adds a menu item that opens a confirmation dialog.
 */
package com.velvoro.mobile;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;

import app.browser.ActionTask;
import app.browser.BrowserDatabase;
import app.browser.DeleteListener;
import app.browser.DownloadEntry;
import app.browser.DownloadRecord;
import app.browser.Downloader;
import app.browser.IdComparator;
import app.browser.ListAction;
import app.browser.ListTask;
import app.browser.ListType;
import app.browser.MultiClickListener;
import app.browser.PageRecord;
import app.browser.SettingsBaseActivity;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.CollectionsKt;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import app.browser2.BrowserUtils;

/**
 * The Bookmarks, History and Downloads lists (the {@code kind} extra says
 * which).
 */
public final class ListsActivity extends SettingsBaseActivity {
    public static final int DEFAULT_KIND;

    /**
     * The database object is created on first use through the lazy initializer, not when the
     * activity is constructed.
     */
    public final Lazy dbHolder;
    /**
     * A single instance is kept so that onDestroy removes the same object that onCreate added.
     */
    public final ListTask downloadListener;

    public ListType kind;

    public ListsActivity() {
        final ListTask w = new ListTask(this, 0);
        this.dbHolder = LazyKt.lazy(w);
        this.downloadListener = new ListTask(this, 1);
    }

    public final BrowserDatabase database() {
        return (BrowserDatabase) this.dbHolder.getValue();
    }

    /**
     * Rebuilds the list for the current kind.
     */
    public final void populateList() {
        getColumn().removeAllViews();
        final ListType kind = this.kind;
        // kind is null only if this runs before onCreate, which ends in the uninitialized-property
        // exception below.
        if (kind != null) {
            switch (kind.ordinal()) {
                case 0:
                    // Bookmarks newest first.
                    final List bookmarks = database().query("SELECT id, url, title, created FROM bookmarks ORDER BY created DESC");
                    // An empty list gets a note, and the loop below then adds no rows.
                    if (bookmarks.isEmpty()) {
                        String text = getString(R.string.bookmarks_empty);
                        addNote(text);
                    }
                    Iterator it = bookmarks.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            final PageRecord page = (PageRecord) it.next();
                            String title = page.title;
                            if (title.length() == 0) {
                                title = page.url;
                                if (title.length() == 0) {
                                    title = "";
                                } else {
                                    final URI uri = BrowserUtils.parseUriSafe(title);
                                    final String host = uri != null ? uri.getHost() : null;
                                    final String lower = host != null ? host.toLowerCase(Locale.ROOT) : null;
                                    if (lower != null) {
                                        final String stripped = StringsKt.removePrefix(lower, "www.");
                                        title = stripped;
                                    }
                                }
                            }
                            // The trailing 0 passed to ListAction and DeleteListener matches this
                            // list's case, so tap and long-press act on a bookmark. History passes
                            // 1 and downloads pass 2.
                            SettingsBaseActivity.addRow(this, title, page.url, null, new ListAction(this, page, 0), 4).setOnLongClickListener(new DeleteListener(this, page, 0));
                        } else {
                            // Each case leaves through return once its iterator is exhausted, so
                            // control never falls into the next case.
                            return;
                        }
                    }
                case 1:
                    // History newest first, capped at 1000 rows.
                    BrowserDatabase database = database();
                    // Only the 1000 most recent visits are loaded; older ones stay in the table
                    // but are not listed.
                    final List history = database.query("SELECT id, url, title, visited FROM history ORDER BY visited DESC LIMIT 1000");
                    if (history.isEmpty()) {
                        String text = getString(R.string.history_empty);
                        addNote(text);
                    }
                    Iterator it2 = history.iterator();
                    while (true) {
                        if (it2.hasNext()) {
                            final PageRecord record = (PageRecord) it2.next();
                            final CharSequence when = formatTimestamp(record.at);
                            String title = record.title;
                            if (title.length() == 0) {
                                title = record.url;
                                if (title.length() == 0) {
                                    title = "";
                                } else {
                                    final URI uri2 = BrowserUtils.parseUriSafe(title);
                                    final String host2 = uri2 != null ? uri2.getHost() : null;
                                    final String lower2 = host2 != null ? host2.toLowerCase(Locale.ROOT) : null;
                                    if (lower2 != null) {
                                        final String stripped2 = StringsKt.removePrefix(lower2, "www.");
                                        title = stripped2;
                                    }
                                }
                            }
                            final String label = title;
                            // The label uses the same host fallback as bookmarks, while the
                            // subtitle joins the visit time and the full URL.
                            final String sub = when + " · " + record.url;
                            SettingsBaseActivity.addRow(this, label, sub, null, new ListAction(this, record, 1), 4).setOnLongClickListener(new DeleteListener(this, record, 1));
                        } else {
                            return;
                        }
                    }
                case 2:
                    // Live jobs: each row shows progress and cancels on tap.
                    Collection values = Downloader.jobs.values();
                    IdComparator idComparator = new IdComparator();
                    List sortedList;
                    // Zero or one job needs no sort, so the values are copied as they are. Larger
                    // sets go through an array sort and a fixed-size list view over that array.
                    if (values.size() <= 1) {
                        sortedList = CollectionsKt.toList(values);
                    } else {
                        final Object[] array = values.toArray(new Object[0]);
                        final int length = array.length;
                        if (length > 1) {
                            Arrays.sort(array, idComparator);
                        }
                        sortedList = Arrays.asList(array);
                    }
                    Iterator it3 = sortedList.iterator();
                    while (it3.hasNext()) {
                        final DownloadEntry job = (DownloadEntry) it3.next();
                        String progress;
                        // Zero or less means the total is unknown,
                        // so no percentage is shown and there is no division by zero. The
                        // percentage is truncated: 512 of 2048 gives 25.
                        if (job.total > 0) {
                            final String percent = String.valueOf(job.transferred * 100 / job.total);
                            progress = percent + "% · ";
                        } else {
                            progress = "";
                        }
                        // The size shown is the bytes transferred so far, in short form, followed
                        // by the cancel string.
                        final String size = Formatter.formatShortFileSize(this, job.transferred);
                        final String cancel = getString(R.string.common_cancel);
                        SettingsBaseActivity.addRow(this, job.name, progress + size + " · " + cancel, null, new ActionTask(1, job), 4);
                    }
                    // Finished downloads come from a raw cursor, newest first, with columns read
                    // by index in the SELECT's order.
                    final String query = "SELECT id, name, source, uri, bytes, finished FROM downloads ORDER BY finished DESC";
                    final Cursor cursor = database().getReadableDatabase().rawQuery(query, null);
                    List done;
                    // If reading fails, the cursor is closed with the failure attached as
                    // suppressed, and the failure is rethrown. On success the cursor is closed
                    // after the loop.
                    try {
                        done = new ArrayList();
                        while (cursor.moveToNext()) {
                            DownloadRecord downloadRecord = new DownloadRecord(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5));
                            done.add(downloadRecord);
                        }
                    } catch (Throwable th) {
                        BrowserUtils.closeWithSuppressed(cursor, th);
                        throw th;
                    }
                    cursor.close();
                    // The empty note appears only when there are neither live jobs nor finished
                    // records.
                    if (sortedList.isEmpty() && done.isEmpty()) {
                        String text = getString(R.string.downloads_empty);
                        addNote(text);
                    }
                    final Iterator it4 = done.iterator();
                    while (true) {
                        if (it4.hasNext()) {
                            final DownloadRecord record2 = (DownloadRecord) it4.next();
                            final CharSequence when2 = formatTimestamp(record2.at);
                            final String name = record2.name;
                            final String get = Formatter.formatShortFileSize(this, record2.bytes);
                            String source = record2.source;
                            // The source is shortened to its host as page titles are: empty stays
                            // empty, and a source with no parsable host is shown whole.
                            if (source.length() == 0) {
                                source = "";
                            } else {
                                final URI uri3 = BrowserUtils.parseUriSafe(source);
                                final String host4 = uri3 != null ? uri3.getHost() : null;
                                final String lower3 = host4 != null ? host4.toLowerCase(Locale.ROOT) : null;
                                if (lower3 != null) {
                                    final String stripped3 = StringsKt.removePrefix(lower3, "www.");
                                    source = stripped3;
                                }
                            }
                            final String sub2 = get + " · " + when2 + " · " + source;
                            SettingsBaseActivity.addRow(this, name, sub2, null, new ListAction(this, record2, 2), 4).setOnLongClickListener(new DeleteListener(this, record2, 2));
                        } else {
                            // The files note is added after the last row on every downloads
                            // rebuild, including an empty one.
                            final String text = getString(R.string.downloads_files_note);
                            addNote(text);
                            return;
                        }
                    }
                default:
                    // Only an ordinal beyond the three handled cases reaches this branch.
                    throw new NoWhenBranchMatchedException();
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("kind");
            throw null;
        }
    }

    /**
     * Formats a timestamp for the list: a clock time during the last minute,
     * else a relative span ("5 min. ago", "3 days ago").
     */
    public final CharSequence formatTimestamp(long timestamp) {
        // A difference below one minute, which includes timestamps in the future, takes the
        // clock-time branch. For example, 30000 ms ago shows the time of day, while 300000 ms ago
        // goes to the relative span with minute resolution.
        final long now = System.currentTimeMillis();
        if (now - timestamp < DateUtils.MINUTE_IN_MILLIS) {
            final String formatted = DateUtils.formatDateTime(this, timestamp, DateUtils.FORMAT_SHOW_TIME);
            return formatted;
        }
        final CharSequence span = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.MINUTE_IN_MILLIS);
        return span;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        final String stringExtra = getIntent().getStringExtra("kind");
        // A missing extra opens bookmarks. The extra must be an exact ListType constant name,
        // otherwise valueOf throws IllegalArgumentException and creation fails.
        final String valueOf = stringExtra != null ? stringExtra : "BOOKMARKS";
        ListType kind = ListType.valueOf(valueOf);
        this.kind = kind;
        final int titleRes;
        // The ordinal picks the title: 0 is bookmarks, 1 is history and 2 is downloads, the same
        // order populateList switches on.
        switch (kind.ordinal()) {
            case 0:
                titleRes = R.string.menu_bookmarks;
                break;
            case 1:
                titleRes = R.string.menu_history;
                break;
            case 2:
                titleRes = R.string.menu_downloads;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        final int title = titleRes;
        setTitle(getString(title));
        populateList();
        // Registration happens after the first build, and only for downloads.
        if (this.kind == ListType.DOWNLOADS) {
            Downloader.pending.add(this.downloadListener);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Only History gets a menu item, with id 1. True is returned for every kind, so the menu
        // is shown, empty for the others.
        final ListType kind = this.kind;
        if (kind != null) {
            if (kind == ListType.HISTORY) {
                menu.add(0, 1, 0, R.string.history_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            return true;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("kind");
            throw null;
        }
    }

    @Override
    public final void onDestroy() {
        // Removal runs for every kind, including lists that never registered.
        Downloader.pending.remove(this.downloadListener);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Id 1 is the History clear item. show() returns the dialog, so the != null test yields
        // true to mark the item handled. The work itself waits for the positive button, handled by
        // MultiClickListener. Other ids go to the superclass.
        return menuItem.getItemId() == 1 ? new AlertDialog.Builder(this).setMessage(R.string.history_clear_confirm).setPositiveButton(R.string.history_clear, new MultiClickListener(1, this)).setNegativeButton(R.string.common_cancel, null).show() != null : super.onOptionsItemSelected(menuItem);
    }

    static {
        DEFAULT_KIND = 0;
    }
}
