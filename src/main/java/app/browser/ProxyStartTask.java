/*
 * Background task that either starts the bridge and publishes its settings or stops it. Mode 0
 * sends a JSON start request and parses the JSON reply into a ProxyInfo. It stores that value in
 * ProxyManager.config and posts the running state through the main handler. A disabled reply or a
 * thrown error instead sets a stopped or failed state and posts a null config. Any other mode
 * stops the bridge and switches its direct mode off.
 */
package app.browser;

import android.content.Context;
import android.util.Log;

import com.velvoro.core.lopuxcore.Lopuxcore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Mode 0 starts the bridge and publishes its settings; any other mode stops it and switches direct mode off.
public final class ProxyStartTask implements Runnable {
   public final int mode;
   public final Context mCtx;

   public ProxyStartTask(Context ctx, int mode) {
      this.mode = mode;
      mCtx = ctx;
   }

   @Override
   public final void run() {
      try {
         switch (mode) {
         case 0: {
            // Holding result and failure apart guards only the start call and the reply parsing;
            // later errors, such as a non-string zone entry, reach the outer catch and are
            // rethrown.
            JSONObject result = null;
            Throwable failure = null;
            try {
               JSONObject request = new JSONObject().put("state_dir", ProxyManager.getFilesPath(mCtx))
                  .put("check_page", true)
                  .put("proxy_auth", true)
                  .put("listen", "random");
               result = new JSONObject(Lopuxcore.startIpvxDirect(request.toString()));
            } catch (Throwable e) {
               failure = e;
            }
            if (failure == null) {
               // A reply with enabled false, or with proxy_port missing or 0 (optInt gives 0 for a
               // missing key), counts as not started.
               if (!result.optBoolean("enabled") || result.optInt("proxy_port") == 0) {
                  ProxyManager.setState(StoppedState.INSTANCE);
                  ProxyManager.postConfig(ProxyManager.INSTANCE, null);
                  return;
               }
               String host = result.optString("listen", "127.0.0.1");
               int port = result.optInt("proxy_port");
               String user = result.optString("proxy_user");
               String pass = result.optString("proxy_pass");
               JSONArray zoneArray = result.optJSONArray("zones");
               List zones;
               if (zoneArray != null) {
                  ArrayList list = new ArrayList<>();
                  zones = list;
                  int count = zoneArray.length();
                  for (int i = 0; i < count; i++) {
                     list.add(zoneArray.getString(i));
                  }
               } else {
                  zones = ProxyManager.loadBypassList();
               }
               String checkUrl = result.optString("check_url");
               // optString returns an empty string for a missing key, so an absent or empty
               // check_url leads to the default check page.
               if (checkUrl.length() == 0) {
                  checkUrl = "https://check.bridge.example/";
               }
               ProxyInfo info = new ProxyInfo(host, port, user, pass, zones, checkUrl);
               ProxyManager.config = info;
               ActionTask task = new ActionTask(0, info);
               ProxyManager.mainHandler.post(new BridgeTask(task, info));
            } else {
               Log.w("WebBridge", "the bridge did not start (" + failure.getClass().getSimpleName() + ")");
               String message;
               // The failure reason is the exception message, or the exception's toString when the
               // message is null.
               ProxyManager.setState(new FailedState((message = failure.getMessage()) == null ? failure.toString() : message));
               ProxyManager.postConfig(ProxyManager.INSTANCE, null);
            }
            return;
         }
         default: {
            Lopuxcore.stopIpvxDirect();
            try {
               // An error while switching direct mode off is ignored, so the stop branch still
               // returns normally.
               Lopuxcore.setIpvxDirectOn(ProxyManager.getFilesPath(mCtx), false);
            } catch (Throwable e) {
            }
            return;
         }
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
