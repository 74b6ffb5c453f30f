/*
 * Runs the browser: a toolbar over a content frame, an ordered list of tabs whose WebViews are
 * made on first use, and listeners that follow ProxyManager's bridge state. onCreate restores the
 * saved tabs, then selects one at once, or, when the proxy override is on but not yet ready,
 * queues that selection on ProxyManager.listeners. Typed or opened addresses go through navigate
 * or openUrl into loadUrl, which either parks a zone URL while the bridge starts or shows the tab
 * and refreshes the address bar and padlock. onPause writes the tabs back to disk, and onDestroy
 * drops the state listener and the poller.
 */
package com.velvoro.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.browser.AddressFocusListener;
import app.browser.BackCallback;
import app.browser.BackCallbackHelper;
import app.browser.BridgeState;
import app.browser.BrowserChromeClient;
import app.browser.BrowserDatabase;
import app.browser.BrowserDownloadListener;
import app.browser.BrowserSupplier;
import app.browser.BrowserWebViewClient;
import app.browser.CloseTabsClickListener;
import app.browser.DismissActionClickListener;
import app.browser.DismissIncognitoClickListener;
import app.browser.DismissTabClickListener;
import app.browser.FailedState;
import app.browser.InsetsListener;
import app.browser.ListType;
import app.browser.NavigationClickListener;
import app.browser.PageRecord;
import app.browser.ProxyManager;
import app.browser.ResultListener;
import app.browser.RunningState;
import app.browser.SearchEnginePrefs;
import app.browser.SecurityLevel;
import app.browser.SiteSecurity;
import app.browser.StartingState;
import app.browser.StatusPoller;
import app.browser.Tab;
import app.browser.TabSelectTask;
import app.browser2.BrowserUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The browser: tabs of WebViews under a toolbar. A blank tab lists the bookmarks.
 */
public final class BrowserActivity extends Activity {
    // The status poller's last name report for the current page; null until the first poll.
    public static String pageStatus;

    /**
     * Normal and private tabs share this list in creation order; the tab switcher filters them by
     * incognito.
     */
    public final ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * Null before the first tab exists and for a moment inside closeTab.
     */
    public Tab currentTab;
    /**
     * restoreTabs raises this past the largest saved id so new tabs never reuse one: saved ids 3
     * and 7 leave it at 8.
     */
    public long nextTabId;
    public EditText address;
    public ProgressBar progress;
    public ImageButton reload;
    public TextView padlock;
    public FrameLayout content;
    public TextView bridgeIndicator;
    // A zone URL asked for while the bridge starts; it loads once the bridge runs.
    public String pendingUrl;
    // The URL last handed to the download listener; it is kept out of history.
    public String downloadUrl;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public ValueCallback<Uri[]> fileChooserCallback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both values are built on first getValue; the toolbar's build fills address, padlock,
     * bridgeIndicator, reload and progress.
     */
    public final Lazy prefs = LazyKt.lazy(new BrowserSupplier(this, 0));
    public final Lazy toolbar = LazyKt.lazy(new BrowserSupplier(this, 1));
    /**
     * Added to ProxyManager.queue in onCreate and removed in onDestroy.
     */
    public final ResultListener stateListener = new ResultListener(1, this);
    /**
     * First posted 3 seconds after onCreate.
     */
    public final StatusPoller poller = new StatusPoller(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The toolbar must be built first, because updateBridgeIndicator and the tab selection
        // below use the views it sets.
        root.addView((View) toolbar.getValue());
        content = new FrameLayout(this);
        // Height 0 with weight 1 lets the content frame fill whatever height the toolbar leaves.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(root);
        root.setOnApplyWindowInsetsListener(new InsetsListener(1));
        // getOnBackInvokedDispatcher exists only from API 33; on older versions onBackPressed
        // handles back.
        if (Build.VERSION.SDK_INT >= 33) {
            BackCallbackHelper.registerBackCallback(getOnBackInvokedDispatcher(), new BackCallback(this));
        }
        // Registered before initialize, so the listener is already in place for any state change
        // initialize reports.
        ProxyManager.queue.add(stateListener);
        ProxyManager.INSTANCE.initialize(this);
        updateBridgeIndicator();
        // Runs before the selection task so that the tabs and the restored current id exist when
        // it runs.
        long current = restoreTabs();
        // Carries the launch URL from a VIEW intent, or null, and the restored current id, which
        // is -1 when there is none.
        TabSelectTask select = new TabSelectTask(viewUrl(getIntent()), this, current);
        // Pages wait until our zones are routed, where the WebView can route them.
        if (ProxyManager.ready || !ProxyManager.isProxyOverrideEnabled()) {
            select.invoke();
        } else {
            ProxyManager.listeners.add(select);
        }
        mainHandler.postDelayed(poller, 3000L);
    }

