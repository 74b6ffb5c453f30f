/*
 * Self-rescheduling Runnable that every 3 seconds checks the current tab's name status and
 * re-verifies the page when it changes. For hosts ProxyManager covers, it builds a status string
 * from ProxyManager.lookupNameInfo and compares it with pageStatus on the activity. pageStatus is
 * cleared when there is no tab, URL or WebView, while the progress view is visible, or when the
 * host is not covered.
 */
package app.browser;

import android.view.View;
import android.webkit.WebView;

import app.browser2.BrowserUtils;
import com.velvoro.mobile.BrowserActivity;

import java.net.URI;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class StatusPoller implements Runnable {

    public final BrowserActivity activity;

    public StatusPoller(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void run() {
        BrowserActivity browserActivity = this.activity;
        Tab tab = browserActivity.currentTab;
        String status = null;
        String url = tab != null ? tab.url : null;
        // Clearing pageStatus here makes the next covered page start from a fresh baseline.
        if (tab == null || url == null || tab.webView == null) {
            browserActivity.pageStatus = null;
        } else {
            View progress = browserActivity.progress;
            if (progress == null) {
                // progress is a late-initialized property, so reading it before it is set throws.
                Intrinsics.throwUninitializedPropertyAccessException("progress");
                throw null;
            }
            // While the progress view is visible nothing is compared, and the cleared status makes
            // the first poll after it hides only set a baseline.
            if (progress.getVisibility() == View.VISIBLE) {
                browserActivity.pageStatus = null;
            } else {
                URI uri = BrowserUtils.parseUriSafe(url);
                String host = null;
                if (uri != null) {
                    String uriHost = uri.getHost();
                    if (uriHost != null) {
                        host = uriHost.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(host, "toLowerCase(...)");
                    }
                }
                // Only hosts for which coversHost returns true are tracked. The host is null when
                // the URL does not parse or has no host.
                if (ProxyManager.coversHost(host)) {
                    JSONObject info = ProxyManager.lookupNameInfo(url);
                    if (info != null) {
                        // optString returns an empty string for missing keys, so known and
                        // verified with no time or problem give "true|true||".
                        status = info.optBoolean("known") + "|" + info.optBoolean("verified") + "|" + info.optString("checked_at") + "|" + info.optString("problem");
                    }
                    // A null info gives a null status, which counts as a change when pageStatus
                    // was set.
                    if (!Intrinsics.areEqual(status, browserActivity.pageStatus)) {
                        boolean wasUnset = browserActivity.pageStatus == null;
                        browserActivity.pageStatus = status;
                        // The first status only records the baseline; later changes refresh the page
                        if (!wasUnset) {
                            browserActivity.updatePadlock();
                            WebView webView = tab.webView;
                            Intrinsics.checkNotNull(webView);
                            BrowserActivity.verifyPageBridge(browserActivity, tab, webView, url);
                        }
                    }
                } else {
                    browserActivity.pageStatus = null;
                }
            }
        }
        // Reposted on every path, including when nothing is tracked, so polling continues until
        // the callback is removed from the handler.
        browserActivity.mainHandler.postDelayed(this, 3000L);
    }
}
