/*
 * Collection of helpers. classify maps a URL and the core's name info to a SecurityLevel, checking
 * zone info first, then whether ProxyManager covers the host, then the scheme. showConsentDialog
 * builds the consent text from the core in the current language and shows a dialog that cannot be
 * dismissed without a choice. databaseFor lazily creates the single BrowserDatabase.
 */
package app.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import app.browser2.BrowserUtils;
import com.velvoro.core.lopuxcore.Lopuxcore;
import com.velvoro.mobile.R;

import java.net.URI;
import java.util.Locale;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteSecurity {
    public static SecurityLevel classify(String url, JSONObject info) {
        SecurityLevel securityLevel = SecurityLevel.NONE;
        // Null, empty and about: URLs all get NONE.
        if (url == null || url.length() == 0 || url.startsWith("about:")) {
            return securityLevel;
        }
        SecurityLevel unknownLevel = SecurityLevel.OUR_UNKNOWN;
        if (info != null && info.optBoolean("in_zone")) {
            // In-zone flags are tested in order: local wins over verified and verified over known;
            // known but unverified is OUR_REFUSED, and no flag set is OUR_UNKNOWN.
            return info.optBoolean("local") ? SecurityLevel.LOCAL : info.optBoolean("verified") ? SecurityLevel.OUR_VERIFIED : info.optBoolean("known") ? SecurityLevel.OUR_REFUSED : unknownLevel;
        }
        URI uri = BrowserUtils.parseUriSafe(url);
        String host = null;
        if (uri != null) {
            String uriHost = uri.getHost();
            if (uriHost != null) {
                host = uriHost.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(host, "toLowerCase(...)");
            }
        }
        return ProxyManager.coversHost(host) ? unknownLevel : url.startsWith("https://") ? SecurityLevel.WEB_SECURE : SecurityLevel.WEB_INSECURE;
    }

    public static void showConsentDialog(Activity activity, boolean consentNeeded, int flags) {
        // Bit 2 of flags suppresses the consent_needed line: flags 2 with consentNeeded true shows
        // no such line.
        boolean includeConsentRequest = (flags & 2) != 0 ? false : consentNeeded;
        // Both buttons get this callback, which discards the reported value.
        NoOpBooleanCallback onResult = new NoOpBooleanCallback();
        Intrinsics.checkNotNullParameter(activity, "a");
        SearchEnginePrefs prefs = new SearchEnginePrefs(activity);
        StringBuilder sb = new StringBuilder();
        if (includeConsentRequest) {
            sb.append(activity.getString(R.string.consent_needed));
            sb.append("\n\n");
        }
        String currentLanguage = SupportedLanguages.currentLanguage(activity);
        Object consentText;
        try {
            JSONArray consentLines = new JSONArray(Lopuxcore.ipvxDirectConsent(currentLanguage));
            // Joins the entries for indices 0 to length minus one with newlines; the limit of -1
            // means nothing is truncated.
            consentText = CollectionsKt.joinToString(BrowserUtils.exclusiveRange(0, consentLines.length()), "\n", "", "", -1, "...", new ResultListener(0, consentLines));
        } catch (Throwable th) {
            consentText = new Result.Failure(th);
        }
        if (consentText instanceof Result.Failure) {
            // If the core call or JSON parsing fails, the consent text is empty but the dialog
            // still shows the web note.
            consentText = "";
        }
        String message = sb.append((String) consentText).append("\n\n").append(activity.getString(R.string.consent_web_note)).toString();
        // Not cancelable, so the user must choose agree or not now; the negative button is a
        // type-0 DialogClickListener.
        AlertDialog create = new AlertDialog.Builder(activity).setTitle(R.string.consent_title).setMessage(message).setCancelable(false).setPositiveButton(R.string.consent_agree, new DialogAcceptListener(prefs, activity, onResult, 1)).setNegativeButton(R.string.consent_not_now, new DialogClickListener(prefs, onResult, 0)).create();
        create.show();
    }

    /**
     * Double-checked lazy creation: a fast read without the lock, then a recheck inside
     * synchronized(this), so two threads arriving together create only one instance.
     */
    public final BrowserDatabase databaseFor(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        BrowserDatabase database = BrowserDatabase.instance;
        if (database == null) {
            BrowserDatabase created;
            synchronized (this) {
                created = BrowserDatabase.instance;
                if (created == null) {
                    Context applicationContext = ctx.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // The application context is used so the database does not keep the activity
                    // alive.
                    created = new BrowserDatabase(applicationContext, "browser.db", null, 1);
                    BrowserDatabase.instance = created;
                }
            }
            return created;
        }
        return database;
    }
}
