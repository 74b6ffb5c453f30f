/*
 * Drives the bridge lifecycle through the real activities. Each test hands a JSON core state to
 * coreState, then starts BrowserActivity or SettingsActivity and runs pending worker jobs with
 * settle. Where a test needs to see a half-finished start, it holds the worker with the latch from
 * holdWorker. ProxyManager.state and ProxyManager.config are static and read by the manager, the
 * activities and these assertions alike, so each check reads them right after the step it follows.
 * The helpers find dialog and settings rows by their visible text, and core() reads back the state
 * file after the app has rewritten it.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvoro.mobile.AppTestBase;
import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.R;
import com.velvoro.mobile.SettingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class BridgeTest extends AppTestBase {
    /**
     * An ACTION_VIEW intent with a parsed URI, the same kind a link from another app would
     * deliver.
     */
    private static Intent view(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    /**
     * Collects TextView texts depth first in child order, so callers can index lines by their
     * layout position. A view that is neither a TextView nor a ViewGroup adds nothing.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    // Clicks the view showing `text`, or the row holding it.
    private static boolean click(View view, String text) {
        // Only an exact text match counts. When the matching TextView has no listener of its own,
        // its parent receives the click, so a label inside a clickable row still triggers the row.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.hasOnClickListeners() ? view.performClick() : ((View) view.getParent()).performClick();
        }
        if (view instanceof ViewGroup) {
            // Stops at the first match in depth-first order, so when two views show the same
            // label, the earlier one is clicked.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Needs a dialog to have been shown already. Idling the main looper afterwards runs whatever
     * the button handler posted before the caller asserts.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads core-state.json from the app's files directory, which is where fields such as direct
     * and running are checked after the app writes them. It throws if the file is missing or is
     * not JSON.
     */
    private static JSONObject core() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "core-state.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath())));
    }

    /**
     * Counts only WebView.reload calls. Pages opened with loadUrl show up in getLastLoadedUrl
     * instead.
     */
    private static int reloads(Tab tab) { return shadowOf(tab.webView).getReloadInvocations(); }

    @Test
    public void bridgeStartsAtLaunchAndLoadsTheWaitingZonePage() throws Exception {
        // With direct set, the expected ProxyInfo at the assertion below takes its port, password,
        // zones and check URL from this JSON, and adds a fixed loopback host and user.
        coreState("{\"direct\":true,\"port\":2222,\"proxy_pass\":\"pw\",\"zones\":[\"ipvx\"],\"check_url\":\"https://check.ipvx/\"}");
        // While the worker is held, the start job cannot finish. The activity therefore stays in
        // StartingState, keeps the zone URL in pendingUrl, has no WebView yet and paints the
        // indicator in the warn colour.
        CountDownLatch latch = holdWorker();
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, view("https://shop.ipvx/p?q=1")).setup().get();
        assertSame(StartingState.INSTANCE, ProxyManager.state);
        assertEquals("https://shop.ipvx/p?q=1", a.pendingUrl);
        assertNull(a.currentTab.webView);
        assertEquals(a.getColor(R.color.warn), a.bridgeIndicator.getCurrentTextColor());
        // Once the job completes, the pending URL is opened with loadUrl rather than reload, so
        // the reload count stays 0 and loaded stays false until a page finishes.
        latch.countDown();
        settle();
        ProxyInfo info = new ProxyInfo("127.0.0.1", 2222, "velvoro", "pw", List.of("ipvx"), "https://check.ipvx/");
        assertEquals(new RunningState(info), ProxyManager.state);
        assertEquals(info, ProxyManager.config);
        assertNull(a.pendingUrl);
        assertEquals("https://shop.ipvx/p?q=1", shadowOf(a.currentTab.webView).getLastLoadedUrl());
        assertEquals(0, reloads(a.currentTab));
        assertFalse(a.currentTab.loaded);
        assertEquals(View.VISIBLE, a.bridgeIndicator.getVisibility());
        assertEquals(a.getColor(R.color.ok), a.bridgeIndicator.getCurrentTextColor());
    }

    @Test
    public void bridgeStopsOrFailsAsTheCoreAnswersAndZonesFallBack() throws Exception {
        // An empty state has no direct flag, so the bridge stays stopped, the indicator is hidden
        // and a non-zone URL loads at once.
        coreState("{}");
        BrowserActivity a = startBrowser(view("https://x.rt/")).get();
        assertSame(StoppedState.INSTANCE, ProxyManager.state);
        assertEquals(View.GONE, a.bridgeIndicator.getVisibility());
        assertEquals("https://x.rt/", shadowOf(a.currentTab.webView).getLastLoadedUrl());
        // Even with direct set, port 0 leaves the manager in StoppedState.
        coreState("{\"direct\":true,\"port\":0}");
        ProxyManager.INSTANCE.initialize(a);
        settle();
        assertSame(StoppedState.INSTANCE, ProxyManager.state);
        // A fail message becomes the FailedState payload, clears config and turns the indicator to
        // the bad colour.
        coreState("{\"direct\":true,\"fail\":\"no route to the zones\"}");
        ProxyManager.INSTANCE.initialize(a);
        settle();
        assertEquals(new FailedState("no route to the zones"), ProxyManager.state);
        assertNull(ProxyManager.config);
        assertEquals(a.getColor(R.color.bad), a.bridgeIndicator.getCurrentTextColor());
        // An explicit empty zones list is returned as it is, while a state file that cannot be
        // parsed falls back to the three default zones.
        coreState("{\"zones\":[]}");
        assertEquals(List.of(), new ZonesLoader(0).invoke());
        coreState("not json");
        assertEquals(List.of("ipvx", "velvoro", "rt"), new ZonesLoader(0).invoke());
    }

    @Test
    public void tabsOnZoneHostsReloadWhenTheBridgeComesUp() throws Exception {
        // Three tabs: a zone tab in the background, a plain web tab, and a zone tab that is
        // current when the bridge comes up.
        coreState("{}");
        BrowserActivity a = startBrowser(view("https://a.ipvx/")).get();
        Tab hidden = a.currentTab;
        a.newTab("https://example.org/", false);
        Tab web = a.currentTab;
        a.newTab("https://b.velvoro/", false);
        Tab shown = a.currentTab;
        coreState("{\"direct\":true}");
        ProxyManager.INSTANCE.initialize(a);
        settle();
        assertTrue(ProxyManager.state instanceof RunningState);
        // Only the visible zone tab reloads immediately. The background zone tab is just marked
        // stale and reloads on its first switch, and the non-zone tab neither goes stale nor
        // reloads.
        assertEquals(1, reloads(shown));
        assertTrue(shown.loaded);
        assertFalse(shown.stale);
        assertEquals(0, reloads(hidden));
        assertTrue(hidden.stale);
        assertFalse(web.stale);
        a.switchTab(hidden);
        assertEquals(1, reloads(hidden));
        assertTrue(hidden.loaded);
        a.switchTab(web);
        assertEquals(0, reloads(web));
    }

    @Test
    public void padlockDialogShowsTheNameReportAndItsLinksOpenTabsOfTheSameStore() throws Exception {
        // The names entry for good.ipvx feeds the padlock. Its counts show up as "2 of 3 providers
        // agree", and its keys, address, owner, record link and authority each become a line of
        // the dialog.
        coreState("{\"direct\":true,\"check_url\":\"https://check.ipvx/\",\"names\":{\"good.ipvx\":{\"known\":true,\"verified\":true,"
                + "\"providers\":3,\"agree\":2,\"keys\":[\"k1\"],\"addr\":\"aa11\",\"addr_owner\":\"Owner\",\"record_link\":\"https://rec.ipvx/good\","
                + "\"checked_at\":\"2026-01-02T03:04:05Z\",\"authority\":\"Root\"}}}");
        // The browser starts without a URL, and the page is then opened in a new private tab.
        BrowserActivity a = startBrowser(new Intent()).get();
        a.newTab("https://good.ipvx/", true);
        assertEquals("\uD83D\uDD12", a.padlock.getText().toString());
        assertEquals(a.getColor(R.color.ok), a.padlock.getCurrentTextColor());
        a.padlock.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> lines = texts(shadowOf(dialog).getView());
        assertEquals(List.of("good.ipvx", "The name was verified.", "2 of 3 providers agree.", "Keys", "k1", "Address", "aa11", "Via Owner", "Record"),
                lines.subList(0, 9));
        // The checked line is formatted from the timestamp, so only its prefix is compared.
        assertTrue(lines.get(9).startsWith("Checked "));
        assertEquals(List.of("Authority: Root", a.getString(R.string.padlock_inside_note), a.getString(R.string.menu_check)), lines.subList(10, 13));
        // Tapping the record link dismisses the dialog and opens the link in a tab that is private
        // like the one it came from.
        assertTrue(click(shadowOf(dialog).getView(), "Record"));
        assertFalse(dialog.isShowing());
        assertTrue(a.currentTab.incognito);
        assertEquals("https://rec.ipvx/good", shadowOf(a.currentTab.webView).getLastLoadedUrl());
        // A zone name the core does not know shows "?", and plain http on a non-zone host shows
        // "!" in the warn colour.
        a.loadUrl("https://nobody.ipvx/");
        assertEquals("?", a.padlock.getText().toString());
        a.loadUrl("http://example.org/");
        assertEquals(a.getColor(R.color.warn), a.padlock.getCurrentTextColor());
        assertEquals("!", a.padlock.getText().toString());
    }

    @Test
    public void refusedZonePageIsBlankedUntilThePollerSeesItVerified() throws Exception {
        // The %s placeholder switches the same entry between refused and verified, so the test can
        // flip it while the tab is open.
        String names = "{\"direct\":true,\"names\":{\"bad.ipvx\":{\"known\":true,\"verified\":%s,\"problem\":\"keys differ\"}}}";
        coreState(String.format(names, "false"));
        BrowserActivity a = startBrowser(view("https://bad.ipvx/")).get();
        Tab tab = a.currentTab;
        WebView webView = tab.webView;
        // Finishing the page directly stands in for a real load. A refused host has its document
        // emptied by script, and the tab is marked modified.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://bad.ipvx/");
        assertTrue(tab.modified);
        assertEquals("document.open();document.close();", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("!", a.padlock.getText().toString());
        a.padlock.performClick();
        List<String> lines = texts(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
        assertEquals(List.of(a.getString(R.string.padlock_refused), "keys differ"), lines.subList(1, 3));
        // Three seconds of polling while the entry is still refused bring no reload. After the
        // entry turns verified, the next three seconds bring exactly one reload, and the padlock
        // becomes the lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        coreState(String.format(names, "true"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(tab.loaded);
        assertEquals("\uD83D\uDD12", a.padlock.getText().toString());
    }

    @Test
    public void consentTurnsTheBridgeOnAndTurnOffStopsIt() throws Exception {
        // The consent lines from the core are joined with newlines and followed by a blank line
        // and the app's web note.
        coreState("{\"consent\":[\"Line one\",\"Line two\"]}");
        startBrowser(new Intent());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(texts(s.getColumn()).contains("Off"));
        assertTrue(click(s.getColumn(), "Turn on"));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("Line one\nLine two\n\n" + s.getString(R.string.consent_web_note), message);
        // Holding the worker keeps the settings row at "Starting" long enough to be read.
        CountDownLatch latch = holdWorker();
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting records consent_asked and writes direct=true to the state file before the
        // start job runs.
        assertTrue(s.settings().prefs.getBoolean("consent_asked", false));
        assertTrue(core().getBoolean("direct"));
        assertTrue(texts(s.getColumn()).contains("Starting"));
        latch.countDown();
        settle();
        assertTrue(ProxyManager.state instanceof RunningState);
        assertTrue(texts(s.getColumn()).contains("On"));
        // Turning off needs a confirmation. Once confirmed, it clears the state and config and
        // writes both direct and running as false.
        assertTrue(click(s.getColumn(), "Turn off"));
        assertEquals(s.getString(R.string.settings_internet_off_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertSame(StoppedState.INSTANCE, ProxyManager.state);
        assertNull(ProxyManager.config);
        assertFalse(core().getBoolean("direct"));
        assertFalse(core().getBoolean("running"));
        assertTrue(texts(s.getColumn()).contains("Turn on"));
    }

    @Test
    public void notNowStartsNothingAndAFailingCoreShowsFailed() throws Exception {
        // The core is set to fail on start, so declining must leave it untouched and accepting
        // must surface the failure.
        coreState("{\"fail\":\"blocked here\"}");
        startBrowser(new Intent());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(s.getColumn(), "Turn on");
        // Declining still records that consent was asked, but writes no direct flag (optBoolean
        // reads a missing one as false) and starts nothing.
        press(DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertTrue(s.settings().prefs.getBoolean("consent_asked", false));
        assertFalse(core().optBoolean("direct"));
        assertSame(StoppedState.INSTANCE, ProxyManager.state);
        click(s.getColumn(), "Turn on");
        // Accepting starts the core, which reports its fail message as FailedState and shows
        // "Failed" in the settings column.
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(new FailedState("blocked here"), ProxyManager.state);
        assertTrue(texts(s.getColumn()).contains("Failed"));
    }
}
