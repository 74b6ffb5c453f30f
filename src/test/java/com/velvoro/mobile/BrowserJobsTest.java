/*
 * Drives the browser activity through Robolectric as a user would. The tests cover tab restore,
 * the address bar, the toolbar, the overflow menu, the tab switcher, the blank tab's bookmark
 * list, the back key, and a proxy override that arrives while the bridge is still starting. Small
 * helpers reach into the view tree by child position: click picks a toolbar button by index, menu
 * fires a popup item by id, and switcher reads the rows of the latest dialog, so a layout change
 * moves these indexes. Each test starts from the statics reset by AppTestBase and keeps its
 * controller and activity in fields that the helpers read.
 */
package com.velvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import app.browser.Tab;
import app.browser2.BrowserUtils;

import com.velvoro.core.lopuxcore.Lopuxcore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The browser screen's jobs 1 to 7, run as a user runs them. */
public class BrowserJobsTest extends AppTestBase {
    /**
     * The prefix from which every test address is built, so expected loads are written as this
     * prefix plus a path.
     */
    private static final String SITE = "https://example.org/";
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;

    private static Intent view(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    /**
     * A null url starts the activity from a launcher intent and anything else from a VIEW intent.
     * startBrowser also settles the bridge worker and the main looper, and the results are kept in
     * fields for the helpers.
     */
    private BrowserActivity open(String url) throws Exception {
        controller = startBrowser(url == null ? new Intent(Intent.ACTION_MAIN) : view(url));
        return activity = controller.get();
    }

    /**
     * Reads what the tab's WebView was last told to load, not the page it moved on to; the history
     * pushes in the tests change that separately.
     */
    private static String loaded(Tab tab) { return shadowOf(tab.webView).getLastLoadedUrl(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // The toolbar's second row: back, forward, share, tabs, menu.
    private void click(int button) {
        ((ViewGroup) ((ViewGroup) activity.toolbar.getValue()).getChildAt(1)).getChildAt(button).performClick();
    }

    /**
     * Button 4 is the menu button; the popup it opened is read back from the shadow as the latest
     * popup.
     */
    private PopupMenu openMenu() {
        click(4);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * The item is looked up by id in a freshly opened popup and handed straight to its click
     * listener.
     */
    private void menu(int item) {
        PopupMenu popup = openMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next activity
     * start.
     */
    private String started() { return shadowOf(activity).getNextStartedActivity().getComponent().getClassName(); }

    /**
     * Counts bookmark rows that match a raw SQL where clause; a null clause counts every row.
     */
    private long bookmarks(String where) {
        return DatabaseUtils.queryNumEntries(activity.database().getReadableDatabase(), "bookmarks", where);
    }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    // The latest tab switcher's rows: one per tab of its store, then the other store's button.
    private static ViewGroup switcher() { return (ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0); }

    /**
     * The looper is idled after the click so that work the click posted runs before the
     * assertions.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void savedTabsComeBackAndViewIntentsOpenTabs() throws Exception {
        // The first activity gets three tabs, one of them private, and is then destroyed, so the
        // second start has to rebuild its tabs from what the first one left behind.
        ActivityController<BrowserActivity> first = startBrowser(view(SITE + "a"));
        activity = first.get();
        Tab a = activity.currentTab;
        // The page went on to a2: the WebView's history, which its saved state holds.
        shadowOf(a.webView).pushEntryToHistory(SITE + "a");
        shadowOf(a.webView).pushEntryToHistory(SITE + "a2");
        activity.newTab(SITE + "b", false);
        activity.newTab(SITE + "secret", true);
        activity.switchTab(a);
        first.pause().stop().destroy();

        open(null);
        // Only the two normal tabs come back; the private tab is not restored.
        assertEquals(2, activity.tabs.size());
        Tab current = activity.currentTab, b = activity.tabs.get(1);
        assertEquals(a.id, current.id);
        assertEquals(SITE + "a", current.url);
        // The tab's url field still holds the first address, while its WebView reports the later
        // history entry. This shows the history was restored rather than the address reloaded.
        assertEquals(SITE + "a2", current.webView.getUrl());
        assertTrue(current.webView.canGoBack());
        // The second tab comes back without a WebView and loads its address only when switched to.
        assertNull(b.webView);
        activity.switchTab(b);
        assertEquals(SITE + "b", loaded(b));

        // A VIEW intent delivered to the running activity opens a third tab and loads the address
        // there.
        controller.newIntent(view(SITE + "c"));
        assertEquals(3, activity.tabs.size());
        assertEquals(SITE + "c", loaded(activity.currentTab));
        // What a row of the bookmarks list sends: the current tab.
        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class, new Intent().putExtra("kind", "BOOKMARKS")).setup().get();
        // The lists screen's open call with false gives an intent that the browser loads into the
        // current tab, so the count stays at 3.
        lists.openUrl(SITE + "d", false);
        controller.newIntent(shadowOf(lists).getNextStartedActivity());
        assertEquals(3, activity.tabs.size());
        assertEquals(SITE + "d", loaded(activity.currentTab));
    }

    @Test
    public void restoreFallsBackOnUnreadableStateUnknownCurrentAndBadFile() throws Exception {
        // Two tabs are saved with no current tab, and y's saved state is three bytes that cannot
        // be restored.
        Tab x = new Tab(4, false, SITE + "x", "X"), y = new Tab(9, false, SITE + "y", "Y");
        y.savedState = new byte[]{1, 2, 3};
        BrowserUtils.saveTabs(org.robolectric.RuntimeEnvironment.getApplication(), new ArrayList<>(List.of(x, y)), null);
        open(null);
        // With no current tab saved, the last tab (id 9) becomes current, and because its state
        // cannot be read it loads its address instead.
        assertEquals(9, activity.currentTab.id);
        assertEquals(SITE + "y", loaded(activity.currentTab));
        activity.newTab(null, false);
        // New tab ids continue above the highest restored id: 9 + 1 = 10.
        assertEquals(10, activity.currentTab.id);

        // A tabs file cut off mid-JSON makes the restore start over with a single blank tab.
        java.nio.file.Files.writeString(activity.getFilesDir().toPath().resolve("tabs/tabs.json"), "{tabs");
        open(null);
        assertEquals(1, activity.tabs.size());
        assertNull(activity.currentTab.url);
    }

    @Test
    public void addressBarLoadsSearchesAndShowsTheHost() throws Exception {
        open(null);
        // The engine preference is written after the activity has started, so the address bar must
        // read it each time an address is submitted.
        activity.getSharedPreferences("velvoro_browser", 0).edit().putString("search_engine", "bing").commit();
        Tab tab = activity.currentTab;
        activity.address.setText("example.org");
        activity.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        // A bare host is given the https scheme.
        assertEquals("https://example.org", loaded(tab));
        // A hardware Enter: both halves reach the listener, the page loads once.
        activity.address.setText("two words");
        activity.address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Text containing a space becomes a search on the chosen engine, with the words
        // form-encoded so the space turns into a plus sign.
        assertEquals("https://www.bing.com/search?q=two+words", loaded(tab));
        activity.address.setText("  ");
        activity.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Blank input loads nothing, so the last load stays the same.
        assertEquals("https://www.bing.com/search?q=two+words", loaded(tab));

        activity.loadUrl("https://www.example.org/p?q=1");
        // While unfocused, the bar shows only the host with the www prefix dropped. Focusing it
        // shows the full address selected from end to end, and losing focus returns to the host.
        assertEquals("example.org", activity.address.getText().toString());
        activity.address.requestFocus();
        assertEquals("https://www.example.org/p?q=1", activity.address.getText().toString());
        assertEquals(0, activity.address.getSelectionStart());
        assertEquals(activity.address.length(), activity.address.getSelectionEnd());
        activity.address.clearFocus();
        assertEquals("example.org", activity.address.getText().toString());
    }

    @Test
    public void toolbarReloadsNavigatesSharesAndShowsTabs() throws Exception {
        open(SITE + "a");
        Tab tab = activity.currentTab;
        WebView web = tab.webView;
        // While the progress bar is visible, the reload button does not reload (0 calls); once the
        // bar is invisible, a click reloads.
        activity.progress.setVisibility(View.VISIBLE);
        activity.reload.performClick();
        assertEquals(0, shadowOf(web).getReloadInvocations());
        activity.progress.setVisibility(View.INVISIBLE);
        activity.reload.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // With the tab marked as modified, reload also switches the WebView to no-cache loading
        // and logs a direct recheck to the core.
        tab.modified = true;
        activity.reload.performClick();
        assertEquals(2, shadowOf(web).getReloadInvocations());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        assertTrue(Lopuxcore.ipvxLog().contains("ipvxDirectRecheck"));

        click(0);
        // Back with no history makes no call. After two history entries, back and forward move
        // between them.
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        activity.loadUrl(SITE + "b");
        shadowOf(web).pushEntryToHistory(SITE + "a");
        shadowOf(web).pushEntryToHistory(SITE + "b");
        click(0);
        assertEquals(SITE + "a", web.getUrl());
        click(1);
        assertEquals(SITE + "b", web.getUrl());

        tab.title = "B page";
        // Share starts a chooser that wraps a SEND intent, with the page address as the text and
        // the tab title as the subject.
        click(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SITE + "b", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("B page", send.getStringExtra(Intent.EXTRA_SUBJECT));

        click(3);
        // With one normal tab, the switcher's rows are that tab plus the other store's button,
        // which gives 2.
        assertEquals(2, switcher().getChildCount());
    }

    @Test
    public void overflowMenuItemsDoWhatTheySay() throws Exception {
        // The core state makes the bridge direct and gives a check address, which item 7 later
        // opens.
        coreState("{\"direct\":true,\"check_url\":\"https://check.ipvx/\"}");
        open(SITE + "a");
        activity.currentTab.title = "A";
        // Item 3 toggles the bookmark. It shows the bookmark title until the page is saved, with
        // the tab's address and title, and the unbookmark title after that.
        assertEquals(activity.getString(R.string.menu_bookmark), openMenu().getMenu().findItem(3).getTitle().toString());
        menu(3);
        assertEquals(1, bookmarks("url = 'https://example.org/a' AND title = 'A'"));
        assertEquals(activity.getString(R.string.menu_unbookmark), openMenu().getMenu().findItem(3).getTitle().toString());
        menu(3);
        assertEquals(0, bookmarks(null));

        // Item 1 opens a normal tab and item 2 a private one; in a private tab the bookmark item
        // is missing.
        menu(1);
        assertEquals(2, activity.tabs.size());
        assertFalse(activity.currentTab.incognito);
        menu(2);
        assertTrue(activity.currentTab.incognito);
        assertNull(openMenu().getMenu().findItem(3));
        String[] kinds = {"BOOKMARKS", "HISTORY", "DOWNLOADS"};
        // Items 4 to 6 start the lists screen with the kinds bookmarks, history and downloads, in
        // that order.
        for (int item = 4; item <= 6; item++) {
            menu(item);
            Intent list = shadowOf(activity).getNextStartedActivity();
            assertEquals(ListsActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(kinds[item - 4], list.getStringExtra("kind"));
        }
        // Item 7 opens the check address in a new private tab, the fourth tab; items 8 and 9 start
        // the pieces and settings screens.
        menu(7);
        assertEquals(4, activity.tabs.size());
        assertTrue(activity.currentTab.incognito);
        assertEquals("https://check.ipvx/", loaded(activity.currentTab));
        menu(8);
        assertEquals(PiecesActivity.class.getName(), started());
        menu(9);
        assertEquals(SettingsActivity.class.getName(), started());
    }

    @Test
    public void tabSwitcherSwitchesClosesOpensAndEmptiesAStore() throws Exception {
        open(SITE + "a");
        Tab a = activity.currentTab;
        activity.newTab(SITE + "b", false);
        Tab b = activity.currentTab;
        activity.newTab(SITE + "p", true);
        activity.switchTab(b);
        click(3);
        // The three rows are tabs a and b, then the private store's button.
        assertEquals(3, switcher().getChildCount());
        ((ViewGroup) switcher().getChildAt(0)).getChildAt(0).performClick();
        // A tap on a row's first child switches to that tab and dismisses the switcher.
        assertSame(a, activity.currentTab);
        assertFalse(dialog().isShowing());

        click(3);
        ((ViewGroup) switcher().getChildAt(0)).getChildAt(1).performClick();
        // The row's second child closes the tab. Closing a tab that isn't current leaves b current
        // and redraws the switcher with one row fewer.
        assertFalse(activity.tabs.contains(a));
        assertSame(b, activity.currentTab);
        assertEquals(2, switcher().getChildCount());
        // The positive button opens a new blank normal tab.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, activity.tabs.size());
        assertFalse(activity.currentTab.incognito);
        assertNull(activity.currentTab.url);

        click(3);
        // Child 2 is the other store's button. It reopens the switcher for the private store,
        // whose one tab plus the button make 2 rows.
        switcher().getChildAt(2).performClick();
        assertEquals(activity.getString(R.string.tabs_private), shadowOf(dialog()).getTitle().toString());
        assertEquals(2, switcher().getChildCount());
        // Neutral empties the store being shown: here the private one, which leaves two normal
        // tabs.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, activity.tabs.size());
        for (Tab tab : activity.tabs) assertFalse(tab.incognito);

        click(3);
        // Emptying the normal store as well leaves one fresh blank normal tab rather than none.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, activity.tabs.size());
        assertNull(activity.currentTab.url);
        assertFalse(activity.currentTab.incognito);
    }

    @Test
    public void blankTabListsBookmarksAndATapOpensOne() throws Exception {
        open(null).database().getWritableDatabase().execSQL("INSERT INTO bookmarks (url, title, created) VALUES "
                + "('https://example.org/old', '', 1), ('https://example.org/new', 'New', 2)");
        activity.newTab(null, false);
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.content.getChildAt(0)).getChildAt(0);
        // The blank tab lists bookmarks newest first by their created time. Each row shows the
        // title, or the address when the title is empty.
        assertEquals(2, list.getChildCount());
        assertEquals("New", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(SITE + "old", ((TextView) list.getChildAt(1)).getText().toString());
        Tab tab = activity.currentTab;
        // Tapping a row loads it in the same tab and puts the tab's WebView in place of the list.
        list.getChildAt(1).performClick();
        assertEquals(SITE + "old", loaded(tab));
        assertSame(tab.webView, activity.content.getChildAt(0));
    }

    @Test
    public void backLeavesVideoThenGoesBackThenCloses() throws Exception {
        open(SITE + "a");
        WebView web = activity.currentTab.webView;
        List<String> hidden = new ArrayList<>();
        // A full-screen view is shown with a callback that records when it is hidden.
        web.getWebChromeClient().onShowCustomView(new View(activity), () -> hidden.add("hidden"));
        shadowOf(web).setCanGoBack(true);
        // The first back only leaves full screen, the second goes back in history, and with no
        // history left the next back finishes the activity.
        pressBack();
        assertEquals(List.of("hidden"), hidden);
        assertNull(activity.customView);
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        pressBack();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /** The WebView's part on a phone that takes the proxy override: the override is applied on its executor. */
    @Implements(WebViewFeature.class)
    public static class ShadowOverrideFeature {
        /**
         * Reports every feature whose name starts with PROXY_OVERRIDE as supported, and no other.
         */
        @Implementation
        public static boolean isFeatureSupported(String feature) { return feature.startsWith("PROXY_OVERRIDE"); }
    }

    /**
     * Records the last config set and runs the listener on the executor it is given. The override
     * therefore completes only when the app's executor runs it.
     */
    @Implements(ProxyController.class)
    public static class ShadowOverrideController {
        static ProxyConfig applied;

        @Implementation
        public static ProxyController getInstance() {
            return new ProxyController() {
                @Override public void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
                    applied = config;
                    executor.execute(listener);
                }
                @Override public void clearProxyOverride(Executor executor, Runnable listener) { executor.execute(listener); }
            };
        }
    }

    @Test
    @Config(shadows = {ShadowOverrideFeature.class, ShadowOverrideController.class})
    public void addressTypedBeforeTheOverrideOpensInATabOfItsOwn() throws Exception {
        // Tabs x (id 3) and y are saved, with x as the current tab.
        Tab x = new Tab(3, false, SITE + "x", "X"), y = new Tab(4, false, SITE + "y", "Y");
        BrowserUtils.saveTabs(org.robolectric.RuntimeEnvironment.getApplication(), new ArrayList<>(List.of(x, y)), x);
        coreState("{\"direct\":true,\"port\":2222,\"proxy_pass\":\"pw\",\"zones\":[\"rt\"]}");
        // The held worker keeps the bridge in Starting, so the activity comes up with no current
        // tab yet.
        CountDownLatch latch = holdWorker();
        controller = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        assertNull(activity.currentTab);
        assertEquals("Bridge: Starting", activity.bridgeIndicator.getContentDescription().toString());
        // The toolbar buttons, reload, the padlock and the menu items are pressed while no tab
        // exists, and none of them may fail.
        for (int button = 0; button < 4; button++) click(button);
        activity.reload.performClick();
        activity.padlock.performClick();
        for (int item : new int[]{4, 5, 6, 8, 9}) menu(item);

        // An ordinary address typed before the override opens at once in a tab of its own, the
        // third tab.
        activity.address.setText("example.org/plain");
        activity.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        Tab typed = activity.currentTab;
        assertEquals(3, activity.tabs.size());
        assertEquals(SITE + "plain", loaded(typed));
        // An address under the zone is held as pending instead of loading.
        activity.address.setText("hub.rt/start");
        activity.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://hub.rt/start", activity.pendingUrl);

        // Releasing the worker lets the bridge start. With reverse bypass, the bypass list (the
        // zone and its subdomains) names the only hosts sent through the local port.
        latch.countDown();
        settle();
        ProxyConfig applied = ShadowOverrideController.applied;
        assertEquals("127.0.0.1:2222", applied.getProxyRules().get(0).getUrl());
        assertEquals(List.of("rt", "*.rt"), applied.getBypassRules());
        assertTrue(applied.isReverseBypassEnabled());
        // Tab x (id 3) is current again and loads the pending address, the typed tab keeps its
        // page, and the count stays at 3.
        assertEquals(3, activity.tabs.size());
        assertEquals(3, activity.currentTab.id);
        assertEquals("https://hub.rt/start", loaded(activity.currentTab));
        assertEquals(SITE + "plain", loaded(typed));
        assertEquals("Bridge: On", activity.bridgeIndicator.getContentDescription().toString());
    }

    /**
     * Sends both halves of the key press, then idles so that any back handling the activity posted
     * runs before the assertions.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
