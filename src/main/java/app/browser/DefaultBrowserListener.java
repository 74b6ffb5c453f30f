package app.browser;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import com.velvoro.mobile.SettingsActivity;

// Stores the default-browser switch, enables or disables the DefaultBrowser component and, when switched on, asks for the browser
// role, falling back to the system's default-apps settings if that request cannot be started.
public final class DefaultBrowserListener implements CompoundButton.OnCheckedChangeListener {
   public final SettingsActivity activity;

   public DefaultBrowserListener(SettingsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onCheckedChanged(CompoundButton view, boolean on) {
      SettingsActivity activity = this.activity;
      // The preference is saved before the role request, so it holds the switch position even if
      // the request is declined.
      activity.settings().prefs.edit().putBoolean("default_browser", on).apply();
      activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, activity.getPackageName() + ".DefaultBrowser"), on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      if (on) {
         RoleManager roleManager = activity.getSystemService(RoleManager.class);
         // Nothing is requested when the role is unavailable or already held. Switching off never
         // releases the role.
         if (roleManager != null && roleManager.isRoleAvailable("android.app.role.BROWSER") && !roleManager.isRoleHeld("android.app.role.BROWSER")) {
            try {
               activity.startActivityForResult(roleManager.createRequestRoleIntent("android.app.role.BROWSER"), 1);
            } catch (Throwable e) {
               activity.startActivity(new Intent("android.settings.MANAGE_DEFAULT_APPS_SETTINGS"));
            }
         }
      }
   }
}
