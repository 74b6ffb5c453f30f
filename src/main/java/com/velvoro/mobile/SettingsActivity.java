/*
 * Builds the settings screen as one column of sections: search engine, default-browser switch,
 * passwords note, the internet bridge, privacy actions, and the app and native core versions.
 * buildSettingsList clears the column and adds everything again. It reads the engine from lazily
 * created prefs and the bridge state from ProxyManager.state at that moment. onCreate adds
 * stateListener to ProxyManager.queue and feeds it the current state at once, and onDestroy
 * removes it. Row taps run SettingsAction instances distinguished by their second argument.
 */
package com.velvoro.mobile;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.Switch;

import com.velvoro.core.lopuxcore.Lopuxcore;

import app.browser.BridgeState;
import app.browser.DefaultBrowserListener;
import app.browser.FailedState;
import app.browser.ProxyManager;
import app.browser.ResultListener;
import app.browser.RunningState;
import app.browser.SearchEnginePrefs;
import app.browser.SettingsAction;
import app.browser.SettingsBaseActivity;
import app.browser.StartingState;
import app.browser.StoppedState;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;

import kotlin.jvm.internal.Intrinsics;

/**
 * Settings: search, default browser, passwords, the internet bridge, privacy
 * and about.
 */
public final class SettingsActivity extends SettingsBaseActivity {
    public static final int DEFAULT_KIND;
    /**
     * The prefs object is made on the first call to settings(), through SettingsAction with code
     * 0.
     */
    public final Lazy settingsHolder;
    public final ResultListener stateListener;

    public SettingsActivity() {
        final SettingsAction action = new SettingsAction(this, 0);
        this.settingsHolder = LazyKt.lazy(action);
        this.stateListener = new ResultListener(2, this);
    }

    public final SearchEnginePrefs settings() {
        return (SearchEnginePrefs) this.settingsHolder.getValue();
    }

