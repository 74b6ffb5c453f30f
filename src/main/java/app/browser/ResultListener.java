package app.browser;

import android.webkit.WebView;

import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.SettingsActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;

import app.browser2.BrowserUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// One-argument function selected by kind:
//   0 reads the string at the given index of a JSONArray
//   1 reacts to a bridge state change in the browser
//   2 refreshes the settings screen on a bridge state change
//   otherwise renders an element of a collection for its toString
public final class ResultListener implements Function1 {
   public final int kind;
   public final Object target;

   public ResultListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * Checked exceptions such as JSONException leave this method unwrapped, through sneakyThrow.
    */
   @Override
   public final Object invoke(Object result) {
      try {
         Unit unit = Unit.INSTANCE;
         switch (kind) {
         case 0: {
            // The argument must be an Integer. An index outside the array makes getString throw.
            int index = (Integer) result;
            return ((JSONArray) target).getString(index);
         }
         case 1: {
            BrowserActivity activity = (BrowserActivity) target;
            if (result instanceof RunningState) {
               String pending = activity.pendingUrl;
               Tab current = null;
               if (pending != null) {
                  // The URL is cleared before loading, so a later state change does not load it a
                  // second time.
                  activity.pendingUrl = null;
               }
               ArrayList covered = new ArrayList<>();
               for (Object item : activity.tabs) {
                  Tab tab = (Tab) item;
                  // Tabs without a WebView are skipped. A URL with no parsable host is passed to
                  // coversHost as null.
                  if (tab.webView != null) {
                     String url = tab.url;
                     URI uri;
                     String host;
                     String lowerHost;
                     if (url != null && (uri = BrowserUtils.parseUriSafe(url)) != null && (host = uri.getHost()) != null) {
                        lowerHost = host.toLowerCase(Locale.ROOT);
                     } else {
                        lowerHost = null;
                     }
                     if (ProxyManager.coversHost(lowerHost)) {
                        covered.add(item);
                     }
                  }
               }
               // Tabs on hosts the bridge serves must reload; the visible one reloads now.
               Iterator iterator = covered.iterator();
               while (iterator.hasNext()) {
                  ((Tab) iterator.next()).stale = true;
               }
               Tab selected = activity.currentTab;
               if (selected != null) {
                  // Only the selected tab reloads now. Other covered tabs keep `stale` set until
                  // they are handled elsewhere.
                  if (selected.stale) {
                     current = selected;
                  }
                  if (current != null) {
                     current.stale = false;
                     current.loaded = true;
                     WebView webView = current.webView;
                     if (webView != null) {
                        webView.reload();
                     }
                  }
               }
               // Loaded after the reloads, so the waiting page is not reloaded (and marked `loaded`) at once.
               if (pending != null) {
                  activity.loadUrl(pending);
               }
            }
            // The indicator is refreshed for every state, not only RunningState, but only when it
            // exists.
            if (activity.bridgeIndicator != null) {
               activity.updateBridgeIndicator();
            }
            return unit;
         }
         case 2:
            ((SettingsActivity) target).buildSettingsList();
            return unit;
         default:
            // The identity check keeps a collection that contains itself from recursing into its
            // own toString.
            return result == target ? "(this Collection)" : String.valueOf(result);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable, checked ones included, without wrapping it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
