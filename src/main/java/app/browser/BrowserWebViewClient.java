package app.browser;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.browser2.BrowserUtils;

import com.velvoro.core.lopuxcore.Lopuxcore;
import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.R;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/** The tab's WebViewClient: history, page state, HTTP auth, SSL decisions and link handling. */
public final class BrowserWebViewClient extends WebViewClient {
    public final BrowserActivity activity;
    /**
     * This is the tab this client serves. The toolbar and progress are touched only while it is
     * the current tab.
     */
    public final Tab tab;

    public BrowserWebViewClient(BrowserActivity activity, Tab tab) {
        this.activity = activity;
        this.tab = tab;
    }

    // Times the proxy's credentials were offered since the last finished page.
    public int authAttempts;

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Keeps tab.url current for history updates that happen outside onPageStarted and
        // onPageFinished.
        this.tab.url = url;
        // Moved on: re-render the toolbar.
        if (Objects.equals(this.tab, this.activity.currentTab)) activity.refreshToolbar();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Reset on every finished page, so the next page's proxy auth again gets three tries.
        authAttempts = 0;
        // Record the finished page's real URL (the redirect-final one, not the requested one) — this is what the bar shows and history stores.
        tab.url = url;
        final String title = view.getTitle();
        // A null title is stored as an empty string.
        tab.title = title == null ? "" : title;
        // Remember where you've been — every finished http(s) page. Reloading the newest history
        // entry only refreshes its title and last-visited time. Incognito never records history.
        if (!tab.incognito && (url.startsWith("http://") || url.startsWith("https://")) && !url.equals(activity.downloadUrl)) {
            // A url equal to downloadUrl is the download URL set by the download listener, and it
            // is not recorded.
            SQLiteOpenHelper helper = activity.database();
            final String pageTitle = tab.title;
            SQLiteDatabase db = helper.getWritableDatabase();
            boolean refreshed;
            // Only the newest row is compared. Example: history A, B (B newest): loading B updates
            // B, while loading A adds a new A row.
            try (Cursor cursor = db.rawQuery("SELECT id, url FROM history ORDER BY visited DESC LIMIT 1", null)) {
                // On an empty table, moveToFirst is false and the page is inserted.
                refreshed = cursor.moveToFirst() && Objects.equals(cursor.getString(1), url);
                if (refreshed) {
                    ContentValues values = new ContentValues();
                    values.put("title", pageTitle);
                    values.put("visited", Long.valueOf(System.currentTimeMillis()));
                    db.update("history", values, "id = ?", new String[]{String.valueOf(cursor.getLong(0))});
                }
            }
            if (!refreshed) {
                ContentValues values = new ContentValues();
                values.put("url", url);
                values.put("title", pageTitle);
                values.put("visited", Long.valueOf(System.currentTimeMillis()));
                db.insert("history", null, values);
                // Keep only the newest 5000 entries.
                db.execSQL("DELETE FROM history WHERE id NOT IN (SELECT id FROM history ORDER BY visited DESC LIMIT 5000)");
            }
        }
        if (tab.equals(activity.currentTab)) {
            activity.progress.setVisibility(View.INVISIBLE);
            activity.reload.setImageResource(R.drawable.ic_reload);
            // Show where the page actually came to rest.
            activity.refreshToolbar();
        }
        // Persist the tab set (which tabs + which focused) so it survives a kill; incognito tabs are never saved.
        if (!tab.incognito) {
            BrowserUtils.saveTabs(activity, activity.tabs, activity.currentTab);
        }
        BrowserActivity.clearPageReport();
        // A non-default cache mode lasts only for the load that set it; it is reset after the page
        // finishes.
        if (view.getSettings().getCacheMode() != WebSettings.LOAD_DEFAULT) {
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        BrowserActivity.verifyPageBridge(activity, tab, view, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        tab.url = url;
        // A (re)load clears the tab's modified flag.
        if (tab.modified) {
            tab.modified = false;
        }
        if (tab.equals(activity.currentTab)) {
            activity.progress.setVisibility(View.VISIBLE);
            activity.reload.setImageResource(R.drawable.ic_close);
            activity.refreshToolbar();
        }
    }

    @Override
    public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        final ProxyInfo config = ProxyManager.config;
        // This matches only when the host equals the config host and the realm is exactly "Acme".
        // Other realms from that host go through the checks below.
        if (config != null && host.equals(config.host) && realm.equals("Acme")) {
            // Our own proxy's auth — answer from the config instead of prompting the user, a few times at most.
            if (authAttempts++ < 3) handler.proceed(config.user, config.pass);
            else handler.cancel();
            return;
        }
        // Not our proxy. If this phone's own address asks for a login, don't answer: no prompt,
        // nothing sent.
        if (BrowserUtils.isLoopbackHost(host)) {
            Log.w("AcmeBrowser", "refused a login asked by this phone's own address");
            handler.cancel();
            return;
        }
        // Pages sometimes ask for a login themselves (HTTP auth) — show the user a native dialog to answer it.
        final BrowserActivity activity = this.activity;
        final LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), 0);
        final EditText user = new EditText(activity);
        user.setHint(activity.getString(R.string.auth_user));
        user.setSingleLine(true);
        final EditText pass = new EditText(activity);
        pass.setHint(activity.getString(R.string.auth_password));
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(user);
        box.addView(pass);
        // Both Cancel and dismissal call handler.cancel. The positive button passes both fields to
        // DialogAcceptListener.
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.auth_title, host)).setView(box).setPositiveButton(R.string.auth_sign_in, new DialogAcceptListener(handler, user, pass, 0)).setNegativeButton(R.string.common_cancel, new MultiClickListener(0, handler)).setOnCancelListener(new AuthCancelListener(handler)).show();
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Default: refuse (handler.cancel) — an invalid cert means something between us and the site
        // is lying.
        final String host = Uri.parse(error.getUrl()).getHost();
        // A host routed through the active proxy: let the core decide on the certificate.
        if (ProxyManager.activeConfig() != null && ProxyManager.coversHost(host)) {
            // The core answers "" to accept; anything else is a refusal.
            Certificate x509Certificate = error.getCertificate().getX509Certificate();
            byte[] encoded;
            try {
                // With no X.509 certificate the core is not asked, and the non-empty marker string
                // counts as a refusal.
                encoded = x509Certificate != null ? x509Certificate.getEncoded() : null;
            } catch (CertificateEncodingException e) {
                // Rethrown unchecked, because onReceivedSslError cannot declare a checked
                // exception.
                throw sneakyThrow(e);
            }
            // The core receives the DER bytes as single-line Base64 (NO_WRAP) together with the
            // host.
            String derBase64 = encoded == null ? "no certificate" : Lopuxcore.ipvxBrowserAcceptsCertificate(Base64.encodeToString(encoded, Base64.NO_WRAP), host == null ? "" : host);
            Objects.requireNonNull(derBase64);
            if (derBase64.length() == 0) {
                handler.proceed();
                return;
            }
            Log.w("AcmeBrowser", "refused a certificate for a site of ours");
        }
        handler.cancel();
    }

    // Requests to this phone's own address are answered with an empty 403 instead of being sent.
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        final String host = request.getUrl().getHost();
        // Returning null lets the WebView send the request as usual.
        if (!BrowserUtils.isLoopbackHost(host)) return null;
        // Explicit no-cache in the synthetic reply, so the refusal isn't stored anywhere.
        Log.w("AcmeBrowser", "refused a request to this phone's own address (" + ((request.isForMainFrame() ? "page" : "sub-resource")) + ")");
        final Map headers = Collections.singletonMap("Cache-Control", "no-store");
        final byte[] bytes = new byte[0];
        final ByteArrayInputStream empty = new ByteArrayInputStream(bytes);
        // A 403 with an empty body.
        return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", headers, empty);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final BrowserActivity activity = this.activity;
        // A gesture on this page clears the tab's loaded flag.
        if (request.hasGesture()) tab.loaded = false;
        // Navigation to this phone's own address is refused; a top-frame tap gets a toast naming the
        // reason, because a silently-dead link looks broken. Automatic navigations stay quiet.
        final Uri url = request.getUrl();
        if (BrowserUtils.isLoopbackHost(url.getHost())) {
            Log.w("AcmeBrowser", "refused to navigate to this phone's own address (" + ((request.isForMainFrame() ? "page" : "frame")) + ")");
            if (request.isForMainFrame() && request.hasGesture()) {
                String msg = activity.getString(R.string.loopback_refused);
                activity.showToast(msg);
            }
            // Returning true cancels this load in the WebView.
            return true;
        }
        // Plain http top-level nav to a host routed through the proxy — load it over https instead.
        if (Objects.equals(url.getScheme(), "http") && ProxyManager.coversHost(url.getHost()) && request.isForMainFrame()) {
            // The https URL is loaded separately, and returning true drops the original http load.
            view.loadUrl(BrowserUtils.upgradeToHttps(url.toString(), ProxyManager.loadBypassList()));
            return true;
        }
        // Web traffic and local resources render in the WebView.
        if (Objects.equals(url.getScheme(), "http") || Objects.equals(url.getScheme(), "https") || Objects.equals(url.getScheme(), "about") || Objects.equals(url.getScheme(), "data") || Objects.equals(url.getScheme(), "blob")) {
            // Returning false lets the WebView load these itself.
            return false;
        }
        // Anything else — a custom scheme (tel:, mailto:, a deep link) — is handed to another app as a
        // browsable intent with its component and selector stripped, and the load is cancelled.
        try {
            // intent: URIs are parsed into their Intent, and other schemes become ACTION_VIEW on
            // the URI. A URI that fails to parse lands in the catch.
            Intent out = Objects.equals(url.getScheme(), "intent") ? Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, url);
            // Because the component and selector are cleared and BROWSABLE is added, only
            // activities that accept browsable intents can match.
            out.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).setSelector(null);
            activity.startActivity(out);
        } catch (Throwable th) {
            // No app can open this scheme: swallow it, don't crash.
        }
        // Returns true in every case, so the WebView never tries to load a non-web scheme.
        return true;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged.
        // The return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
