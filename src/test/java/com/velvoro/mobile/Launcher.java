/*
 * start() resolves the launch intent through the package manager, so whichever activity the
 * manifest names is the one built. It then casts that activity to the browser and prints the
 * activity class, the toolbar's visible texts and one line per tab. texts() walks the toolbar's
 * view tree depth-first to collect each label in order.
 */
package com.velvoro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.browser.Tab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the host would: the manifest's launcher activity (with a VIEW intent when
 * -Durl=... is given), runs the main looper, and prints what the screen holds.
 * Run: mvn -q test -Dtest=Launcher [-Durl=https://example.org/]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        String url = System.getProperty("url");
        // An empty url property is treated as if none were given.
        Intent intent = url == null || url.isEmpty() ? launch
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setComponent(launch.getComponent());
        // The activity class is loaded by name from the launch component and checked to be an
        // Activity before it is built.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The cast fails with a ClassCastException if the launcher activity is not the browser.
        BrowserActivity browser = (BrowserActivity) activity;
        StringBuilder toolbar = new StringBuilder();
        texts((View) browser.toolbar.getValue(), toolbar);
        System.out.println("Started " + type.getName());
        System.out.println("Toolbar:" + toolbar);
        System.out.println("Tabs: " + browser.tabs.size());
        for (Tab tab : browser.tabs) {
            // A tab without a WebView is reported as a blank tab showing bookmarks; a star marks
            // the current tab.
            String loaded = tab.webView == null ? "(blank tab: bookmarks)" : shadowOf(tab.webView).getLastLoadedUrl();
            System.out.println((tab == browser.currentTab ? " * " : "   ") + "tab " + tab.id + (tab.incognito ? " private" : "")
                    + ": WebView told to load " + loaded);
        }
    }

    /**
     * Appends each TextView's text, or its hint when the text is empty, in brackets. A view that
     * has neither adds nothing, and a group's children are visited in order.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(" [").append(shown).append(']');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                texts(group.getChildAt(index), out);
            }
        }
    }
}