    // Reads the tabs saveTabs wrote; returns the id of the tab that was current, or -1.
    private long restoreTabs() {
        // Tabs live under files/tabs: tabs.json for the list and one <id>.state file per tab
        // holding its WebView state.
        File dir = new File(getFilesDir(), "tabs");
        File file = new File(dir, "tabs.json");
        if (!file.exists()) {
            // With no saved file, as on the first launch, no tab is current.
            return -1L;
        }
        try {
            JSONObject saved = new JSONObject(BrowserUtils.readText(file));
            JSONArray array = saved.getJSONArray("tabs");
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                long id = item.getLong("");
                String url = item.optString("url");
                // An empty saved url becomes null, so the tab shows the bookmarks list rather than
                // loading a page.
                Tab tab = new Tab(id, false, url.length() == 0 ? null : url, item.optString("title"));
                File state = new File(dir, id + ".state");
                if (state.exists()) {
                    // The raw bytes are kept until createWebView unmarshals them into the WebView.
                    tab.savedState = BrowserUtils.readBytes(state);
                }
                tabs.add(tab);
                nextTabId = Math.max(nextTabId, id + 1);
            }
            // A save without a current entry also gives -1.
            return saved.optLong("current", -1L);
        } catch (Throwable e) {
            // Any read or parse failure gives -1, and tabs added before the failure stay in the
            // list.
            return -1L;
        }
    }

    private static String viewUrl(Intent intent) {
        // Only ACTION_VIEW intents that carry data yield a URL; every other intent gives null.
        Uri data = intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
        return data != null ? data.toString() : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = viewUrl(intent);
        if (url == null) {
            return;
        }
        // The same_tab extra reuses the current tab, but only when one exists; otherwise the URL
        // opens in a new normal tab.
        if (intent.getBooleanExtra("same_tab", false) && currentTab != null) {
            loadUrl(url);
        } else {
            newTab(url, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is handled only while a callback is waiting, and the callback is cleared after
        // answering so it gets exactly one answer.
        if (requestCode == 7 && fileChooserCallback != null) {
            Uri[] picked;
            try {
                picked = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            } catch (UnsupportedOperationException e) {
                // No WebView provider to parse it (Robolectric): the one picked file, if any.
                picked = resultCode == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
            }
            // A null value tells the page that nothing was picked.
            fileChooserCallback.onReceiveValue(picked);
            fileChooserCallback = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so restoreTabs can bring the tabs back in a later launch.
        BrowserUtils.saveTabs(this, tabs, currentTab);
    }

    @Override
    protected void onDestroy() {
        // Done before super so that neither the state listener nor the poller runs against a
        // destroyed activity.
        ProxyManager.queue.remove(stateListener);
        mainHandler.removeCallbacks(poller);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Back closes a full-screen custom view first, then walks the tab's history, and only when
     * there is nothing to go back to finishes the activity.
     */
    public final void handleBack() {
        WebView webView = currentTab != null ? currentTab.webView : null;
        if (customView != null) {
            hideCustomView();
        } else if (webView != null && webView.canGoBack()) {
            // Clears loaded before going back, as loadUrl does before a load.
            currentTab.loaded = false;
            webView.goBack();
        } else {
            finish();
        }
    }

    public final BrowserDatabase database() {
        return BrowserDatabase.Companion.databaseFor(this);
    }

    public final int dp(int value) {
        // Converts dp to pixels for the current density and cuts off the fraction: at density
        // 2.625, dp(4) is 10.5, which becomes 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Typed text: a URL loads as it is, a bare host over https, anything else is searched for.
    public final void navigate(String text) {
        // Blank or whitespace-only input does nothing.
        String input = text.trim();
        if (input.length() == 0) {
            return;
        }
        String url;
        if (input.contains("://") || input.startsWith("about:")) {
            url = input;
        } else if (!input.contains(" ") && input.contains(".")) {
            url = "https://" + input;
        } else {
            // URLEncoder uses form encoding, so "foo bar" is appended as "foo+bar" to the engine's
            // searchUrl.
            url = ((SearchEnginePrefs) prefs.getValue()).currentEngine().searchUrl + URLEncoder.encode(input, StandardCharsets.UTF_8);
        }
        loadUrl(url);
    }

    /**
     * Without a current tab the URL opens in a new normal tab; otherwise it replaces the page in
     * the current one.
     */
    public final void openUrl(String url) {
        if (currentTab == null) {
            newTab(url, false);
        } else {
            loadUrl(url);
        }
    }

    // Loads into the current tab, or a tab of its own before any is shown. A zone URL waits while the bridge is starting.
    public final void loadUrl(String url) {
        Tab tab = currentTab;
        // Checked before the tab, so a zone URL waits even when no tab exists yet; a later one
        // replaces it, so only the last is kept.
        if (ProxyManager.state instanceof StartingState && ProxyManager.coversHost(BrowserUtils.extractLowerHost(url))) {
            pendingUrl = url;
            return;
        }
        if (tab == null) {
            newTab(url, false);
            return;
        }
        // A tab gets its WebView on its first load.
        WebView webView = tab.webView != null ? tab.webView : createWebView(tab);
        tab.loaded = false;
        tab.url = url;
        showContent(tab);
        webView.loadUrl(url);
        // Updates the address bar and padlock for the new URL.
        refreshToolbar();
    }

    public final void newTab(String url, boolean incognito) {
        // The id is read and then incremented, so each new tab takes a fresh id.
        Tab tab = new Tab(nextTabId++, incognito);
        tabs.add(tab);
        // Switching first makes the new tab current, so the loadUrl below loads into it.
        switchTab(tab);
        if (url != null) {
            loadUrl(url);
        }
    }

    public final void switchTab(Tab tab) {
        currentTab = tab;
        // A tab with a URL but no WebView is one restored from disk that has not been shown yet.
        if (tab.webView == null && tab.url != null) {
            // A restored tab: its WebView comes back from the saved state, or loads its URL.
            tab.loaded = true;
            WebView webView = createWebView(tab);
            // restoreState can supply the URL; only when it did not is the saved URL loaded.
            if (webView.getUrl() == null) {
                webView.loadUrl(tab.url);
            }
            tab.stale = false;
        } else if (tab.stale && tab.webView != null) {
            tab.stale = false;
            tab.loaded = true;
            tab.webView.reload();
        }
        showContent(tab);
        refreshToolbar();
    }

    // Shows the tab's WebView, or the bookmarks for a blank tab.
    private void showContent(Tab tab) {
        // The frame holds one child at a time: a WebView or the bookmarks list.
        content.removeAllViews();
        if (tab.webView != null) {
            content.addView(tab.webView);
            return;
        }
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Newest bookmarks first.
        for (Object item : database().query("SELECT id, url, title, created FROM bookmarks ORDER BY created DESC")) {
            PageRecord page = (PageRecord) item;
            TextView row = new TextView(this);
            // A bookmark with no title shows its URL.
            row.setText(page.title.length() == 0 ? page.url : page.title);
            row.setTextSize(16.0f);
            row.setPadding(0, dp(12), 0, dp(12));
            row.setOnClickListener(new NavigationClickListener(this, page, 0));
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        content.addView(scroll);
    }

    public final void closeTab(Tab tab) {
        // The index is taken before removal so the neighbour can be chosen: closing B in [A, B, C]
        // selects C, now at index 1, and closing C selects B, since min(2, 1) is 1.
        int index = tabs.indexOf(tab);
        tabs.remove(tab);
        if (tab.webView != null) {
            // The WebView is destroyed and the field cleared, so the closed tab keeps no live
            // view.
            tab.webView.destroy();
            tab.webView = null;
        }
        if (tab == currentTab) {
            // Cleared first, because newTab and switchTab set it again.
            currentTab = null;
            if (tabs.isEmpty()) {
                // Closing the last tab opens a blank normal tab, so at least one tab always
                // exists.
                newTab(null, false);
            } else {
                switchTab(tabs.get(Math.min(index, tabs.size() - 1)));
            }
        }
    }

    // The tabs of one store, normal or private.
    public final void showTabSwitcher(boolean incognito) {
        // A holder, because the row listeners are made before the dialog exists; the dialog is
        // stored in it once show returns.
        Ref.ObjectRef dialog = new Ref.ObjectRef();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(8), dp(16), dp(8));
        for (Tab tab : tabs) {
            if (tab.incognito != incognito) {
                continue;
            }
            LinearLayout row = new LinearLayout(this);
            TextView label = new TextView(this);
            String host = tab.url != null ? BrowserUtils.extractLowerHost(tab.url) : null;
            // A tab's label is its title, then its host, then the new-tab text.
            label.setText(tab.title != null && tab.title.length() > 0 ? tab.title : host != null ? host : getString(R.string.menu_new_tab));
            label.setTextSize(16.0f);
            label.setPadding(0, dp(12), 0, dp(12));
            if (tab == currentTab) {
                // The accent colour marks the current tab.
                label.setTextColor(getColor(R.color.accent));
            }
            label.setOnClickListener(new DismissActionClickListener(dialog, this, tab, 0));
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            ImageButton close = new ImageButton(this);
            close.setImageResource(R.drawable.ic_close);
            close.setContentDescription(getString(R.string.tabs_close));
            close.setOnClickListener(new DismissTabClickListener(dialog, this, tab, incognito));
            row.addView(close);
            list.addView(row);
        }
        TextView other = new TextView(this);
        other.setText(incognito ? R.string.tabs_normal : R.string.tabs_private);
        other.setTextColor(getColor(R.color.accent));
        other.setPadding(0, dp(12), 0, dp(12));
        // Reopens the switcher for the other store.
        other.setOnClickListener(new DismissIncognitoClickListener(dialog, this, !incognito));
        list.addView(other);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        dialog.element = new android.app.AlertDialog.Builder(this)
                .setTitle(incognito ? R.string.tabs_private : R.string.tabs_normal)
                .setView(scroll)
                .setPositiveButton(incognito ? R.string.menu_new_private : R.string.menu_new_tab, new CloseTabsClickListener(this, incognito, 0))
                .setNeutralButton(R.string.tabs_close_all, new CloseTabsClickListener(this, incognito, 1))
                .show();
    }

    public final WebView createWebView(Tab tab) {
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With multiple windows supported, window.open requests go to the chrome client instead of
        // loading in this view.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new BrowserWebViewClient(this, tab));
        webView.setWebChromeClient(new BrowserChromeClient(this, tab));
        webView.setDownloadListener(new BrowserDownloadListener(this, tab));
        // A private tab browses in its own profile, where the WebView has them.
        if (tab.incognito && WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            try {
                // One profile name per process, made once from the current time and shared by
                // every private tab; a new process makes a new name and so a new profile.
                if (BrowserUtils.privateProfileName == null) {
                    BrowserUtils.privateProfileName = "private-" + System.currentTimeMillis();
                }
                ProfileStore.getInstance().getOrCreateProfile(BrowserUtils.privateProfileName);
                WebViewCompat.setProfile(webView, BrowserUtils.privateProfileName);
            } catch (Throwable e) {
                // Without a profile the tab still works, in the default store.
            }
        }
        byte[] state = tab.savedState;
        if (state != null) {
            Parcel parcel = Parcel.obtain();
            try {
                // The saved bytes are a marshalled Parcel holding a Bundle; the read position goes
                // back to 0 before the Bundle is read.
                parcel.unmarshall(state, 0, state.length);
                parcel.setDataPosition(0);
                webView.restoreState(parcel.readBundle(getClassLoader()));
            } catch (Throwable e) {
                // A state that does not read back leaves the WebView fresh.
            } finally {
                // Recycled in finally, so the Parcel goes back to the pool even when restoring
                // fails.
                parcel.recycle();
            }
        }
        // The field is set only after the WebView is set up, and the same view is returned to the
        // caller.
        tab.webView = webView;
        return webView;
    }

    public final void hideKeyboard() {
        InputMethodManager manager = getSystemService(InputMethodManager.class);
        if (manager != null) {
            // Uses the address field's window token, which the toolbar set up in onCreate.
            manager.hideSoftInputFromWindow(address.getWindowToken(), 0);
        }
    }

    public final void hideCustomView() {
        if (customView == null) {
            return;
        }
        ((FrameLayout) getWindow().getDecorView()).removeView(customView);
        customView = null;
        // The system bars that full screen hid are shown again.
        if (getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        }
        if (customViewCallback != null) {
            // The page is told the view is gone, and the callback is then dropped so it runs only
            // once.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    public final void refreshToolbar() {
        if (!address.hasFocus()) {
            // The address bar's lost-focus handling runs again, but only while the bar has no
            // focus.
            new AddressFocusListener(this).onFocusChange(address, false);
        }
        updatePadlock();
    }

    public final void updatePadlock() {
        String url = currentTab != null ? currentTab.url : null;
        // A blank tab passes null for both arguments; any level without a case gives an empty grey
        // mark.
        SecurityLevel level = SiteSecurity.classify(url, url != null ? ProxyManager.lookupNameInfo(url) : null);
        int color;
        String mark;
        switch (level) {
            // OUR_VERIFIED and LOCAL share the padlock mark and the ok colour; WEB_SECURE uses the
            // same mark in grey.
            case OUR_VERIFIED:
            case LOCAL:
                mark = "\uD83D\uDD12";
                color = getColor(R.color.ok);
                break;
            case OUR_REFUSED:
                mark = "!";
                color = getColor(R.color.bad);
                break;
            case OUR_UNKNOWN:
                mark = "?";
                color = getColor(R.color.warn);
                break;
            case WEB_SECURE:
                mark = "\uD83D\uDD12";
                color = Color.GRAY;
                break;
            case WEB_INSECURE:
                mark = "!";
                color = getColor(R.color.warn);
                break;
            default:
                mark = "";
                color = Color.GRAY;
                break;
        }
        padlock.setText(mark);
        padlock.setTextColor(color);
    }

    public final void updateBridgeIndicator() {
        // Stopped, or any state not named below, hides the indicator instead of colouring it.
        BridgeState state = ProxyManager.state;
        int color;
        int label;
        if (state instanceof RunningState) {
            color = R.color.ok;
            label = R.string.bridge_state_on;
        } else if (state instanceof StartingState) {
            color = R.color.warn;
            label = R.string.bridge_state_starting;
        } else if (state instanceof FailedState) {
            color = R.color.bad;
            label = R.string.bridge_state_failed;
        } else {
            bridgeIndicator.setVisibility(View.GONE);
            return;
        }
        bridgeIndicator.setText("\u25CF");
        bridgeIndicator.setTextColor(getColor(color));
        // Screen readers announce the state label after the settings title, since the dot itself
        // carries no text.
        bridgeIndicator.setContentDescription(getString(R.string.settings_internet_state) + ": " + getString(label));
        bridgeIndicator.setVisibility(View.VISIBLE);
    }

    public final void openList(ListType kind) {
        // The enum's name goes in the "kind" extra for ListsActivity to read.
        startActivity(new Intent(this, ListsActivity.class).putExtra("kind", kind.name()));
    }

    /**
     * A zone page the core refuses is blanked and marked modified; a blanked page that is no
     * longer refused loads again.
     */
    public static void verifyPageBridge(BrowserActivity activity, Tab tab, WebView webView, String url) {
        // Only hosts the proxy covers are checked; any other page is left alone.
        if (!ProxyManager.coversHost(BrowserUtils.extractLowerHost(url))) {
            return;
        }
        boolean refused = SiteSecurity.classify(url, ProxyManager.lookupNameInfo(url)) == SecurityLevel.OUR_REFUSED;
        // The modified flag makes each change happen once: a refused page is blanked once, and a
        // blanked page reloads only once it is no longer refused.
        if (refused && !tab.modified) {
            webView.stopLoading();
            webView.evaluateJavascript("document.open();document.close();", null);
            tab.modified = true;
        } else if (!refused && tab.modified) {
            tab.loaded = true;
            webView.reload();
        }
        // The padlock follows only the visible tab.
        if (tab == activity.currentTab) {
            activity.updatePadlock();
        }
    }

    public static void clearPageReport() {
        // Puts the status back to null, as it was before the first poll.
        pageStatus = null;
    }
}
