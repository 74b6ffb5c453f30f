/*
 * Each kind runs one action against the activity and returns Unit, except kind 0, which returns a
 * new SearchEnginePrefs for the activity. Kinds 1 and 5 only show dialogs, and the listeners
 * attached to those dialogs do the actual work.
 */
package app.browser;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import com.velvoro.mobile.PiecesActivity;
import com.velvoro.mobile.R;
import com.velvoro.mobile.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// The settings screen's actions, bound to the activity; kind selects which one runs.
public final class SettingsAction implements Function0 {
   public final int kind;
   public final SettingsActivity activity;

   public SettingsAction(SettingsActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      Unit unit = Unit.INSTANCE;
      SettingsActivity activity = this.activity;
      switch (kind) {
      case 0:
         return new SearchEnginePrefs(activity);
      case 1: {
         // Labels are collected in SearchEngine.entries order, so a row index equals an entry
         // index; the listener receives the same entries list to map the chosen row back to its
         // engine, and the current engine's index preselects its row.
         AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.settings_search_engine);
         List entries = SearchEngine.entries;
         ArrayList labels = new ArrayList<>(entries.size());
         for (Object entry : entries) {
            labels.add(((SearchEngine) entry).label);
         }
         builder.setSingleChoiceItems((CharSequence[]) labels.toArray(new String[0]),
               entries.indexOf(activity.settings().currentEngine()), new DialogClickListener(activity, entries, 1)).show();
         return unit;
      }
      case 2:
         SiteSecurity.showConsentDialog(activity, false, 6);
         return unit;
      case 3:
         activity.startActivity(new Intent(activity, PiecesActivity.class));
         return unit;
      case 4: {
         // With no active bridge config the default check page opens; openUrl opens it in a new
         // tab and then finishes this screen.
         ProxyInfo info = ProxyManager.activeConfig();
         activity.openUrl(info != null ? info.checkUrl : "https://check.bridge.example/", true);
         return unit;
      }
      case 5:
         (new AlertDialog.Builder(activity)).setMessage(R.string.settings_internet_off_confirm)
            .setPositiveButton(R.string.settings_internet_off, new MultiClickListener(2, activity))
            .setNegativeButton(R.string.common_cancel, null)
            .show();
         return unit;
      case 6:
         // A null where clause removes every row of the history table, and a toast then confirms
         // it.
         BrowserDatabase.Companion.databaseFor(activity).getWritableDatabase().delete("history", null, null);
         Toast.makeText(activity, R.string.settings_cleared, Toast.LENGTH_SHORT).show();
         return unit;
      default: {
         // Clears all cookies, flushes the change to storage, then wipes web storage data.
         CookieManager.getInstance().removeAllCookies(null);
         CookieManager.getInstance().flush();
         WebStorage.getInstance().deleteAllData();
         // A temporary WebView exists only to call clearCache(true), which drops the cache
         // including disk files; it is destroyed straight after.
         WebView webView = new WebView(activity);
         webView.clearCache(true);
         webView.destroy();
         Toast.makeText(activity, R.string.settings_cleared, Toast.LENGTH_SHORT).show();
         return unit;
      }
      }
   }
}
