package app.browser;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import app.browser2.BrowserUtils;

import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.R;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewFeature;

import java.util.Objects;

import kotlin.Result;

/** Starts a download the WebView hands over, with the cookies of the tab's store. */
public final class BrowserDownloadListener implements DownloadListener {
    public final BrowserActivity activity;
    /**
     * This is the tab whose WebView raised the download. Its incognito flag picks the cookie
     * store.
     */
    public final Tab tab;
    public BrowserDownloadListener(BrowserActivity activity, Tab tab) {
        this.activity = activity;
        this.tab = tab;
    }
    @Override public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The platform always passes a real URL / User-Agent here — fail fast if it doesn't.
        Objects.requireNonNull(url);
        Objects.requireNonNull(userAgent);
        final BrowserActivity activity = this.activity;
        final Tab tab = this.tab;
        String previousUrl = null;
        // The tab is still flagged: clear the flag, forget the download URL in history and step back.
        if (tab.loaded) {
            tab.loaded = false;
            // onPageFinished skips recording a page whose URL equals downloadUrl, so the download
            // URL never lands in history.
            activity.downloadUrl = url;
            activity.database().getWritableDatabase().delete("history", "url = ?", new String[]{url});
            WebView webview = tab.webView;
            if (webview != null) {
                String fromWebView = webview.getUrl();
                // tab.url becomes the page the WebView still shows, or null when the WebView is
                // already on the download URL.
                if (fromWebView != null && !fromWebView.equals(url)) {
                    previousUrl = fromWebView;
                }
            }
            tab.url = previousUrl;
            WebView webViewK = tab.webView;
            // Steps back only when there is history; otherwise the page stays as is.
            if (webViewK != null && webViewK.canGoBack()) {
                WebView webViewK2 = tab.webView;
                if (webViewK2 != null) {
                    webViewK2.goBack();
                }
            }
            activity.refreshToolbar();
            // In this branch no download is started.
            return;
        }
        activity.downloadUrl = url;
        WebView webViewK3 = tab.webView;
        String fromWebView2;
        if (webViewK3 == null || (fromWebView2 = webViewK3.getUrl()) == null || fromWebView2.equals(url)) {
            fromWebView2 = null;
        }
        tab.url = fromWebView2;
        // The toolbar is redrawn only when this tab is the one on screen.
        if (tab.equals(activity.currentTab)) {
            activity.refreshToolbar();
        }
        activity.database().getWritableDatabase().delete("history", "url = ?", new String[]{url});
        // base feeds the toast and the result handler. fileName below is derived the same way for
        // the job.
        final String base = URLUtil.guessFileName(url, contentDisposition, Downloader.parseMimeType(mimetype));
        activity.showToast(activity.getString(R.string.downloads_started, new Object[]{base}));
        // Send the cookies the WebView holds for this URL, from the store this tab browses in
        // (the private profile for an incognito tab), so a login-gated download authenticates.
        CookieManager manager;
        if (tab.incognito) {
            final String profileName = BrowserUtils.privateProfileName;
            // Without a private profile name there is no store to read cookies from, so the
            // download goes without cookies.
            if (profileName != null) {
                Object cookieManager;
                try {
                    // The installed WebView must support MULTI_PROFILE; otherwise this throws, and
                    // the catch below handles it.
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                        throw new UnsupportedOperationException("MULTI_PROFILE is not supported");
                    }
                    Profile profile = ProfileStore.getInstance().getProfile(profileName);
                    // An unknown profile name gives no profile, and so no cookie manager.
                    cookieManager = profile != null ? profile.getCookieManager() : null;
                } catch (Throwable e) {
                    cookieManager = new Result.Failure(e);
                }
                manager = (CookieManager) (cookieManager instanceof Result.Failure ? null : cookieManager);
            } else {
                manager = null;
            }
        }
        else {
            // Normal tabs read from the default, app-wide cookie store.
            manager = CookieManager.getInstance();
        }
        String cookie = manager != null ? manager.getCookie(url) : null;
        ResultHandler resultHandler = new ResultHandler(activity, base, 0);
        Context appContext = activity.getApplicationContext();
        String fileName = URLUtil.guessFileName(url, contentDisposition, Downloader.parseMimeType(mimetype));
        // incrementAndGet gives each download a distinct id, even across threads.
        long id = Downloader.nextId.incrementAndGet();
        DownloadEntry download = new DownloadEntry(id, fileName, url);
        // The item is registered before the refresh is posted and before the job runs, so the list
        // and the job share the same item.
        Downloader.jobs.put(id, download);
        Downloader.mainHandler.post(new BridgeStopTask(1));
        DownloadTask job = new DownloadTask(download, appContext, url, userAgent, mimetype, cookie, resultHandler);
        Downloader.executor.execute(job);
    }
}
