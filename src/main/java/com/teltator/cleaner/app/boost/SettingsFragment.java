/*
 * Runs the app's settings screen, which is backed by the "settings" shared preferences file, and
 * keeps its switches in step with AppDatabase. onCreatePreferences hides rows based on remote
 * config and platform level. onResume reloads switch states from the database and registers the
 * change listener, and onPause removes it. Each toggle is reported to StatisticManager, the
 * floating-window switch pair is kept consistent, and the boost-charge switch installs or removes
 * a launcher shortcut. Turning on the home-only floating mode starts a chain of requests, overlay
 * first and then usage access: app-ops watchers react while the user is in system settings, and
 * onActivityResult records the outcome when the user comes back.
 */
package com.teltator.cleaner.app.boost;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.Toast;

import com.awful.silence.R;
import com.teltator.cleaner.app.activities.AboutInfoActivity;
import com.teltator.cleaner.app.activities.NotificationCleanActivity;
import com.teltator.cleaner.app.activities.NotificationCleanEnableActivity;
import com.teltator.cleaner.app.activities.OneTapBoostActivity;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.utils.AccessibilityChecker;
import com.teltator.cleaner.values.Progress;
import com.teltator.cleaner.values.Task;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;
import com.teltator.utils.remoteconf.config.FloatingWindowConfigure;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends PreferenceFragmentCompat implements
    SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Created in onCreate and used by the change listener and onActivityResult; other methods open
   * their own AppDatabase instances.
   */
  private AppDatabase database;
  /**
   * Set once an overlay-grant callback has acted, so repeated op-change callbacks for one request
   * call handleFloatingEvent at most once; reset at the start of each overlay request.
   */
  private boolean overlayHandled = false;
  /**
   * The same guard for usage-access callbacks, reset at the start of each usage request.
   */
  private boolean usageHandled = false;
  /**
   * The app-ops watchers of the last overlay and usage requests. A new request and the screen's
   * end stop them.
   */
  private AppOpsManager.OnOpChangedListener overlayWatcher;
  private AppOpsManager.OnOpChangedListener usageWatcher;
  /**
   * These codes tell onActivityResult which system settings screen has returned.
   */
  private static int usageRequestCode = 101;
  private static int overlayRequestCode = 102;
  // Shows the usage access guide shortly after the system settings screen opens
  private Handler usageGuideHandler = new Handler(Looper.myLooper()) {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Message 0 is the only message sent here; requestUsagePermission schedules it 500 ms after
      // opening the usage access screen.
      if (msg.what == 0) {
        // The delayed message can arrive after the fragment has detached, and in that case no tip
        // is shown.
        if (getActivity() != null) {
          AccessibilityChecker.showTip(getActivity().getApplicationContext(),
              getString(R.string.al_data_usage_guide_msg, getString(R.string.app_name)));
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    database = new AppDatabase(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();
    AppDatabase appDatabase = new AppDatabase(getActivity());
    if (appDatabase != null) {
      // Home-only mode needs usage access and, where the platform requires it, overlay permission;
      // if either was revoked outside the app, the flag is cleared before the switches are read,
      // so the switch shows off.
      if (appDatabase.isFloatingWindowEnabled()) {
        if (!AccessibilityChecker.hasUsagePermission(getContext())) {
          appDatabase.setFloatingOnlyHomeEnabled(false);
        } else {
          if (AccessibilityChecker.needsOverlayPermission() && !AccessibilityChecker.canDrawOverlays(getContext())) {
            appDatabase.setFloatingOnlyHomeEnabled(false);
          }
        }
      }
      ((SwitchPreferenceCompat) getPreferenceManager().findPreference("enable_floating_window"))
          .setChecked(appDatabase.isFloatingWindowEnabled());
      ((SwitchPreferenceCompat) getPreferenceManager().findPreference("enable_floating_only_home"))
          .setChecked(appDatabase.isFloatingOnlyHomeEnabled());
      ((SwitchPreferenceCompat) getPreferenceManager().findPreference("enable_notification"))
          .setChecked(appDatabase.isNotificationToolbarEnabled());
      ((SwitchPreferenceCompat) getPreferenceManager().findPreference("enable_screen_lock"))
          .setChecked(appDatabase.isScreenLockEnabled());
      ((SwitchPreferenceCompat) getPreferenceManager().findPreference("enable_auto_boost"))
          .setChecked(appDatabase.isAutoBoostEnabled());
      ((SwitchPreferenceCompat) getPreferenceManager().findPreference("enable_boost_charge"))
          .setChecked(appDatabase.isBoostChargeEnabled());
    }
    // The listener is registered only after the switches are set, so the sync above never reaches
    // onSharedPreferenceChanged and is not reported as a user toggle.
    getPreferenceManager().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(SettingsFragment.this);
  }

  @Override
  public void onPause() {
    super.onPause();
    // While paused, onActivityResult runs before onResume, so its setChecked calls on the
    // home-only switch fire no listener branch.
    getPreferenceManager().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(SettingsFragment.this);
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // The file name must be set before the resource is inflated, so that the switch values are
    // read from and saved to "settings".
    getPreferenceManager().setSharedPreferencesName("settings");
    addPreferencesFromResource(R.xml.settings);

    // Both floating-window rows appear only when remote config enables the feature; the
    // screen-lock row is gated the same way just below.
    boolean showFloating = FloatingWindowConfigure.enableFloatingWindow();
    Logger.log("MySettingFragment", "showFloating:" + showFloating);

    getPreferenceManager().findPreference("enable_floating_window")
        .setVisible(showFloating);
    getPreferenceManager().findPreference("enable_floating_only_home")
        .setVisible(showFloating);

    boolean visible = ConfContainerHolderSingleton.isChargeLockEnabled();
    Logger.log("MySettingFragment", "showSmartLock:" + visible);
    getPreferenceManager().findPreference("enable_screen_lock")
        .setVisible(visible);

    // The notification cleaner row is shown only on API levels above KitKat and only when the
    // database reports the cleaner as available; otherwise it is hidden.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
      AppDatabase database = new AppDatabase(getActivity());
      if (database.isNotificationCleanerAvailable()) {
        getPreferenceManager().findPreference("key_notification_cleaner")
            .setVisible(true);
      } else {
        getPreferenceManager().findPreference("key_notification_cleaner")
            .setVisible(false);
      }
    } else {
      getPreferenceManager().findPreference("key_notification_cleaner")
          .setVisible(false);
    }
  }

  // Dividers are always hidden
  @Override
  public void setDivider(Drawable divider) {
    super.setDivider(new ColorDrawable(Color.TRANSPARENT));
  }

  @Override
  public void setDividerHeight(int height) {
    super.setDividerHeight(0);
  }

  @Override
  public boolean onPreferenceTreeClick(Preference preference) {
    // Preferences without a key, and keys not matched below, go to the default handling.
    String key = preference.getKey();
    if (key != null) {
      if (key.equals("key_about_us")) {
        Intent intent = new Intent(getActivity(), AboutInfoActivity.class);
        startActivity(intent);
        return true;
      } else if (key.equals("key_notification_cleaner")) {
        AppDatabase database = new AppDatabase(getContext());
        // Opens the cleaner directly once it is enabled, otherwise the screen that enables it;
        // both intents tag the entry point so the target can tell where it was opened from.
        if (database.isNotificationCleanEnabled()) {
          Intent intentNotification = new Intent(getActivity(), NotificationCleanActivity.class);
          intentNotification.putExtra("entry_point", "MySettingFragment");
          startActivity(intentNotification);
        } else {
          Intent intentNotification = new Intent(getActivity(), NotificationCleanEnableActivity.class);
          intentNotification.putExtra("entry_point", "MySettingFragment");
          startActivity(intentNotification);
        }
        // Returning true marks the click as handled, so the base class does not process it again.
        return true;
      }
    }
    return super.onPreferenceTreeClick(preference);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Each branch handles one switch; the default passed to getBoolean matters only if the key is
    // absent from the file.
    if (key.equals("enable_notification")) {
      boolean enable = sharedPreferences.getBoolean(key, true);
      // Posts a Progress event so EventBus subscribers can react to the notification toggle.
      EventBus.getDefault().post(new Progress());
      if (enable) {
        StatisticManager.reportChangeNotificationToggle("Setting_Enable");
      } else {
        StatisticManager.reportChangeNotificationToggle("Setting_Disable");
      }
    } else if (key.equals("enable_screen_lock")) {
      boolean enable = sharedPreferences.getBoolean(key, true);
      if (enable) {
        StatisticManager.reportEnableSmartLock("Setting");
      } else {
        StatisticManager.reportDisableSmartLock("Setting");
      }
    } else if (key.equals("enable_auto_boost")) {
      boolean enable = sharedPreferences.getBoolean(key, true);
      if (enable) {
        StatisticManager.reportEnableAutoBoost("Setting");
      } else {
        StatisticManager.reportDisableAutoBoost("Setting");
      }
    } else if (key.equals("enable_floating_window")) {
      if (sharedPreferences.getBoolean(key, true)) {
        StatisticManager.reportEnableFloatingWindow(getActivity(), "Setting");
        Logger.log("MySettingFragment", "FLOATING ENABLE");
      } else {
        Logger.log("MySettingFragment", "FLOATING DISABLE");
        StatisticManager.reportDisableFloatingWindow(getActivity(), "Setting");
        // Home-only mode depends on the floating window, so turning the window off also clears
        // home-only in the database and on its switch; that setChecked call re-enters this
        // listener under the home-only key with false.
        if (database.isFloatingOnlyHomeEnabled()) {
          database.setFloatingOnlyHomeEnabled(false);
          ((SwitchPreferenceCompat) getPreferenceManager().findPreference("enable_floating_only_home")).setChecked(false);
        }
      }
    } else if (key.equals("enable_floating_only_home")) {
      if (sharedPreferences.getBoolean(key, false)) {
        Logger.log("MySettingFragment", "FLOATING ONLY IN HOME ENABLE");
        // The permission chain starts first; the floating window is then forced on whatever the
        // outcome, and its setChecked call re-enters this listener under the floating-window key,
        // which reports the enable.
        requestFloatingPermission();
        if (!database.isFloatingWindowEnabled()) {
          database.setFloatingWindowEnabled(true);
          ((SwitchPreferenceCompat) getPreferenceManager().findPreference("enable_floating_window")).setChecked(
              true);
        }
      } else {
        Logger.log("MySettingFragment", "FLOATING ONLY IN HOME DISABLE");
      }
    } else if (key.equals("enable_boost_charge")) {
      // The shortcut is installed or removed through launcher broadcasts. The remove branch uses
      // the same name, target activity, flags and action as the install branch, so the launcher
      // can match the entry.
      if (sharedPreferences.getBoolean(key, true)) {
        // add boost shortcut
        Intent shortcutIntent = new Intent(getContext(), OneTapBoostActivity.class);
        // NEW_TASK lets the launcher start the activity from outside any task, and CLEAR_TOP
        // reuses an open instance instead of stacking a second one.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        shortcutIntent.setAction(Intent.ACTION_VIEW);

        Intent addShortcutIntent = new Intent();
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
            getContext().getResources().getString(R.string.shortcut_name));
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            Intent.ShortcutIconResource.fromContext(getContext(), R.mipmap.ic_shortcut));
        addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // Asks the launcher not to add a second copy when the same shortcut already exists.
        addShortcutIntent.putExtra("duplicate", false);

        getContext().sendBroadcast(addShortcutIntent);
      } else {
        // delete boost shortcut
        Intent shortcutIntent = new Intent(getContext(), OneTapBoostActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        shortcutIntent.setAction(Intent.ACTION_VIEW);

        Intent deleteShortcutIntent = new Intent();
        deleteShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        deleteShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
            getContext().getResources().getString(R.string.shortcut_name));
        // No icon is attached here, because removal is matched on the name and the target intent.
        deleteShortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        deleteShortcutIntent.putExtra("duplicate", false);

        getContext().sendBroadcast(deleteShortcutIntent);
      }
    } else if (key.equals("temp_unit")) {
      // Changing the temperature unit posts a Task event for EventBus subscribers.
      EventBus.getDefault().post(new Task());
    }
  }

  /**
   * Checks permissions in order: overlay first, where the platform needs it, then usage access on
   * API 21 and above. Only when nothing is missing is the enable reported directly; below API 21
   * usage access is not checked at all.
   */
  private void requestFloatingPermission() {
    Logger.log("MySettingFragment", "doFloatingPermissionRequest");
    if (AccessibilityChecker.needsOverlayPermission() && !AccessibilityChecker.canDrawOverlays(getActivity())) {
      requestOverlayPermission();
    } else {
      if (Build.VERSION.SDK_INT >= 21) {
        if (!AccessibilityChecker.hasUsagePermission(getActivity())) {
          requestUsagePermission();
        } else {
          StatisticManager.reportEnableFloatingWindow(getActivity(), "setting_only_desktop");
        }
      } else {
        StatisticManager.reportEnableFloatingWindow(getActivity(), "setting_only_desktop");
      }
    }
  }

  private void requestOverlayPermission() {
    // Below API 19 no watcher is set and no settings screen is opened, so the call has no effect.
    if (Build.VERSION.SDK_INT >= 19) {
      overlayHandled = false;
      final AppOpsManager appOps = (AppOpsManager) getActivity()
          .getSystemService(Context.APP_OPS_SERVICE);
      // Stops the previous request's watcher so that only one overlay watcher is active at a time.
      if (overlayWatcher != null) {
        appOps.stopWatchingMode(overlayWatcher);
      }
      appOps.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
          getActivity().getApplicationContext().getPackageName(),
          overlayWatcher = new AppOpsManager.OnOpChangedListener() {
            @TargetApi(19)
            @Override
            public void onOpChanged(String op, String packageName) {

              // Unlike the usage watcher, this one stops after its first callback, whether or not
              // the permission was granted.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                appOps.stopWatchingMode(this);
              }

              if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                  android.os.Process.myUid(), packageName) == AppOpsManager.MODE_ALLOWED) {
                // Example: with overlay granted but no usage access, handleFloatingEvent(true,
                // true, false) brings this activity back to the front and then opens the usage
                // request; with both granted, it only brings the activity back.
                if (!AccessibilityChecker.hasUsagePermission(getActivity()) && !overlayHandled) {
                  overlayHandled = true;
                  Logger.log("MySettingFragment", "overlays grant------>post event request usage permission");
                  handleFloatingEvent(true, true, false, "Setting");
                } else {
                  if (!overlayHandled) {
                    overlayHandled = true;
                    Logger.log("MySettingFragment", "overlays grant------>post event enable");
                    handleFloatingEvent(true, true, true, "Setting");
                  }
                }
              }
            }
          });

      // Opens the system overlay screen for this package; the return comes back to
      // onActivityResult with overlayRequestCode.
      Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse(
              "package:" + getActivity().getPackageName()));
      startActivityForResult(intent, overlayRequestCode);
    }
  }

  /**
   * The watcher stops once access is allowed, or when the screen goes, so a denial leaves it
   * running while the screen lives. This avoids acting on an intermediate change.
   */
  private void requestUsagePermission() {
    Logger.log("MySettingFragment", "requestUsagePermission------>");
    if (Build.VERSION.SDK_INT >= 19) {
      usageHandled = false;
      final AppOpsManager appOps = (AppOpsManager) getActivity()
          .getSystemService(Context.APP_OPS_SERVICE);
      if (usageWatcher != null) {
        appOps.stopWatchingMode(usageWatcher);
      }
      appOps.startWatchingMode("android:get_usage_stats",
          getActivity().getApplicationContext().getPackageName(),
          usageWatcher = new AppOpsManager.OnOpChangedListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onOpChanged(String op, String packageName) {
              // Reads the current mode rather than trusting the callback, since a change does not
              // by itself mean access was allowed.
              int mode = appOps.checkOpNoThrow("android:get_usage_stats",
                  android.os.Process.myUid(), getActivity().getPackageName());
              if (mode == AppOpsManager.MODE_ALLOWED) {
                appOps.stopWatchingMode(this);
                if (!usageHandled) {
                  usageHandled = true;
                  handleFloatingEvent(true, true, true, "Setting");
                }
              }
            }
          });
      Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
      // Moves an already open settings screen to the top instead of stacking a new copy.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivityForResult(intent, usageRequestCode);
      // Removes any pending tip first, so repeated requests schedule only one tip, 500 ms after
      // the usage screen opens.
      if (usageGuideHandler != null) {
        if (usageGuideHandler.hasMessages(0)) {
          usageGuideHandler.removeMessages(0);
        }
        usageGuideHandler.sendEmptyMessageDelayed(0, 500);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops both watchers so their callbacks no longer reach this fragment once it is destroyed.
    AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
    if (overlayWatcher != null) {
      appOps.stopWatchingMode(overlayWatcher);
    }
    if (usageWatcher != null) {
      appOps.stopWatchingMode(usageWatcher);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.log("MySettingFragment", "onActivityResult---" + requestCode);
    // Returning from the usage screen: if access was granted, the enable is reported and home-only
    // is stored as on; if denied, the flag and the switch are cleared and a reminder is shown.
    if (requestCode == usageRequestCode) {
      if (AccessibilityChecker.hasUsagePermission(getActivity())) {
        Logger.log("MySettingFragment", "onActivityResult----usage permission grant");
        StatisticManager.reportEnableFloatingWindow(getActivity(), "setting_only_desktop");
        if (database != null) {
          database.setFloatingOnlyHomeEnabled(true);
        }
      } else {
        Logger.log("MySettingFragment", "onActivityResult----usage permission deny");
        if (database != null) {
          database.setFloatingOnlyHomeEnabled(false);
        }
        ((SwitchPreferenceCompat) getPreferenceManager().findPreference("enable_floating_only_home")).setChecked(
            false);
        showToast(R.string.permission_reminder_deny);
      }
    } else if (requestCode == overlayRequestCode) {
      // Where overlay permission is not required, nothing is recorded on return from the overlay
      // screen.
      if (AccessibilityChecker.needsOverlayPermission()) {
        if (AccessibilityChecker.canDrawOverlays(getActivity())) {
          // If the overlay was granted but usage access is still missing, the flag is left
          // unchanged; the overlay watcher starts the usage request.
          if (AccessibilityChecker.hasUsagePermission(getActivity()) && database != null) {
            database.setFloatingOnlyHomeEnabled(true);
          } else {
            Logger.log("MySettingFragment", "onActivityResult----overlay display grant back but usage disable");
          }
        } else {
          Logger.log("MySettingFragment", "onActivityResult----overlay display cancel");
          if (database != null) {
            database.setFloatingOnlyHomeEnabled(false);
          }
          ((SwitchPreferenceCompat) getPreferenceManager().findPreference("enable_floating_only_home")).setChecked(
              false);
          showToast(R.string.permission_reminder_deny);
        }
      }
    }
  }

  private Toast toast;

  private void showToast(int text) {
    // A single Toast is reused, so repeated reminders replace its text instead of queuing more
    // toasts.
    if (toast == null) {
      toast = Toast.makeText(getContext().getApplicationContext(), text, Toast.LENGTH_SHORT);
    } else {
      toast.setText(text);
    }
    toast.show();
  }

  /**
   * Relaunches the host activity with CLEAR_TOP when jump is set, which returns the user from
   * system settings to this screen, and then continues with the usage request if usage access is
   * missing. When enable is false, nothing happens.
   */
  public void handleFloatingEvent(boolean jump, boolean enable, boolean isUsageEnabled, String entrance) {
    Logger.log("MySettingFragment", "on event floating display enable " + enable + "   usage:" + isUsageEnabled);
    if (enable) {
      if (jump) {
        Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
      if (!isUsageEnabled) {
        requestUsagePermission();
      }
    }
  }
}
