/*
 * Two checks of the browser's first start: a launcher intent gives one blank current tab with a
 * null url, and a VIEW intent loads its address into the current tab's WebView while the address
 * bar shows only the host.
 */
package com.velvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.browser.Tab;

import org.junit.Test;

public class BrowserScreenTest extends AppTestBase {
    @Test
    public void launcherStartsWithOneBlankTab() throws Exception {
        BrowserActivity activity = startBrowser(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(1, activity.tabs.size());
        assertSame(activity.tabs.get(0), activity.currentTab);
        assertNull(activity.currentTab.url);
    }

    @Test
    public void viewIntentOpensItsUrl() throws Exception {
        BrowserActivity activity = startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"))).get();
        Tab tab = activity.currentTab;
        assertEquals("https://example.org/a", shadowOf(tab.webView).getLastLoadedUrl());
        assertEquals("example.org", activity.address.getText().toString());
    }
}
