package app.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velvoro.core.lopuxcore.Lopuxcore;

import androidx.webkit.WebViewFeature;
import app.browser2.BrowserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;

import org.json.JSONObject;

public final class ProxyManager {
    public static final ProxyManager INSTANCE = new ProxyManager();
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static {
        try {
            Lopuxcore.setQuietLog(true);
        } catch (Throwable ignored) {
            // Failing to silence the bridge log is not fatal.
        }
    }

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ArrayList queue = new ArrayList();

    public static volatile BridgeState state = StoppedState.INSTANCE;
    public static volatile ProxyInfo config;
    public static volatile boolean ready;
    public static final Lazy bypassList = LazyKt.lazy(new ZonesLoader(0));
    public static final ArrayList listeners = new ArrayList();

    /**
     * Returns null unless the bridge is in RunningState, since only a running bridge carries a
     * configuration.
     */
    public static final ProxyInfo activeConfig() {
        BridgeState bridgeState = state;
        RunningState runningState;
        if (bridgeState instanceof RunningState) {
            runningState = (RunningState) bridgeState;
        } else {
            runningState = null;
        }
        if (runningState == null) {
            return null;
        }
        return runningState.info;
    }

    public static final List loadBypassList() {
        return (List) bypassList.getValue();
    }

    public static final boolean coversHost(String host) {
        ProxyInfo info = activeConfig();
        List<String> zones = null;
        if (info != null) {
            zones = info.zones;
        }
        // Zones from the running configuration take precedence. When stopped, or when those zones
        // are null, the lazily loaded bypass list is used.
        List<String> resolved = zones;
        if (resolved == null) {
            resolved = loadBypassList();
        }
        return BrowserUtils.hostMatchesZones(host, resolved);
    }

    public static final JSONObject lookupNameInfo(String name) {
        Object result;
        try {
            result = new JSONObject(Lopuxcore.ipvxNameInfo(name));
        } catch (Throwable t) {
            result = new Result.Failure(t);
        }
        // Any failure in the bridge call or in JSON parsing yields null rather than throwing.
        JSONObject obj = (JSONObject) (result instanceof Result.Failure ? null : result);
        return obj == null ? null : obj;
    }

    // Delivers the proxy configuration on the main thread.
    public static final void postConfig(ProxyManager manager, ProxyInfo info) {
        mainHandler.post(new BridgeTask(new ZonesLoader(1), info));
    }

    public static final void setState(BridgeState newState) {
        // State is written before the event is posted, so other threads can see the new state
        // before the main-thread event runs.
        state = newState;
        mainHandler.post(new EventTask(0, newState));
    }

    public static final String getFilesPath(Context ctx) {
        String path = ctx.getFilesDir().getAbsolutePath();
        return path;
    }

    public final void initialize(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        // Returns early while starting or running, so a repeated call does not queue a second
        // start task.
        if ((state instanceof RunningState) || (state instanceof StartingState)) {
            return;
        }
        // If direct mode cannot be turned on, the bridge is marked stopped and a null
        // configuration is posted to the main thread.
        if (!Lopuxcore.ipvxDirectOn(getFilesPath(appCtx))) {
            setState(StoppedState.INSTANCE);
            postConfig(this, null);
        } else {
            setState(StartingState.INSTANCE);
            // Startup runs on the single worker thread, so queued tasks execute one at a time in
            // submission order.
            worker.execute(new ProxyStartTask(appCtx, 0));
        }
    }

    public static final boolean isProxyOverrideEnabled() {
        return WebViewFeature.isFeatureSupported("PROXY_OVERRIDE")
                && WebViewFeature.isFeatureSupported("PROXY_OVERRIDE_REVERSE_BYPASS");
    }
}
