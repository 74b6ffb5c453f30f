/*
 * Calls a tab's WebViewClient and WebChromeClient directly through Robolectric shadows, so no page
 * is actually loaded. The tests cover history and bookmark writes, loopback blocking, URL
 * overrides, login and certificate answers, popups, file choosers and fullscreen video. open
 * starts BrowserActivity on a URL and keeps the activity in a field, which rows uses to query the
 * history table. request, auth and the inline handlers are stubs that record each answer the
 * browser gives in a list, so the order of decisions can be compared.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velvoro.mobile.AppTestBase;
import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.R;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PageHandlingTest extends AppTestBase {
    // A self-signed certificate (DER, Base64).
    private static final String CERT = "MIIBATCBqAIBATAKBggqhkjOPQQDAjAMMQowCAYDVQQDDAFhMCAXDTI2MTIxNzAwMDcyOFoYDzIxMjYxMTIzMDAwNzI4WjAMMQowCAYDVQQDDAFhMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEHeANzTHPIwpY6tbfIXxZN5OkUizlWhYWWlqxgi0uj+z1u75UBr84jO4pBWRXBZwge1GNAKaJndUYFBTskqAA1TAKBggqhkjOPQQDAgNIADBFAiEA4c7spQlI0StGPQAkMaJR7sg+iCT+eQkeZ86QS0p2RUICIHGqz4fDO+kj75XQNBSC3p+eK50IRcmJ6cAPUimN7z94";

    private BrowserActivity activity;

    /**
     * Each call starts a new activity and replaces the field.
     */
    private Tab open(String url) throws Exception {
        activity = startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
        return activity.currentTab;
    }

    private static WebViewClient client(Tab tab) { return shadowOf(tab.webView).getWebViewClient(); }

    private static WebChromeClient chrome(Tab tab) { return shadowOf(tab.webView).getWebChromeClient(); }

    /**
     * Only the URL, main-frame flag and gesture flag vary. Every request is a GET with no redirect
     * and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * proceed adds "user:pass" and cancel adds "cancel", so the list keeps the answers in the
     * order they were given.
     */
    private static HttpAuthHandler auth(List<String> answers) {
        return new HttpAuthHandler() {
            @Override public void proceed(String user, String pass) { answers.add(user + ":" + pass); }
            @Override public void cancel() { answers.add("cancel"); }
        };
    }

    /**
     * A null where clause counts all history rows.
     */
    private long rows(String where) { return DatabaseUtils.queryNumEntries(activity.database().getReadableDatabase(), "history", where); }

    @Test
    public void finishedPagesGoToHistoryAndTitlesPatchThem() throws Exception {
        Tab tab = open("https://example.org/a");
        SQLiteDatabase db = activity.database().getWritableDatabase();
        // A bookmark for the same URL with an empty title, so the title patch can be checked there
        // as well.
        db.execSQL("INSERT INTO bookmarks (url, title, created) VALUES ('https://example.org/a', '', 1)");
        client(tab).onPageFinished(tab.webView, "https://example.org/a");
        assertEquals(1, rows(null));
        // The existing row is aged by hand. A second finish for the same URL updates that row in
        // place instead of adding one: the title is reset to the URL and visited is set above 1.
        db.execSQL("UPDATE history SET title = 'old', visited = 1");
        client(tab).onPageFinished(tab.webView, "https://example.org/a");
        assertEquals(1, rows("title = 'https://example.org/a' AND visited > 1"));
        // A received title updates both the history row and the bookmark for that URL.
        chrome(tab).onReceivedTitle(tab.webView, "Example");
        assertEquals(1, rows("title = 'Example'"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "bookmarks", "title = 'Example'"));
    }

    @Test
    public void historySkipsPrivateTabsAndDownloadsAndKeeps5000() throws Exception {
        Tab tab = open("https://example.org/a");
        // A finish for the pending download URL, a finish for about:blank, and every event from a
        // private tab add no history.
        activity.downloadUrl = "https://example.org/file.zip";
        client(tab).onPageFinished(tab.webView, "https://example.org/file.zip");
        client(tab).onPageFinished(tab.webView, "about:blank");
        activity.newTab("https://example.org/secret", true);
        Tab secret = activity.currentTab;
        client(secret).onPageFinished(secret.webView, "https://example.org/secret");
        chrome(secret).onReceivedTitle(secret.webView, "Secret");
        assertEquals(0, rows(null));
        // 5000 rows with visited 0 to 4999. One more visit keeps the count at 5000 by dropping the
        // row with the lowest visited value.
        for (int i = 0; i < 5000; i++) {
            activity.database().getWritableDatabase().execSQL("INSERT INTO history (url, visited) VALUES (?, ?)", new Object[]{"https://old/" + i, i});
        }
        client(tab).onPageFinished(tab.webView, "https://example.org/a");
        assertEquals(5000, rows(null));
        assertEquals(0, rows("url = 'https://old/0'"));
    }

    @Test
    public void ownAddressIsRefused() throws Exception {
        Tab tab = open("https://example.org/");
        WebViewClient client = client(tab);
        List<String> answers = new ArrayList<>();
        // Eight spellings of the device's own address: the name and a subdomain of it, full, short
        // and hex IPv4 forms, short and full IPv6 loopback, and IPv4-mapped. Each one must get a
        // 403 for subresources, have main-frame navigation taken over, and have its login prompt
        // cancelled.
        for (String host : new String[]{"localhost", "x.localhost", "127.0.0.1", "127.1", "0x7f.0.0.1", "[::1]", "[0:0:0:0:0:0:0:1]", "[::ffff:127.0.0.1]"}) {
            assertEquals(host, 403, client.shouldInterceptRequest(tab.webView, request("http://" + host + "/x", false, false)).getStatusCode());
            assertTrue(host, client.shouldOverrideUrlLoading(tab.webView, request("http://" + host + "/", true, false)));
            client.onReceivedHttpAuthRequest(tab.webView, auth(answers), host, "r");
        }
        assertEquals(Collections.nCopies(8, "cancel"), answers);
        // Public, private-range and documentation IPv6 hosts pass; null lets the WebView load them
        // itself.
        for (String host : new String[]{"example.org", "10.0.0.1", "[2001:db8::1]"}) {
            assertNull(host, client.shouldInterceptRequest(tab.webView, request("http://" + host + "/x", true, false)));
        }
        // Blocked navigation without a gesture shows no toast. A user gesture brings the refusal
        // toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(tab.webView, request("http://127.0.0.1:8080/", true, true));
        assertEquals(activity.getString(R.string.loopback_refused), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zoneHttpNavigationIsUpgradedAndOtherSchemesGoToApps() throws Exception {
        Tab tab = open("https://example.org/");
        WebViewClient client = client(tab);
        // http to a zone host is taken over and reloaded as https, keeping the port, path and
        // query. Plain http to other hosts is left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, request("http://a.ipvx:8080/p?q=1", true, true)));
        assertEquals("https://a.ipvx:8080/p?q=1", shadowOf(tab.webView).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(tab.webView, request("http://example.org/p", true, true)));
        // tel, mailto and intent URIs are sent to other apps as BROWSABLE intents with no explicit
        // component, even when the intent URI names one.
        for (String url : new String[]{"tel:123", "mailto:a@example.org", "intent://scan/#Intent;scheme=zxing;component=x.y/.Z;end"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(tab.webView, request(url, true, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertTrue(url, started.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertNull(url, started.getComponent());
        }
        // Even when no app can handle the URI, the override still returns true, so the page does
        // not try to load it.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, request("tel:123", true, true)));
    }

    @Test
    public void loginsGetADialogOrTheBridgeConfigAndCertificatesTheCore() throws Exception {
        coreState("{\"names\":{\"good.ipvx\":{\"verified\":true},\"example.org\":{\"verified\":true}}}");
        Tab tab = open("https://example.org/");
        List<String> answers = new ArrayList<>();
        // Three rounds with the same typed credentials: OK, Cancel, and cancelling the dialog
        // itself (the 0 entry). Only OK passes the credentials on.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, 0}) {
            client(tab).onReceivedHttpAuthRequest(tab.webView, auth(answers), "example.org", "r");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            LinearLayout box = (LinearLayout) shadowOf(dialog).getView();
            ((EditText) box.getChildAt(0)).setText("ann");
            ((EditText) box.getChildAt(1)).setText("pw");
            if (which == 0) dialog.cancel(); else dialog.getButton(which).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("ann:pw", "cancel", "cancel"), answers);
        answers.clear();
        // With a bridge config set, the first three challenges from the bridge host get the bridge
        // credentials and the fourth is cancelled.
        ProxyManager.config = new ProxyInfo("127.0.0.1", 1080, "u", "p", List.of("ipvx"), "");
        for (int i = 0; i < 4; i++) client(tab).onReceivedHttpAuthRequest(tab.webView, auth(answers), "127.0.0.1", "Acme");
        assertEquals(List.of("u:p", "u:p", "u:p", "cancel"), answers);
        // Certificates: only a zone host the core accepts, with the bridge running.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(CERT, 0)));
        ProxyManager.state = new RunningState(ProxyManager.config);
        answers.clear();
        // Only the zone host that the core lists as verified proceeds. The unlisted zone host is
        // cancelled, and so is the verified host that is not a zone.
        for (String url : new String[]{"https://good.ipvx/", "https://bad.ipvx/", "https://example.org/"}) {
            SslErrorHandler handler = new SslErrorHandler() {
                @Override public void proceed() { answers.add(url); }
                @Override public void cancel() { answers.add("cancel"); }
            };
            client(tab).onReceivedSslError(tab.webView, handler, new SslError(SslError.SSL_UNTRUSTED, cert, url));
        }
        assertEquals(List.of("https://good.ipvx/", "cancel", "cancel"), answers);
    }

    @Test
    public void chromeClientFollowsTheTabAndOpensPopups() throws Exception {
        Tab first = open("https://example.org/");
        activity.newTab("https://example.org/secret", true);
        Tab opener = activity.currentTab;
        // Only the current tab drives the progress bar, so the background tab's 100 is ignored and
        // 40 stays visible.
        chrome(opener).onProgressChanged(opener.webView, 40);
        chrome(first).onProgressChanged(first.webView, 100);
        assertEquals(40, activity.progress.getProgress());
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        // The message carries a WebViewTransport that should receive the new tab's WebView.
        Message message = Message.obtain(activity.mainHandler, 0, opener.webView.new WebViewTransport());
        // A window request without a user gesture is refused and opens no tab.
        assertFalse(chrome(opener).onCreateWindow(opener.webView, false, false, message));
        assertEquals(2, activity.tabs.size());
        // With a gesture, the popup opens as a new current tab, private like its opener, and its
        // WebView is placed in the transport.
        assertTrue(chrome(opener).onCreateWindow(opener.webView, false, true, message));
        Tab popup = activity.currentTab;
        assertEquals(3, activity.tabs.size());
        assertTrue(popup.incognito);
        assertSame(popup.webView, ((WebView.WebViewTransport) message.obj).getWebView());
        chrome(popup).onCloseWindow(popup.webView);
        assertFalse(activity.tabs.contains(popup));
    }

    @Test
    public void fileChooserAndFullscreenVideo() throws Exception {
        Tab tab = open("https://example.org/");
        List<Object> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // A second chooser while the first is still open answers the first with null. The result
        // of the activity started for the second is then delivered as that chooser's single URI.
        assertTrue(chrome(tab).onShowFileChooser(tab.webView, answers::add, params));
        assertTrue(chrome(tab).onShowFileChooser(tab.webView, value -> answers.add(value[0]), params));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertEquals(Arrays.asList(null, Uri.parse("content://x/1")), answers);

        View video = new View(activity);
        boolean[] hidden = {false};
        // The custom view is attached to the window's decor view.
        chrome(tab).onShowCustomView(video, () -> hidden[0] = true);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        // Back removes the fullscreen view and calls its hide callback instead of finishing the
        // activity.
        activity.handleBack();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertFalse(activity.isFinishing());
    }
}
