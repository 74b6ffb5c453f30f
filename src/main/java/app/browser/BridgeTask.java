/*
 * Runnable that carries one of three deferred jobs chosen by type. Type 1 builds a WebView proxy
 * override with the bridge address as proxy rule and each zone as a bypass rule. It passes a
 * type-0 task as the completion listener, so type 0 runs on the MainThreadExecutor only after the
 * override is set. Type 0 marks ProxyManager ready, runs the continuation and drains the shared
 * listener list. Any other type receives a ResultHandler with a download result and shows the done
 * or failed toast.
 */
package app.browser;

import android.util.Log;

import com.velvoro.mobile.R;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class BridgeTask implements Runnable {

    /**
     * Selects the branch in run: 0, 1, or any other value for the download toast.
     */
    public final int type;

    /**
     * Holds a ProxyInfo, possibly null, for types 0 and 1, and a ResultHandler otherwise.
     */
    public final Object target;

    /**
     * Holds a Function0 continuation for types 0 and 1, and the download result (a name or a
     * Result.Failure) otherwise.
     */
    public final Object payload;

    public BridgeTask(ResultHandler callback, Serializable serializable) {
        this.type = 2;
        this.target = callback;
        this.payload = serializable;
    }

    public BridgeTask(String address, ProxyInfo proxyInfo, Function0 action) {
        this.type = 0;
        this.target = proxyInfo;
        this.payload = action;
    }

    public BridgeTask(Function0 action, ProxyInfo proxyInfo) {
        this.type = 1;
        this.payload = action;
        this.target = proxyInfo;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ProxyInfo proxyInfo = (ProxyInfo) this.target;
                Function0 action = (Function0) this.payload;
                Log.i("ZoneBridge", "our zones go to " + (proxyInfo != null ? "the bridge" : "nowhere (loopback:9)") + " on " + Thread.currentThread().getName());
                // ready is set before the action and listeners run, so code they call sees the
                // override as applied.
                ProxyManager.ready = true;
                action.invoke();
                ArrayList listeners = ProxyManager.listeners;
                // Copying before clearing means a listener that registers a new one during invoke
                // adds it to the emptied list rather than the one being iterated, and each pending
                // listener runs once.
                Iterable pending = CollectionsKt.toList(listeners);
                listeners.clear();
                for (Function0 listener : (Iterable<Function0>) pending) {
                    listener.invoke();
                }
                return;
            case 1:
                // With the override feature off, no proxy is set and the continuation runs at
                // once.
                boolean overrideEnabled = ProxyManager.isProxyOverrideEnabled();
                Function0 then = (Function0) this.payload;
                if (!overrideEnabled) {
                    then.invoke();
                    return;
                }
                ProxyInfo config = (ProxyInfo) this.target;
                String address;
                if (config != null) {
                    address = config.host + ':' + config.port;
                } else {
                    // Without a bridge our zones are routed to the discard port
                    address = "127.0.0.1:9";
                }
                ProxyConfig.Builder proxyConfig = new ProxyConfig.Builder().addProxyRule(address);
                List zones;
                // Zones come from the config when it has them, otherwise from
                // ProxyManager.loadBypassList.
                if (config == null || (zones = config.zones) == null) {
                    zones = ProxyManager.loadBypassList();
                }
                for (String zone : (List<String>) zones) {
                    // Each zone gives two rules, so "rt" adds "rt" and "*.rt", covering the bare
                    // name and every subdomain.
                    proxyConfig.addBypassRule(zone);
                    proxyConfig.addBypassRule("*." + zone);
                }
                ProxyController controller = ProxyController.getInstance();
                MainThreadExecutor mainThreadExecutor = new MainThreadExecutor();
                // The listener gets the same config and continuation, so then runs only once the
                // override has taken effect.
                BridgeTask overrideListener = new BridgeTask(address, config, then);
                // Reverse bypass: only the listed zones go through the proxy. Both the override and
                // the reverse-bypass features are required; without the latter this throws.
                controller.setProxyOverride(proxyConfig.setReverseBypassEnabled(true).build(), mainThreadExecutor, overrideListener);
                return;
            default:
                Serializable result = (Serializable) this.payload;
                ResultHandler callback = (ResultHandler) this.target;
                // A success result is the saved name used in the done toast. On failure the toast
                // names callback.argument with the error message, or toString when the message is
                // null.
                if (!(result instanceof Result.Failure)) {
                    // A successful payload is cast to String.
                    String string = callback.activity.getString(R.string.downloads_done, (String) result);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    callback.activity.showToast(string);
                }
                Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (error != null) {
                    String message = error.getMessage();
                    if (message == null) {
                        message = error.toString();
                    }
                    String string2 = callback.activity.getString(R.string.downloads_failed, (String) callback.argument, message);
                    Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                    callback.activity.showToast(string2);
                    return;
                }
                return;
        }
    }
}
