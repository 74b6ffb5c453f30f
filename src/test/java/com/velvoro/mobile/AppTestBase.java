package com.velvoro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.browser.BrowserDatabase;
import app.browser.ProxyManager;
import app.browser.StoppedState;
import app.browser2.BrowserUtils;

import com.velvoro.core.lopuxcore.ShadowLopuxcore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each test starts from a fresh app: the statics the app keeps between screens are reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void resetApp() {
        ShadowLopuxcore.reset();
        ProxyManager.state = StoppedState.INSTANCE;
        ProxyManager.config = null;
        ProxyManager.ready = false;
        ProxyManager.queue.clear();
        ProxyManager.listeners.clear();
        BrowserDatabase.instance = null;
        BrowserUtils.privateProfileName = null;
    }

    /** Writes the core stand-in's state file, as a device would hold it. */
    public static void coreState(String json) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), ShadowLopuxcore.STATE_FILE);
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the bridge's worker finish, then runs what it posted to the main thread. */
    public static void settle() throws Exception {
        ProxyManager.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the bridge's worker busy (the bridge stays Starting) until the latch is counted down. */
    public static CountDownLatch holdWorker() {
        CountDownLatch latch = new CountDownLatch(1);
        ProxyManager.worker.execute(() -> { try { latch.await(); } catch (InterruptedException e) { } });
        return latch;
    }

    public static ActivityController<BrowserActivity> startBrowser(Intent intent) throws Exception {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        settle();
        return controller;
    }
}
