/*
 * Handles clicks on the browser toolbar by branching on the action id fixed at construction. Each
 * branch reads the activity's current tab at click time rather than caching it. Branch 0 builds a
 * site-security dialog from the name-lookup JSON returned by ProxyManager, and picks its text by
 * the SiteSecurity classification. Branches 1 to 3 drive the tab's WebView to stop or reload, go
 * back and go forward; 4 shares the URL; 5 opens the tab switcher; any other id opens the overflow
 * menu. Link buttons in the dialog hold a shared reference that is filled only after the dialog is
 * shown, so they can dismiss it.
 */
package app.browser;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;

import com.velvoro.core.lopuxcore.Lopuxcore;
import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.R;

import java.net.URI;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.browser2.BrowserUtils;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/** Click handler for the browser's toolbar buttons; {@code actionId} selects the button. */
public final class BrowserActionListener implements View.OnClickListener {
    public final BrowserActivity activity;
    /**
     * Set per button when the listener is created; values 0 to 5 pick a fixed action and every
     * other value falls through to the overflow menu.
     */
    public final int actionId;

    public BrowserActionListener(BrowserActivity browserActivity, int actionId) {
        this.actionId = actionId;
        this.activity = browserActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0:
                // Site security (padlock) dialog for the current tab
                BrowserActivity browserActivity = this.activity;
                // Read at click time, so the dialog describes whichever tab is current when the
                // padlock is tapped; with no tab or no URL nothing happens.
                Tab tab = browserActivity.currentTab;
                if (tab != null) {
                    String url = tab.url;
                    if (url != null) {
                        // Picks between the two refusal messages below; the same flag also forces
                        // a recheck and no-cache reload in action 1.
                        boolean blanked = tab.modified;
                        // Passed, together with dialogRef, to every link button added below.
                        ResultHandler resultHandler = new ResultHandler(browserActivity, tab, 1);
                        // Every field of this JSON below is read with opt methods, so absent keys
                        // give an empty string, zero or false instead of throwing.
                        JSONObject lookupNameInfo = ProxyManager.lookupNameInfo(url);
                        LinearLayout linearLayout = new LinearLayout(browserActivity);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        // Padding is 24dp on the left and right and 8dp on top and bottom,
                        // converted to pixels with the screen density and truncated to int; at
                        // density 2.0, 24dp becomes 48px.
                        linearLayout.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, browserActivity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, browserActivity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, browserActivity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, browserActivity.getResources().getDisplayMetrics()));
                        // Holds the dialog once shown, so the link buttons can dismiss it
                        Ref.ObjectRef dialogRef = new Ref.ObjectRef();
                        String hostLabel = "";
                        if (url.length() != 0) {
                            URI uri = BrowserUtils.parseUriSafe(url);
                            String host = uri != null ? uri.getHost() : null;
                            String lowerCase = host != null ? host.toLowerCase(Locale.ROOT) : null;
                            hostLabel = lowerCase == null ? url : StringsKt.removePrefix(lowerCase, "www.");
                        }
                        BrowserUtils.addTextView(browserActivity, linearLayout, hostLabel, 13.0f, browserActivity.getColor(android.R.color.darker_gray), 96);
                        // Branches on the enum ordinal, so reordering the SiteSecurity constants
                        // changes which message appears. Ordinals 0 and 5 share the secure text,
                        // and 1 and 2 share the detailed record view.
                        switch (SiteSecurity.classify(url, lookupNameInfo).ordinal()) {
                            case 0:
                            case 5:
                                String string = browserActivity.getString(R.string.padlock_web_secure);
                                BrowserUtils.addTextView(browserActivity, linearLayout, string, 0.0f, null, 120);
                                break;
                            case 1:
                            case 2:
                                // A verified record shows one line in the ok colour. Otherwise the
                                // refusal wording depends on whether the tab was blanked, and a
                                // non-empty problem string is added under it.
                                if (lookupNameInfo.optBoolean("verified")) {
                                    String string2 = browserActivity.getString(R.string.padlock_verified);
                                    BrowserUtils.addTextView(browserActivity, linearLayout, string2, 0.0f, browserActivity.getColor(R.color.ok), 72);
                                } else {
                                    String string3 = browserActivity.getString(blanked ? R.string.padlock_refused : R.string.padlock_refused_shown);
                                    BrowserUtils.addTextView(browserActivity, linearLayout, string3, 0.0f, browserActivity.getColor(R.color.bad), 72);
                                    String optString = lookupNameInfo.optString("problem");
                                    // optString returns an empty string for a missing key, so an
                                    // empty value becomes null and its row is skipped; the same
                                    // pattern repeats for each optional field below.
                                    if (optString.length() <= 0) {
                                        optString = null;
                                    }
                                    if (optString != null) {
                                        BrowserUtils.addTextView(browserActivity, linearLayout, optString, 13.0f, null, 112);
                                    }
                                }
                                // Shown only when at least one provider answered; for example,
                                // agree 2 and providers 3 fill the format arguments in that order.
                                if (lookupNameInfo.optInt("providers") > 0) {
                                    String string4 = browserActivity.getString(R.string.padlock_agree, Integer.valueOf(lookupNameInfo.optInt("agree")), Integer.valueOf(lookupNameInfo.optInt("providers")));
                                    BrowserUtils.addTextView(browserActivity, linearLayout, string4, 13.0f, null, 112);
                                }
                                JSONArray optJSONArray = lookupNameInfo.optJSONArray("keys");
                                if (optJSONArray != null && optJSONArray.length() > 0) {
                                    String string5 = browserActivity.getString(R.string.padlock_key);
                                    BrowserUtils.addTextView(browserActivity, linearLayout, string5, 13.0f, null, 80);
                                    int length = optJSONArray.length();
                                    // Each key gets its own small row. A JSONException from
                                    // getString is rethrown unchecked rather than skipped, which
                                    // ends the dialog build.
                                    for (int i = 0; i < length; i++) {
                                        String string6;
                                        try {
                                            string6 = optJSONArray.getString(i);
                                        } catch (JSONException e) {
                                            throw rethrow(e);
                                        }
                                        BrowserUtils.addTextView(browserActivity, linearLayout, string6, 12.0f, null, 48);
                                    }
                                }
                                String optString2 = lookupNameInfo.optString("addr");
                                if (optString2.length() == 0 && (optString2 = lookupNameInfo.optString("addr_text")).length() == 0) {
                                    optString2 = lookupNameInfo.optString("addr_hex");
                                }
                                if (optString2.length() <= 0) {
                                    optString2 = null;
                                }
                                if (optString2 != null) {
                                    String string7 = browserActivity.getString(R.string.padlock_address);
                                    BrowserUtils.addTextView(browserActivity, linearLayout, string7, 13.0f, null, 80);
                                    BrowserUtils.addTextView(browserActivity, linearLayout, optString2, 12.0f, null, 48);
                                    // The owner row can only appear when some address was shown.
                                    String optString3 = lookupNameInfo.optString("addr_owner");
                                    if (optString3.length() <= 0) {
                                        optString3 = null;
                                    }
                                    if (optString3 != null) {
                                        String string8 = browserActivity.getString(R.string.padlock_address_via, optString3);
                                        BrowserUtils.addTextView(browserActivity, linearLayout, string8, 12.0f, null, 112);
                                    }
                                }
                                String optString4 = lookupNameInfo.optString("record_link");
                                if (optString4.length() <= 0) {
                                    optString4 = null;
                                }
                                if (optString4 != null) {
                                    String string9 = browserActivity.getString(R.string.padlock_explorer);
                                    // Buttons get dialogRef rather than the dialog, because the
                                    // dialog does not exist until show() runs at the end.
                                    BrowserUtils.addButton(browserActivity, dialogRef, resultHandler, linearLayout, string9, optString4);
                                }
                                String optString5 = lookupNameInfo.optString("registry_link");
                                if (optString5.length() <= 0) {
                                    optString5 = null;
                                }
                                if (optString5 != null) {
                                    String string10 = browserActivity.getString(R.string.padlock_registry);
                                    BrowserUtils.addButton(browserActivity, dialogRef, resultHandler, linearLayout, string10, optString5);
                                }
                                // The value must be an ISO-8601 UTC instant that Instant.parse
                                // accepts; it is then formatted at medium length in the device's
                                // locale and time zone.
                                String optString6 = lookupNameInfo.optString("checked_at");
                                if (optString6.length() <= 0) {
                                    optString6 = null;
                                }
                                if (optString6 != null) {
                                    // An unparsable timestamp is skipped
                                    Date date;
                                    try {
                                        date = Date.from(Instant.parse(optString6));
                                    } catch (Throwable th) {
                                        date = null;
                                    }
                                    if (date != null) {
                                        String string11 = browserActivity.getString(R.string.padlock_checked_at, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date));
                                        BrowserUtils.addTextView(browserActivity, linearLayout, string11, 12.0f, null, 112);
                                    }
                                }
                                String optString7 = lookupNameInfo.optString("authority");
                                if (optString7.length() <= 0) {
                                    optString7 = null;
                                }
                                if (optString7 != null) {
                                    String string12 = browserActivity.getString(R.string.padlock_authority, optString7);
                                    BrowserUtils.addTextView(browserActivity, linearLayout, string12, 11.0f, null, 112);
                                    break;
                                }
                                break;
                            // Ordinals 3, 4 and 6 each add a single status line with no record
                            // details.
                            case 3:
                                String string13 = browserActivity.getString(R.string.padlock_unknown);
                                BrowserUtils.addTextView(browserActivity, linearLayout, string13, 0.0f, null, 120);
                                break;
                            case 4:
                                String string14 = browserActivity.getString(R.string.padlock_local);
                                BrowserUtils.addTextView(browserActivity, linearLayout, string14, 0.0f, browserActivity.getColor(R.color.ok), 72);
                                break;
                            case 6:
                                String string15 = browserActivity.getString(R.string.padlock_web_insecure);
                                BrowserUtils.addTextView(browserActivity, linearLayout, string15, 0.0f, browserActivity.getColor(R.color.warn), 104);
                                break;
                        }
                        // Applies to every classification. When the lookup marks the name as
                        // inside the zone, a note and a check button are added, and a fixed
                        // default address is used if check_url is empty.
                        if (lookupNameInfo != null && lookupNameInfo.optBoolean("in_zone")) {
                            String string16 = browserActivity.getString(R.string.padlock_inside_note);
                            BrowserUtils.addTextView(browserActivity, linearLayout, string16, 12.0f, null, 112);
                            String string17 = browserActivity.getString(R.string.menu_check);
                            String optString8 = lookupNameInfo.optString("check_url");
                            if (optString8.length() == 0) {
                                optString8 = "https://check.example/";
                            }
                            BrowserUtils.addButton(browserActivity, dialogRef, resultHandler, linearLayout, string17, optString8);
                        }
                        AlertDialog.Builder title = new AlertDialog.Builder(browserActivity).setTitle(R.string.padlock_title);
                        ScrollView scrollView = new ScrollView(browserActivity);
                        scrollView.addView(linearLayout);
                        // show() both displays and returns the dialog; storing it here completes
                        // the reference the link buttons hold. The Done button has no listener, so
                        // it only closes the dialog.
                        dialogRef.element = title.setView(scrollView).setPositiveButton(R.string.common_done, null).show();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Stop while loading, otherwise reload
                BrowserActivity browserActivity2 = this.activity;
                Tab tab2 = browserActivity2.currentTab;
                if (tab2 != null) {
                    // Clearing loaded before any navigation marks the tab as not finished; back
                    // and forward do the same.
                    tab2.loaded = false;
                }
                if (tab2 != null) {
                    WebView webView = tab2.webView;
                    if (webView != null) {
                        // The visibility of the progress bar is the only loading signal used here,
                        // so it alone decides between stop and reload.
                        if (browserActivity2.progress.getVisibility() == View.VISIBLE) {
                            webView.stopLoading();
                            return;
                        }
                        Tab tab3 = browserActivity2.currentTab;
                        // For a modified tab, the direct route is rechecked first and any failure
                        // is ignored. The cache is then bypassed so the reload fetches fresh
                        // content, and the WebView keeps LOAD_NO_CACHE afterwards.
                        if (tab3 != null && tab3.modified) {
                            try {
                                Lopuxcore.ipvxDirectRecheck();
                            } catch (Throwable th) {
                            }
                            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        }
                        webView.reload();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                BrowserActivity browserActivity3 = this.activity;
                Tab tab4 = browserActivity3.currentTab;
                if (tab4 != null) {
                    tab4.loaded = false;
                }
                if (tab4 != null) {
                    WebView webView2 = tab4.webView;
                    // Does nothing when there is no history in that direction; forward below
                    // behaves the same way.
                    if (webView2 != null && webView2.canGoBack()) {
                        webView2.goBack();
                        return;
                    }
                    return;
                }
                return;
            case 3:
                BrowserActivity browserActivity4 = this.activity;
                Tab tab5 = browserActivity4.currentTab;
                if (tab5 != null) {
                    tab5.loaded = false;
                }
                if (tab5 != null) {
                    WebView webView3 = tab5.webView;
                    if (webView3 != null && webView3.canGoForward()) {
                        webView3.goForward();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                // Share the current page's URL
                BrowserActivity browserActivity5 = this.activity;
                Tab tab6 = browserActivity5.currentTab;
                String shareUrl;
                // Without a tab or URL nothing is shared. The subject is the tab title and may be
                // null, and the chooser is given no title.
                if (tab6 != null && (shareUrl = tab6.url) != null) {
                    Intent putExtra = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", shareUrl);
                    Tab currentTab = browserActivity5.currentTab;
                    String str3 = currentTab != null ? currentTab.title : null;
                    browserActivity5.startActivity(Intent.createChooser(putExtra.putExtra("android.intent.extra.SUBJECT", str3), null));
                    return;
                }
                return;
            case 5:
                BrowserActivity browserActivity6 = this.activity;
                Tab tab7 = browserActivity6.currentTab;
                // The switcher opens in private mode exactly when the current tab is incognito;
                // with no tab it opens the normal view.
                browserActivity6.showTabSwitcher(tab7 != null && tab7.incognito);
                return;
            default:
                // Overflow menu
                BrowserActivity browserActivity7 = this.activity;
                PopupMenu popupMenu = new PopupMenu(browserActivity7, view);
                Tab tab8 = browserActivity7.currentTab;
                String str4 = tab8 != null ? tab8.url : null;
                // Item ids 1 to 9 are what BrowserMenuItemClickListener receives, while the order
                // argument sets the display order.
                popupMenu.getMenu().add(0, 1, 0, R.string.menu_new_tab);
                popupMenu.getMenu().add(0, 2, 1, R.string.menu_new_private);
                if (str4 != null) {
                    Tab tab9 = browserActivity7.currentTab;
                    if (tab9 == null || !tab9.incognito) {
                        // The bookmark toggle appears only for a tab with a URL that is not
                        // incognito. Its label comes from a database query made when the menu is
                        // built.
                        popupMenu.getMenu().add(0, 3, 2, browserActivity7.database().isBookmarked(str4) ? R.string.menu_unbookmark : R.string.menu_bookmark);
                    }
                }
                popupMenu.getMenu().add(0, 4, 3, R.string.menu_bookmarks);
                popupMenu.getMenu().add(0, 5, 4, R.string.menu_history);
                popupMenu.getMenu().add(0, 6, 5, R.string.menu_downloads);
                popupMenu.getMenu().add(0, 7, 6, R.string.menu_check);
                popupMenu.getMenu().add(0, 8, 7, R.string.menu_bridge);
                popupMenu.getMenu().add(0, 9, 8, R.string.menu_settings);
                // The menu handler uses the URL captured here, possibly null, even if the tab
                // changes before an item is tapped.
                popupMenu.setOnMenuItemClickListener(new BrowserMenuItemClickListener(browserActivity7, str4));
                popupMenu.show();
                return;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the exception passed in is thrown unchanged.
        // The declared return type lets callers write "throw rethrow(e)", so Java treats the call
        // site as always terminating.
        throw (T) thrown;
    }
}
