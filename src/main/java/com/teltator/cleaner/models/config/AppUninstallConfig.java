/*
 * Runs after a package is removed and decides whether to open an uninstall dialog that names the
 * removed app. checkStatus applies the same gates as the install flow: main switch, percentage
 * check, minimum gap and a daily cap reset by a rolling 24-hour window, all using
 * "key_app_uninstall_" preference keys. The app's label is not resolved here; it comes only from
 * what the install flow saved under the package name, because a removed package can no longer be
 * queried. init and setPackageName must run before checkStatus.
 */
package com.teltator.cleaner.models.config;

import android.content.Context;
import android.content.Intent;

import com.teltator.cleaner.app.activities.CommonAlertDialogActivity;
import com.teltator.utils.AdUtils;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

public class AppUninstallConfig extends ConfigBase {

    private String packageName;
    /**
     * Filled from preferences on each showUninstallDialog call; it stays null when no label was
     * saved for the package.
     */
    private String appName;

    public void init(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("common_config_settings", Context.MODE_PRIVATE);
        alarmType = 1;
        Logger.log("AppUninstallConfig", "init set alarm");
    }

    public void checkStatus(Context context) {
        Logger.log("AppUninstallConfig", "checkStatus android.intent.action.PACKAGE_REMOVED");
        try {
            Logger.log("AppUninstallConfig", "checkStatus start");
            ConfigHelper.loadAppUninstallConfig(this);
            if (!mainSwitch) {
                Logger.log("AppUninstallConfig", "checkStatus mainSwitch false");
                return;
            }
            if (!AdUtils.isInPercent(mainPercent)) {
                Logger.log("AppUninstallConfig", "checkStatus mainPercent false");
                return;
            }
            // A value of 0 on the first run always passes; with the default 20000 ms interval, a
            // dialog shown 5000 ms earlier stops the check.
            long prevTime = prefs.getLong("key_app_uninstall_time", 0L);
            if (System.currentTimeMillis() - prevTime < interval) {
                Logger.log("AppUninstallConfig", "checkStatus set alarm by interval");
                StatisticManager.reportConfig("app_uninstall", "trigger_interval");
                return;
            }
            long prevTimeReset = prefs.getLong("key_app_uninstall_reset", 0L);
            // The count is zeroed once more than 86400000 ms have passed since the last reset, and
            // the reset time is stamped as now.
            if (System.currentTimeMillis() - prevTimeReset > 24 * 60 * 60 * 1000) {
                prefs.edit()
                        .putLong("key_app_uninstall_count", 0)
                        .putLong("key_app_uninstall_reset", System.currentTimeMillis())
                        .apply();
            }
            long lastCount = prefs.getLong("key_app_uninstall_count", 0L);
            Logger.log("AppUninstallConfig", "checkStatus lastCount = " + lastCount);
            // With frequency 3, the fourth trigger within one window stops here.
            if (lastCount >= frequency) {
                Logger.log("AppUninstallConfig", "checkStatus set alarm by one day");
                StatisticManager.reportConfig("app_uninstall", "trigger_frequency");
                return;
            }
            Logger.log("AppUninstallConfig", "checkStatus trigger app uninstall");
            showUninstallDialog();
            // Recorded even when no dialog opened because no label was stored, since
            // showUninstallDialog returns quietly in that case.
            prefs.edit()
                    .putLong("key_app_uninstall_time", System.currentTimeMillis())
                    .putLong("key_app_uninstall_count", lastCount + 1)
                    .apply();
            StatisticManager.reportConfig("app_uninstall", "trigger_condition");
        } catch (Exception ignored) {
        }
    }

    public void setPackageName(String packageName) {
        // A null argument throws here, before any check can run.
        this.packageName = packageName.replace("package:", "");
    }

    public void showUninstallDialog() {
        // Returns null when prefs is unset or the key is absent, for example for a package
        // installed before the install flow ever saved its label.
        appName = getString(packageName);
        Logger.log("AppUninstallConfig", "checkApkName apkName = " + appName);
        if (appName != null) {
            Intent intent = new Intent(context, CommonAlertDialogActivity.class);
            intent.putExtra("extra_dialog_type", "dialog_type_uninstall");
            intent.putExtra("extra_app_name", appName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
