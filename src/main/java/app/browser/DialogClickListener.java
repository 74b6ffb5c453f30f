/*
 * Dialog button handler whose owner and argument change meaning with type. Type 0 takes
 * SearchEnginePrefs and a Boolean callback, marks consent as asked and reports false. Any other
 * type takes SettingsActivity and the engine list, stores the chosen engine's key, dismisses the
 * dialog and rebuilds the settings list.
 */
package app.browser;

import android.content.DialogInterface;

import com.velvoro.mobile.SettingsActivity;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int type;

    public final Object owner;

    public final Object argument;

    public DialogClickListener(Object owner, Object argument, int type) {
        this.type = type;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object argument = this.argument;
        Object owner = this.owner;
        switch (this.type) {
            case 0:
                ((SearchEnginePrefs) owner).prefs.edit().putBoolean("consent_asked", true).apply();
                ((Function1) argument).invoke(Boolean.FALSE);
                // SiteSecurity wires this branch to the consent dialog's negative button.
                return;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) owner;
                SearchEnginePrefs settings = settingsActivity.settings();
                // which is the index of the tapped item and must be in range for the list the
                // dialog was built from.
                SearchEngine engine = (SearchEngine) ((List) argument).get(which);
                settings.getClass();
                Intrinsics.checkNotNullParameter(engine, "v");
                settings.prefs.edit().putString("search_engine", engine.key).apply();
                // The dialog is dismissed before the list is rebuilt with the new engine key.
                dialogInterface.dismiss();
                settingsActivity.buildSettingsList();
                return;
        }
    }
}
