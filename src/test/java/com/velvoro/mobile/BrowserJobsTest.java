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

import app.browser.Tab;

import com.velvoro.core.lopuxcore.Lopuxcore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class BrowserJobsTest extends AppTestBase {
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;

    private BrowserActivity open(String url) throws Exception {
        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        controller = startBrowser(intent);
        return activity = controller.get();
    }

    private static String loaded(Tab tab) { return shadowOf(tab.webView).getLastLoadedUrl(); }

    // The toolbar's second row: back, forward, share, tabs, menu.
    private View button(int index) {
        ViewGroup toolbar = (ViewGroup) activity.toolbar.getValue();
        return ((ViewGroup) toolbar.getChildAt(1)).getChildAt(index);
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void menu(int item) {
        button(4).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    // The rows of the latest tab switcher: one per tab, then the other store's button.
    private ViewGroup switcherList() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
    }

    @Test
    public void savedTabsComeBackAndViewIntentsOpenTabs() throws Exception {
        ActivityController<BrowserActivity> first = startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        activity = first.get();
        Tab a = activity.currentTab;
        activity.newTab("https://example.org/b", false);
        activity.newTab("https://example.org/secret", true);
        activity.switchTab(a);
        first.pause().stop().destroy();

        open(null);
        assertEquals(2, activity.tabs.size());
        Tab current = activity.currentTab;
        assertEquals(a.id, current.id);
        assertEquals("https://example.org/a", current.webView.getUrl());
        Tab b = activity.tabs.get(1);
        assertEquals("https://example.org/b", b.url);
        assertNull(b.webView);
        activity.switchTab(b);
        assertEquals("https://example.org/b", b.webView.getUrl());

        // A VIEW intent: a new tab, or the current one with same_tab.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/c"));
        controller.newIntent(view);
        assertEquals(3, activity.tabs.size());
        assertEquals("https://example.org/c", loaded(activity.currentTab));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/d")).putExtra("same_tab", true));
        assertEquals(3, activity.tabs.size());
        assertEquals("https://example.org/d", loaded(activity.currentTab));
    }

    @Test
    public void addressBarLoadsSearchesAndShowsTheHost() throws Exception {
        open(null);
        activity.getSharedPreferences("velvoro_browser", 0).edit().putString("search_engine", "bing").commit();
        activity.address.setText("example.org");
        activity.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        Tab tab = activity.currentTab;
        assertEquals("https://example.org", loaded(tab));
        activity.address.setText("two words");
        activity.address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://www.bing.com/search?q=two+words", loaded(tab));
        activity.address.setText("  ");
        activity.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.bing.com/search?q=two+words", loaded(tab));

        activity.loadUrl("https://www.example.org/p?q=1");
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
        open("https://example.org/a");
        Tab tab = activity.currentTab;
        WebView web = tab.webView;
        activity.progress.setVisibility(View.VISIBLE);
        activity.reload.performClick();
        assertEquals(0, shadowOf(web).getReloadInvocations());
        activity.progress.setVisibility(View.INVISIBLE);
        activity.reload.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(web.getSettings().getCacheMode() == WebSettings.LOAD_NO_CACHE);
        tab.modified = true;
        activity.reload.performClick();
        assertEquals(2, shadowOf(web).getReloadInvocations());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        assertTrue(Lopuxcore.ipvxLog().contains("ipvxDirectRecheck"));

        button(0).performClick();
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(true);
        button(0).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        button(1).performClick();
        assertEquals(0, shadowOf(web).getGoForwardInvocations());

        tab.title = "A page";
        button(2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.org/a", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("A page", send.getStringExtra(Intent.EXTRA_SUBJECT));

        button(3).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(2, switcherList().getChildCount());
    }

    @Test
    public void overflowMenuItemsDoWhatTheySay() throws Exception {
        open("https://example.org/a");
        activity.currentTab.title = "A";
        button(4).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(activity.getString(R.string.menu_bookmark), popup.getMenu().findItem(3).getTitle().toString());
        menu(3);
        assertEquals(1, DatabaseUtils.queryNumEntries(activity.database().getReadableDatabase(), "bookmarks", "url = 'https://example.org/a' AND title = 'A'"));
        button(4).performClick();
        assertEquals(activity.getString(R.string.menu_unbookmark), ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(3).getTitle().toString());
        menu(3);
        assertEquals(0, DatabaseUtils.queryNumEntries(activity.database().getReadableDatabase(), "bookmarks", null));

        menu(1);
        assertEquals(2, activity.tabs.size());
        assertFalse(activity.currentTab.incognito);
        menu(2);
        assertTrue(activity.currentTab.incognito);
        button(4).performClick();
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(3));
        String[] kinds = {"BOOKMARKS", "HISTORY", "DOWNLOADS"};
        for (int item = 4; item <= 6; item++) {
            menu(item);
            Intent list = shadowOf(activity).getNextStartedActivity();
            assertEquals(ListsActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(kinds[item - 4], list.getStringExtra("kind"));
        }
        menu(7);
        assertEquals(4, activity.tabs.size());
        assertTrue(activity.currentTab.incognito);
        assertEquals("https://check.acme.example/", loaded(activity.currentTab));
        menu(8);
        assertEquals(PiecesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(9);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabSwitcherSwitchesClosesOpensAndEmptiesAStore() throws Exception {
        open("https://example.org/a");
        Tab a = activity.currentTab;
        activity.newTab("https://example.org/b", false);
        Tab b = activity.currentTab;
        activity.newTab("https://example.org/p", true);
        activity.switchTab(b);
        button(3).performClick();
        ViewGroup rows = switcherList();
        assertEquals(3, rows.getChildCount());
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        assertSame(a, activity.currentTab);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        button(3).performClick();
        ((ViewGroup) switcherList().getChildAt(0)).getChildAt(1).performClick();
        assertFalse(activity.tabs.contains(a));
        assertSame(b, activity.currentTab);
        assertEquals(2, switcherList().getChildCount());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, activity.tabs.size());
        assertFalse(activity.currentTab.incognito);
        assertNull(activity.currentTab.url);

        button(3).performClick();
        ViewGroup list = switcherList();
        list.getChildAt(list.getChildCount() - 1).performClick();
        assertEquals(activity.getString(R.string.tabs_private), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(2, switcherList().getChildCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(2, activity.tabs.size());
        for (Tab tab : activity.tabs) assertFalse(tab.incognito);

        button(3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(1, activity.tabs.size());
        assertNull(activity.currentTab.url);
        assertFalse(activity.currentTab.incognito);
    }

    @Test
    public void blankTabListsBookmarksAndATapOpensOne() throws Exception {
        coreState("{}");
        BrowserActivity first = open(null);
        first.database().getWritableDatabase().execSQL("INSERT INTO bookmarks (url, title, created) VALUES ('https://example.org/old', '', 1), ('https://example.org/new', 'New', 2)");
        activity.newTab(null, false);
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.content.getChildAt(0)).getChildAt(0);
        assertEquals(2, list.getChildCount());
        assertEquals("New", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("https://example.org/old", ((TextView) list.getChildAt(1)).getText().toString());
        Tab tab = activity.currentTab;
        list.getChildAt(1).performClick();
        assertSame(tab, activity.currentTab);
        assertEquals("https://example.org/old", loaded(tab));
        assertSame(tab.webView, activity.content.getChildAt(0));
    }

    @Test
    public void backLeavesVideoThenGoesBackThenCloses() throws Exception {
        open("https://example.org/a");
        WebView web = activity.currentTab.webView;
        List<String> hidden = new ArrayList<>();
        View video = new View(activity);
        activity.currentTab.webView.getWebChromeClient().onShowCustomView(video, () -> hidden.add("hidden"));
        shadowOf(web).setCanGoBack(true);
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

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