    /**
     * Rebuilds the settings list.
     */
    public final void buildSettingsList() {
        getColumn().removeAllViews();

        // Search.
        String searchTitle = getString(R.string.settings_search);
        addHeader(searchTitle);
        String searchEngineTitle = getString(R.string.settings_search_engine);
        // The row's value is the label of the engine in use when the list is built.
        SettingsBaseActivity.addRow(this, searchEngineTitle, settings().currentEngine().label, (Integer) null, new SettingsAction(this, 1), 4);

        // Default browser.
        final Switch defaultBrowserSwitch = new Switch(this);
        defaultBrowserSwitch.setText(getString(R.string.settings_default_browser));
        defaultBrowserSwitch.setTextSize(16.0F);
        // The switch starts from the stored default_browser flag, false when absent. Toggling goes
        // to DefaultBrowserListener.
        defaultBrowserSwitch.setChecked(settings().prefs.getBoolean("default_browser", false));
        defaultBrowserSwitch.setPadding(dp(16), dp(12), dp(16), dp(12));
        defaultBrowserSwitch.setOnCheckedChangeListener(new DefaultBrowserListener(this));
        getColumn().addView(defaultBrowserSwitch);
        final String defaultBrowserNote = getString(R.string.settings_default_browser_note);
        addNote(defaultBrowserNote);

        // Passwords.
        final String passwordsTitle = getString(R.string.settings_passwords);
        addHeader(passwordsTitle);
        final String passwordsNote = getString(R.string.settings_passwords_note);
        addNote(passwordsNote);

        // Internet.
        final String internetTitle = getString(R.string.settings_internet);
        addHeader(internetTitle);
        // The state is read once per rebuild, so the status row and the action rows below come
        // from the same snapshot.
        final BridgeState bridgeState = ProxyManager.state;
        final String options = getString(R.string.settings_internet_state);
        final int bridgeText;
        // Each of the four states maps to a label, and any other BridgeState throws.
        if (Intrinsics.areEqual(bridgeState, StoppedState.INSTANCE)) {
            bridgeText = R.string.bridge_state_off;
        } else if (Intrinsics.areEqual(bridgeState, StartingState.INSTANCE)) {
            bridgeText = R.string.bridge_state_starting;
        } else if (bridgeState instanceof RunningState) {
            bridgeText = R.string.bridge_state_on;
        } else {
            if (!(bridgeState instanceof FailedState)) {
                throw new NoWhenBranchMatchedException();
            }
            bridgeText = R.string.bridge_state_failed;
        }
        SettingsBaseActivity.addRow(this, options, getString(bridgeText), (Integer) null, null, 12);
        // This check is by type, while the label above compared with the singleton; both select
        // the stopped state.
        if (bridgeState instanceof StoppedState) {
            // Off: one row turns the bridge on.
            final String bridgeOnTitle = getString(R.string.settings_internet_on);
            SettingsBaseActivity.addRow(this, bridgeOnTitle, (String) null, Integer.valueOf(getColor(R.color.accent)), new SettingsAction(this, 2), 2);
        } else {
            // Starting, on or failed: bridge, check and off rows.
            final String bridgeTitle = getString(R.string.menu_bridge);
            SettingsBaseActivity.addRow(this, bridgeTitle, (String) null, (Integer) null, new SettingsAction(this, 3), 6);
            final String menuCheck = getString(R.string.menu_check);
            SettingsBaseActivity.addRow(this, menuCheck, (String) null, (Integer) null, new SettingsAction(this, 4), 6);
            final String off = getString(R.string.settings_internet_off);
            // Off is tinted with the bad color, like the privacy actions below, while turning on
            // uses the accent color.
            SettingsBaseActivity.addRow(this, off, (String) null, Integer.valueOf(getColor(R.color.bad)), new SettingsAction(this, 5), 2);
        }
        final String internetNote = getString(R.string.settings_internet_note);
        addNote(internetNote);

        // Privacy.
        final String privacyTitle = getString(R.string.settings_privacy);
        addHeader(privacyTitle);
        final String clearHistory = getString(R.string.history_clear);
        SettingsBaseActivity.addRow(this, clearHistory, (String) null, Integer.valueOf(getColor(R.color.bad)), new SettingsAction(this, 6), 2);
        final String clearData = getString(R.string.settings_clear_data);
        SettingsBaseActivity.addRow(this, clearData, (String) null, Integer.valueOf(getColor(R.color.bad)), new SettingsAction(this, 7), 2);

        // About.
        final String aboutTitle = getString(R.string.settings_about);
        addHeader(aboutTitle);
        // Flags 0 asks only for basic package info. The checked not-found exception is rethrown
        // unchecked through sneakyThrow.
        final int i = 0;
        final PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), i);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        final String version = getString(R.string.settings_version);
        // The value reads as the version name followed by the long version code in parentheses.
        SettingsBaseActivity.addRow(this, version, packageInfo.versionName + " (" + packageInfo.getLongVersionCode() + ")", (Integer) null, null, 12);
        final String coreTitle = getString(R.string.settings_core);
        Object result;
        // Any Throwable from the core is caught, including an error raised while its class
        // initializes, and the row then shows "?" instead of failing the rebuild.
        try {
            final String call = Lopuxcore.version();
            result = call;
        } catch (Throwable t) {
            result = new Result.Failure(t);
        }
        String coreValue;
        final boolean failed = result instanceof Result.Failure;
        if (failed) {
            coreValue = "?";
        } else {
            coreValue = (String) result;
        }
        SettingsBaseActivity.addRow(this, coreTitle, coreValue, (Integer) null, null, 12);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(getString(R.string.menu_settings));

        // Follow bridge state changes while this screen is open.
        // The listener is registered before the current state is applied, so the screen starts
        // from the present state and then follows every later change.
        ProxyManager.queue.add(this.stateListener);
        ResultListener listener = this.stateListener;
        final BridgeState state = ProxyManager.state;
        listener.invoke(state);
    }

    @Override
    public final void onDestroy() {
        // Takes the listener added in onCreate back out of the queue.
        ProxyManager.queue.remove(this.stateListener);
        super.onDestroy();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast to T unchecked, so the original exception is thrown
        // unchanged. The RuntimeException return type only lets callers write throw, and the
        // method never returns.
        throw (T) thrown;
    }

    static {
        DEFAULT_KIND = 0;
    }
}
