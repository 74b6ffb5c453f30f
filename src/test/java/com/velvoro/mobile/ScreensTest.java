/*
 * Opens the lists, settings and pieces screens the way the app does. A browser menu item or a
 * settings row starts an intent, open() reads that intent from the shadow and builds a real
 * activity from it, and toBrowser() hands any intent a screen starts back to the one running
 * browser. The browser starts on first use and is kept for the whole test; rows are inserted
 * straight into its database. Screens are read through texts() and driven through find(), and the
 * core's state file is written and read back to check what the bridge stores.
 */
package com.velvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velvoro.mobile.R.string.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.browser.FailedState;
import app.browser.ProxyManager;
import app.browser.RunningState;
import app.browser.SettingsBaseActivity;
import app.browser.StartingState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18 to 21: the lists, settings and pieces screens, opened as the app opens them. */
public class ScreensTest extends AppTestBase {
    private ActivityController<BrowserActivity> browser;

    /**
     * Only the first call starts the browser, so every helper in a test shares one activity, its
     * database and its tabs.
     */
    private BrowserActivity browser() throws Exception {
        if (browser == null) browser = startBrowser(new Intent(Intent.ACTION_MAIN));
        return browser.get();
    }

    /** Picks a browser menu item and starts the screen it asks for. */
    private <T extends Activity> T menu(int item, Class<T> type) throws Exception {
        // The menu button is found by its label. Performing the item by id runs its action as a
        // tap would.
        click(browser(), s(toolbar_menu));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        return open(browser(), type);
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // The class is asserted first, so starting the wrong screen fails with a clear message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the intent a screen started to the running browser. */
    private String toBrowser(Activity from) throws Exception {
        // newIntent goes to the same browser, and settle lets the bridge and looper work finish
        // before the current tab's last load is read.
        browser.newIntent(shadowOf(from).getNextStartedActivity());
        settle();
        return shadowOf(browser().currentTab.webView).getLastLoadedUrl();
    }

    private static String s(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    private static List<View> kids(View view) {
        List<View> out = new ArrayList<>();
        // Direct children only; a view that is not a group gives an empty list.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.add(((ViewGroup) view).getChildAt(i));
        return out;
    }

    /** Texts shown, in order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not visible is skipped together with its whole subtree, so hidden rows
        // never show up here.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (View kid : kids(view)) out.addAll(texts(kid));
        return out;
    }

    private static List<String> shown(SettingsBaseActivity a) { return texts(a.getColumn()); }

    /** The clickable view whose (first child's) text starts so. */
    private static View find(View view, String text) {
        // A group's first child serves as its label, while a view with no children is its own
        // label.
        View label = kids(view).isEmpty() ? view : kids(view).get(0);
        // The label is matched by prefix, and the search runs depth-first with the first match in
        // child order winning; it returns null when nothing matches.
        if (view.hasOnClickListeners() && label instanceof TextView && ((TextView) label).getText().toString().startsWith(text)) return view;
        for (View kid : kids(view)) if (find(kid, text) != null) return find(kid, text);
        return null;
    }

    private static void click(Activity activity, String text) throws Exception {
        // If no view matches, find returns null and performClick throws, so a missing label fails
        // the test here.
        find(activity.getWindow().getDecorView(), text).performClick();
        settle();
    }

    private void insert(String table, String url, String title, long time) throws Exception {
        // Values are given by column position: NULL for the id, then the address, title and time.
        db().execSQL("INSERT INTO " + table + " VALUES (NULL, ?, ?, ?)", new Object[]{url, title, time});
    }

    private SQLiteDatabase db() throws Exception { return browser().database().getWritableDatabase(); }

    /**
     * Counts history rows only.
     */
    private long rows(String where) throws Exception { return DatabaseUtils.queryNumEntries(db(), "history", where); }

    @Test
    public void bookmarksListOpensDeletesAndEmpties() throws Exception {
        insert("bookmarks", "https://www.alpha.example/a", "", 100);
        insert("bookmarks", "https://beta.example/b", "Beta", 200);
        ListsActivity list = menu(4, ListsActivity.class);
        // Bookmarks are listed newest first. Each row shows its title, or the host without www
        // when untitled, followed by the address.
        assertEquals(List.of("Beta", "https://beta.example/b", "alpha.example", "https://www.alpha.example/a"), shown(list));

        // Tapping a row sends its address to the browser's current tab, so the browser still has
        // one tab.
        click(list, "alpha.example");
        assertEquals("https://www.alpha.example/a", toBrowser(list));
        assertEquals(1, browser().tabs.size());

        // A long press deletes that row and the list redraws without it.
        find(list.getColumn(), "Beta").performLongClick();
        assertEquals(List.of("alpha.example", "https://www.alpha.example/a"), shown(list));
        find(list.getColumn(), "alpha.example").performLongClick();
        assertEquals(List.of(s(bookmarks_empty)), shown(list));
    }

    @Test
    public void historyListNewestFirstDeletesOneVisitClearsAndCaps() throws Exception {
        insert("history", "https://oldest.example/", "Oldest", 5);
        insert("history", "https://www.same.example/", "", 5000);
        insert("history", "https://www.same.example/", "", 6000);
        insert("history", "https://old.example/", "Old", 3000);
        ListsActivity list = menu(5, ListsActivity.class);
        List<String> shown = shown(list);
        // Rows are newest first by time: both same.example visits, then Old (3000), then Oldest
        // (5). Each row holds two texts, so row starts fall at even indexes.
        assertEquals(List.of("same.example", "same.example", "Old", "Oldest"), List.of(shown.get(0), shown.get(2), shown.get(4), shown.get(6)));

        // A long press deletes that visit (by id), not the other visit of the same page.
        find(list.getColumn(), "same.example").performLongClick();
        // One visit to that address remains, and three rows are shown.
        assertEquals(1, rows("url = 'https://www.same.example/'"));
        assertEquals(3, list.getColumn().getChildCount());

        click(list, "Oldest");
        assertEquals("https://oldest.example/", toBrowser(list));

        // The menu's item asks first; cancel keeps the history, confirm clears it.
        long before = rows(null);
        // The negative button comes first; the count still matching at the start of the second
        // round shows that cancel kept the history. The positive button then clears it.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            assertEquals(before, rows(null));
            shadowOf(list).clickMenuItem(1);
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
            settle();
        }
        assertEquals(0, rows(null));
        assertEquals(List.of(s(history_empty)), shown(list));

        // At most the 1000 newest visits are listed.
        db().beginTransaction();
        // 1001 visits are written with times 1000 to 2000. Only the newest 1000 are listed, so
        // Page 0 drops out and the last row, whose title sits at index 1998 (two texts per row),
        // is Page 1.
        for (int i = 0; i <= 1000; i++) insert("history", "https://p.example/" + i, "Page " + i, 1000 + i);
        db().setTransactionSuccessful();
        db().endTransaction();
        list = menu(5, ListsActivity.class);
        assertEquals(1000, list.getColumn().getChildCount());
        assertEquals("Page 1", shown(list).get(1998));
    }

    @Test
    public void searchEnginePickerStoresTheEngineTheAddressBarUses() throws Exception {
        SettingsActivity settings = menu(9, SettingsActivity.class);
        assertTrue(shown(settings).contains("DuckDuckGo"));
        click(settings, s(settings_search_engine));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 2, 2);
        assertTrue(shown(settings).contains("Bing"));

        EditText address = browser().address;
        address.setText("velvet cats");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.bing.com/search?q=velvet+cats", shadowOf(browser().currentTab.webView).getLastLoadedUrl());
    }

