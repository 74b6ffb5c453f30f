/*
 * Runs downloads from the tab's DownloadListener against a local HttpServer and checks the toasts,
 * the MediaStore calls seen by the shadow content resolver, and the app's downloads table. The
 * server stores each request's headers in seen, and it can pause slow.bin on the gates latches so
 * that running jobs can be seen in Downloader.jobs and in the downloads list. Jobs run off the
 * main thread and report through the main looper, so the tests poll with short sleeps and looper
 * idling. Setup starts the server and a browser on a plain page, and teardown opens every gate,
 * clears Downloader.pending and stops the server, so no handler stays blocked into the next test.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvoro.mobile.AppTestBase;
import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.ListsActivity;
import com.velvoro.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends AppTestBase {
    /**
     * 15 bytes, which is the size the table row must record for report.txt.
     */
    private static final byte[] BODY = "hello, download".getBytes(StandardCharsets.UTF_8);
    /**
     * Maps a path to "Cookie User-Agent", and "via " plus the full request URI to
     * Proxy-Authorization. A missing header appears as the text "null". The map is concurrent
     * because server threads write to it while the test thread reads.
     */
    private final ConcurrentHashMap<String, String> seen = new ConcurrentHashMap<>();
    /**
     * One latch for each 1000-byte chunk of slow.bin after which the handler waits.
     */
    private final CountDownLatch[] gates = {new CountDownLatch(1), new CountDownLatch(1)};
    /**
     * Receives the bytes the app writes for the first inserted item.
     */
    private final ByteArrayOutputStream file = new ByteArrayOutputStream();
    private HttpServer server;
    private String base;
    private BrowserActivity activity;
    private Tab tab;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        // A cached pool lets each exchange run on its own thread, so a handler waiting on a gate
        // does not hold up the next request.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page"))).get();
        tab = activity.currentTab;
        // The files MediaStore opens (Robolectric's own cannot be closed under Java 17).
        resolver().registerOutputStream(saved(1), file);
        // Any second inserted item gets a stream of its own, which no test reads.
        resolver().registerOutputStream(saved(2), new ByteArrayOutputStream());
    }

    @After
    public void stop() {
        // Clearing pending keeps jobs from one test out of the next. Counting the gates down
        // releases any handler still waiting, which would otherwise wait up to 10 seconds per
        // gate.
        Downloader.pending.clear();
        for (CountDownLatch gate : gates) gate.countDown();
        server.stop(0);
    }

    // report.txt: the body; missing.bin: 404; drop.bin: the connection breaks mid-body;
    // slow.bin: 4000 bytes, 1000 more per gate opened (chunked, no length, with ?chunked).
    private void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // Both headers go under the path, so one lookup shows the cookie sent and the user agent
        // passed on.
        seen.put(path, ex.getRequestHeaders().getFirst("Cookie") + " " + ex.getRequestHeaders().getFirst("User-Agent"));
        // The full URI is absolute only for requests made through a proxy, so this key tells
        // proxied requests apart from direct ones.
        seen.put("via " + ex.getRequestURI(), "" + ex.getRequestHeaders().getFirst("Proxy-Authorization"));
        if (path.equals("/drop.bin")) {
            // A length of 0 means a chunked body. Throwing after the first write ends the exchange
            // with no final chunk, which the client reports as "Premature EOF".
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(BODY);
            ex.getResponseBody().flush();
            throw new IllegalStateException("dropped");
        }
        try (OutputStream out = ex.getResponseBody()) {
            if (path.equals("/report.txt")) {
                ex.sendResponseHeaders(200, BODY.length);
                out.write(BODY);
            } else if (path.equals("/slow.bin")) {
                // Without a query the length is 4000. With ?chunked no length is sent, so the list
                // cannot show a percentage.
                ex.sendResponseHeaders(200, ex.getRequestURI().getQuery() == null ? 4000 : 0);
                // 1000 bytes before each of the two gates, then 2000 more, for 4000 in total.
                for (CountDownLatch gate : gates) {
                    out.write(new byte[1000]);
                    out.flush();
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[2000]);
            } else {
                // -1 sends the status with no body.
                ex.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException | java.io.IOException e) {
            // The client went away.
        }
    }

    /**
     * The URI the shadow resolver hands out for the nth insert under Downloads, which the tests
     * use to match inserts, deletes and table rows.
     */
    private static Uri saved(int n) { return Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + n); }

    private ShadowContentResolver resolver() { return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()); }

    private void start(String url, String disposition, String mime) {
        // Content length -1 means the size is unknown. "UA/1" is the agent the server should echo
        // back into seen.
        shadowOf(tab.webView).getDownloadListener().onDownloadStart(url, "UA/1", disposition, mime, -1);
    }

    // Runs the main looper until the job posts its result toast.
    private void awaitToast(String expected) throws Exception {
        // Up to 500 rounds of 10 ms each, about five seconds. The final assertion then reports the
        // last toast if the expected one never came.
        for (int i = 0; i < 500 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    private long rows() { return DatabaseUtils.queryNumEntries(activity.database().getReadableDatabase(), "downloads"); }

    @Test
    public void downloadSendsCookiesAndLandsInDownloadsAndTheTable() throws Exception {
        String url = base + "report.txt";
        // The cookie goes into the normal store, so the request must carry it: "sid=42 UA/1".
        CookieManager.getInstance().setCookie(url, "sid=42");
        start(url, "attachment; filename=\"report.txt\"", "text/plain");
        // The started toast is shown at once, before any bytes arrive.
        assertEquals(activity.getString(R.string.downloads_started, "report.txt"), ShadowToast.getTextOfLatestToast());
        awaitToast(activity.getString(R.string.downloads_done, "report.txt"));
        assertEquals("sid=42 UA/1", seen.get("/report.txt"));
        assertEquals("hello, download", file.toString("UTF-8"));
        ContentValues inserted = resolver().getInsertStatements().get(0).getContentValues();
        assertEquals("report.txt", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/plain", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The item is inserted as pending and switched to not pending by the first update, once
        // the body has been written.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(0, (int) resolver().getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(1, DatabaseUtils.queryNumEntries(activity.database().getReadableDatabase(), "downloads",
                "name = ? AND source = ? AND uri = ? AND bytes = ?", new String[]{"report.txt", url, saved(1).toString(), "15"}));
        assertTrue(Downloader.jobs.isEmpty());
        // A private tab reads no cookies from the normal store.
        activity.newTab("https://example.org/p", true);
        tab = activity.currentTab;
        // With no disposition, the name still comes out as report.txt. The private tab sends no
        // Cookie header, so seen records "null".
        start(url, null, "text/plain");
        awaitToast(activity.getString(R.string.downloads_done, "report.txt"));
        assertEquals("null UA/1", seen.get("/report.txt"));
    }

    @Test
    public void failuresToastTheReasonAndLeaveNoRow() throws Exception {
        // A 404 fails before any item is inserted, and its reason is "HTTP 404".
        start(base + "missing.bin", null, null);
        awaitToast(activity.getString(R.string.downloads_failed, "missing.bin", "HTTP 404"));
        assertTrue(resolver().getInsertStatements().isEmpty());
        // The broken body was already writing to an item, so that item is deleted and no row is
        // kept.
        start(base + "drop.bin", null, null);
        awaitToast(activity.getString(R.string.downloads_failed, "drop.bin", "Premature EOF"));
        assertEquals(List.of(saved(1)), resolver().getDeletedUris());
        assertEquals(0, rows());
    }

    @Test
    public void zoneHostsGoThroughTheBridgeOnly() throws Exception {
        // Without the bridge: its message, and no connection is tried.
        start("http://files.ipvx/report.txt", null, null);
        awaitToast(activity.getString(R.string.downloads_failed, "report.txt", activity.getString(R.string.bridge_failed)));
        // No request reached the server.
        assertNull(seen.get("/report.txt"));
        // The running bridge (here the test's server) gets the request with its credentials.
        ProxyManager.state = new RunningState(new ProxyInfo("127.0.0.1", server.getAddress().getPort(), "a", "b", List.of("ipvx"), ""));
        start("http://files.ipvx/report.txt", null, null);
        awaitToast(activity.getString(R.string.downloads_done, "report.txt"));
        // The header carries Basic credentials built from the ProxyInfo user and password.
        assertEquals("Basic YTpi", seen.get("via http://files.ipvx/report.txt"));
    }

    @Test
    public void tabTheBrowserReloadedStartsNoDownload() throws Exception {
        // The tab gets a two-entry history ending at the page, is marked stale and is switched to,
        // so the browser reloads it and loaded becomes true.
        activity.loadUrl("https://example.org/next");
        shadowOf(tab.webView).pushEntryToHistory("https://example.org/page");
        shadowOf(tab.webView).pushEntryToHistory("https://example.org/next");
        tab.stale = true;
        activity.switchTab(tab);
        assertTrue(tab.loaded);
        String url = "https://example.org/next";
        // The row a reload visit would write. The test expects it to be removed.
        activity.database().getWritableDatabase().execSQL("INSERT INTO history (url, visited) VALUES (?, 1)", new Object[]{url});
        // A download for the page's own URL, arriving during that reload, is dropped. The tab goes
        // back one entry, the history row is deleted, and no toast or job appears.
        start(url, null, null);
        shadowOf(tab.webView).getWebViewClient().onPageFinished(tab.webView, url);
        assertFalse(tab.loaded);
        assertEquals(1, shadowOf(tab.webView).getGoBackInvocations());
        assertEquals(0, DatabaseUtils.queryNumEntries(activity.database().getReadableDatabase(), "history"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(Downloader.jobs.isEmpty());
    }

    /**
     * A row's subtitle is the second child of its LinearLayout.
     */
    private static String subtitle(View row) { return ((TextView) ((LinearLayout) row).getChildAt(1)).getText().toString(); }

    @Test
    public void listShowsRunningJobsAndATapCancels() throws Exception {
        // One download with a known length and one chunked, both held at the first gate.
        start(base + "slow.bin", null, null);
        start(base + "slow.bin?chunked", null, null);
        // Waits until every job has counted its first 1000 bytes.
        for (int i = 0; i < 500 && Downloader.jobs.values().stream().anyMatch(e -> e.transferred < 1000); i++) Thread.sleep(10);
        ListsActivity list = Robolectric.buildActivity(ListsActivity.class, new Intent().putExtra("kind", "DOWNLOADS")).setup().get();
        LinearLayout column = list.getColumn();
        String size = Formatter.formatShortFileSize(list, 1000);
        // 1000 of 4000 bytes is 25%. The chunked job has no length, so only its size and the
        // cancel label are shown.
        assertEquals("25% · " + size + " · Cancel", subtitle(column.getChildAt(0)));
        assertEquals(size + " · Cancel", subtitle(column.getChildAt(1)));
        // Further bytes refresh the open list.
        Thread.sleep(350);
        gates[0].countDown();
        // After the first gate, the first job reaches 2000 of 4000, which is 50%. The open list
        // must redraw by itself, so the loop idles the looper while it waits.
        for (int i = 0; i < 500 && !subtitle(column.getChildAt(0)).startsWith("50%"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(subtitle(column.getChildAt(0)).startsWith("50% · "));
        // Tapping a running row cancels it. Opening the last gate lets both handlers write again,
        // so the jobs notice the cancel and finish.
        column.getChildAt(0).performClick();
        column.getChildAt(1).performClick();
        gates[1].countDown();
        for (int i = 0; i < 500 && !Downloader.jobs.isEmpty(); i++) Thread.sleep(10);
        awaitToast(activity.getString(R.string.downloads_failed, "slow.bin", activity.getString(R.string.downloads_cancelled)));
        // Cancelled jobs leave no table row, and the list falls back to its empty text.
        assertEquals(0, rows());
        assertEquals(activity.getString(R.string.downloads_empty), ((TextView) column.getChildAt(0)).getText().toString());
    }

    @Test
    public void finishedRowsOpenInAViewerAndALongPressDeletes() throws Exception {
        // The item is inserted through the resolver so it has a real content URI for the viewer
        // intent.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "a.pdf");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        Uri item = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        activity.database().add("a.pdf", "https://www.example.org/a.pdf", item.toString(), 2048);
        ListsActivity list = Robolectric.buildActivity(ListsActivity.class, new Intent().putExtra("kind", "DOWNLOADS")).setup().get();
        View row = list.getColumn().getChildAt(0);
        String sub = subtitle(row);
        assertTrue(sub, sub.startsWith(Formatter.formatShortFileSize(list, 2048) + " · ") && sub.endsWith(" · example.org"));
        row.performClick();
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(item, view.getData());
        assertEquals("application/pdf", view.getType());
        // The viewer intent carries the item URI, its MIME type and a read grant.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // With unresolvable activities now failing, the same tap shows the open-failed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row.performClick();
        assertEquals(list.getString(R.string.downloads_open_failed), ShadowToast.getTextOfLatestToast());
        // A long press deletes the row and consumes the event.
        assertTrue(row.performLongClick());
        assertEquals(0, rows());
        assertEquals(list.getString(R.string.downloads_empty), ((TextView) list.getColumn().getChildAt(0)).getText().toString());
    }
}