    @Test
    public void defaultBrowserSwitchStoresEnablesAndAsksForTheRole() throws Exception {
        SettingsActivity settings = menu(9, SettingsActivity.class);
        // The switch enables and disables the alias component named DefaultBrowser in the app's
        // package.
        ComponentName alias = new ComponentName(settings, BrowserActivity.class.getPackageName() + ".DefaultBrowser");
        PackageManager pm = settings.getPackageManager();
        SharedPreferences prefs = settings.settings().prefs;
        // The switch is the third child of the settings column.
        Switch toggle = (Switch) settings.getColumn().getChildAt(2);
        // The browser role is made available so that turning the switch on can start a role
        // request.
        shadowOf(settings.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_BROWSER);
        toggle.performClick();
        assertTrue(prefs.getBoolean("default_browser", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(settings).getNextStartedActivity().getAction());

        // Turning it off stores false, disables the alias and starts nothing.
        toggle.performClick();
        assertFalse(prefs.getBoolean("default_browser", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void internetRowsFollowTheBridgeAndCheckPageOpensANewTab() throws Exception {
        SettingsActivity settings = menu(9, SettingsActivity.class);
        String check = s(menu_check), off = s(settings_internet_off), on = s(settings_internet_on);
        // Before the bridge starts, settings show the bridge as off and the internet row as on,
        // with no check row.
        assertTrue(shown(settings).containsAll(List.of(s(bridge_state_off), on)));
        assertFalse(shown(settings).contains(check));

        coreState("{'direct': true, 'check_url': 'https://check.ipvx/'}");
        // Initializing with this state and settling turns the bridge on, and the rows change to
        // bridge on, the bridge settings row and internet off.
        ProxyManager.INSTANCE.initialize(settings);
        settle();
        assertTrue(shown(settings).containsAll(List.of(s(bridge_state_on), s(menu_bridge), off)));
        // The check row opens the state's check address in a new tab, which makes 2 tabs.
        click(settings, check);
        assertEquals("https://check.ipvx/", toBrowser(settings));
        assertEquals(2, browser().tabs.size());

        // Starting has no check address yet: the built-in one opens.
        ProxyManager.setState(StartingState.INSTANCE);
        settle();
        click(settings, check);
        assertEquals("https://check.bridge.example/", toBrowser(settings));
        // A failed bridge still shows the check row and internet off.
        ProxyManager.setState(new FailedState("down"));
        settle();
        assertTrue(shown(settings).containsAll(List.of(s(bridge_state_failed), check, off)));
    }

    @Test
    public void privacyRowsClearAndAboutShowsVersions() throws Exception {
        insert("history", "https://a.example/", "A", 1);
        CookieManager.getInstance().setCookie("https://a.example/", "k=v");
        coreState("{'version': '0.9.1'}");
        SettingsActivity settings = menu(9, SettingsActivity.class);
        List<String> shown = shown(settings);
        // The last three texts are the app version, the core label and the version from the core
        // state.
        assertEquals(List.of("1.0 (1)", s(settings_core), "0.9.1"), shown.subList(shown.size() - 3, shown.size()));

        // Clearing history empties the table and clearing data removes cookies. Both clicks show a
        // toast (2 in all), and the latest one is the cleared message.
        click(settings, s(history_clear));
        assertEquals(0, rows(null));
        click(settings, s(settings_clear_data));
        assertNull(CookieManager.getInstance().getCookie("https://a.example/"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(s(settings_cleared), ShadowToast.getTextOfLatestToast());

        // Core state that cannot be parsed shows a question mark as the core version on a newly
        // opened settings screen.
        coreState("not json");
        shown = shown(menu(9, SettingsActivity.class));
        assertEquals("?", shown.get(shown.size() - 1));
    }

    private static JSONObject core() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "core-state.json").toPath())));
    }

    /**
     * Row n of the pieces column is child 1 + n, and its input is the row's second child.
     */
    private static EditText input(PiecesActivity pieces, int row) {
        return (EditText) ((ViewGroup) pieces.getColumn().getChildAt(1 + row)).getChildAt(1);
    }

    @Test
    public void piecesShowsModesAppliesAndForgets() throws Exception {
        // Pieces mode is on with size, parallel, delay and a note, and there are lists of pieced
        // and blocked hosts.
        coreState("{'direct': true, 'pieces': {'mode': 'on', 'size': 200, 'parallel': 3, 'delay_ms': 50, 'note': 'Tuned'},"
                + " 'pieced': ['a.ipvx'], 'blocked': ['b.rt', 'c.rt']}");
        SettingsActivity settings = menu(9, SettingsActivity.class);
        click(settings, s(menu_bridge));
        PiecesActivity pieces = open(settings, PiecesActivity.class);
        String forget = s(pieces_forget);
        List<String> shown = shown(pieces);
        // In mode on, texts 4 to 9 are the three labelled numbers, with parallel under its fixed
        // label.
        assertEquals(List.of(s(pieces_size), "200", s(pieces_parallel_fixed), "3", s(pieces_delay), "50"),
                shown.subList(4, 10));
        assertTrue(shown.containsAll(List.of("Tuned", "Pieced: a.ipvx", "Blocked: b.rt, c.rt", forget)));

        // Off hides the number rows. Auto shows only size and parallel, under the plain parallel
        // label, starting at index 3.
        click(pieces, s(pieces_off));
        assertFalse(shown(pieces).contains(s(pieces_size)));
        click(pieces, s(pieces_auto));
        shown = shown(pieces);
        assertEquals(List.of(s(pieces_size), "200", s(pieces_parallel), "3"), shown.subList(3, 7));

        // Apply: empty or non-numeric numbers go as 0; the bridge restarts.
        input(pieces, 0).setText("");
        input(pieces, 2).setText("12a");
        // Apply puts the bridge into Starting at once and into Running after settle. The whole
        // stored object is compared: mode auto, size and delay 0 from the two edited inputs,
        // parallel kept at 3.
        find(pieces.getColumn(), s(pieces_apply)).performClick();
        assertTrue(ProxyManager.state instanceof StartingState);
        settle();
        assertTrue(ProxyManager.state instanceof RunningState);
        assertEquals(new JSONObject("{'mode':'auto','size':0,'parallel':3,'delay_ms':0}").toString(), core().getJSONObject("pieces").toString());
        assertTrue(shown(pieces).contains(s(pieces_saved)));

        // The core's refusal is shown, nothing stored.
        input(pieces, 0).setText("-5");
        click(pieces, s(pieces_apply));
        assertTrue(shown(pieces).contains("size must not be negative"));
        assertEquals(0, core().getJSONObject("pieces").getInt("size"));

        // Forget empties both host lists in the stored state and hides them along with the forget
        // button.
        click(pieces, forget);
        shown = shown(pieces);
        assertFalse(shown.contains(forget) || shown.contains("Pieced: a.ipvx"));
        assertEquals(0, core().getJSONArray("pieced").length() + core().getJSONArray("blocked").length());
    }
}
