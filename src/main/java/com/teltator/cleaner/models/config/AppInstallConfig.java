/*
 * Runs after a package install and decides whether to open an install dialog for the new app.
 * checkStatus first refreshes the settings through ConfigHelper, then checks in order the main
 * switch, the percentage check, the minimum gap since the last dialog and a daily count cap. When
 * all pass, showInstallDialog finds the installed APK and stores its label in shared preferences
 * under the bare package name, where AppUninstallConfig later looks it up. It then starts
 * CommonAlertDialogActivity, after which the time and count are recorded. init and setPackageName
 * must both run before checkStatus, because it uses the stored context, prefs and package name.
 */
package com.teltator.cleaner.models.config;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.teltator.cleaner.app.activities.CommonAlertDialogActivity;
import com.teltator.cleaner.utils.AppNameResolver;
import com.teltator.utils.AdUtils;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.io.File;

public class AppInstallConfig extends ConfigBase {

    /**
     * Holds the package name with the "package:" prefix removed; it is used both to build APK
     * paths and as the preferences key for the saved label.
     */
    private String packageName;
    private ApkInfo apkInfo;

    public void init(Context context) {
        this.context = context;
        // All three shown configs use this preferences file, so the key prefixes
        // ("key_app_install_", "key_app_uninstall_", "key_auto_restart_") keep their counters
        // apart, and saved labels sit in the same file under bare package names.
        this.prefs = this.context.getSharedPreferences("common_config_settings", Context.MODE_PRIVATE);
        // Nothing is scheduled here; the check runs only when checkStatus is called.
        alarmType = 1;
        Logger.log("AppInstallConfig", "init set alarm");
    }

    /**
     * Works from the context and prefs stored by init, not from the argument.
     */
    public void checkStatus(Context context) {
        Logger.log("AppInstallConfig", "checkStatus android.intent.action.PACKAGE_ADDED");
        // Any exception is swallowed, including NameNotFoundException from showInstallDialog; the
        // time and count are then not written, because that write comes after the dialog call.
        try {
            Logger.log("AppInstallConfig", "checkStatus start");
            ConfigHelper.loadAppInstallConfig(this);
            if (!mainSwitch) {
                Logger.log("AppInstallConfig", "checkStatus mainSwitch false");
                return;
            }
            if (!AdUtils.isInPercent(mainPercent)) {
                Logger.log("AppInstallConfig", "checkStatus mainPercent false");
                return;
            }
            // The stored time is 0 on the first run, so the gap is huge and this gate passes. With
            // the default 20000 ms interval, a dialog shown 15000 ms ago stops this call.
            long prevTime = prefs.getLong("key_app_install_time", 0L);
            if (System.currentTimeMillis() - prevTime < interval) {
                Logger.log("AppInstallConfig", "checkStatus set alarm by interval");
                StatisticManager.reportConfig("app_install", "trigger_interval");
                return;
            }
            long prevTimeReset = prefs.getLong("key_app_install_reset", 0L);
            // The window runs from the last reset time, not by calendar day; 24 * 60 * 60 * 1000 =
            // 86400000 fits in an int. On the first run the stored reset time is 0, so the count
            // is zeroed and the clock starts now.
            if (System.currentTimeMillis() - prevTimeReset > 24 * 60 * 60 * 1000) {
                prefs.edit()
                        .putLong("key_app_install_count", 0)
                        .putLong("key_app_install_reset", System.currentTimeMillis())
                        .apply();
            }
            long lastCount = prefs.getLong("key_app_install_count", 0L);
            Logger.log("AppInstallConfig", "checkStatus lastCount = " + lastCount);
            // With the default frequency of 3, counts 0, 1 and 2 let the dialog through; at 3
            // every call stops here until the next reset.
            if (lastCount >= frequency) {
                Logger.log("AppInstallConfig", "checkStatus set alarm by one day");
                StatisticManager.reportConfig("app_install", "trigger_frequency");
                return;
            }
            Logger.log("AppInstallConfig", "checkStatus trigger app install");
            Logger.log("AppInstallConfig", "checkStatus package name = " + packageName);
            showInstallDialog();
            // Written even when showInstallDialog found no APK and only logged, since that path
            // throws nothing.
            prefs.edit()
                    .putLong("key_app_install_time", System.currentTimeMillis())
                    .putLong("key_app_install_count", lastCount + 1)
                    .apply();
            StatisticManager.reportConfig("app_install", "trigger_condition");
        } catch (Exception ignored) {
        }
    }

    public void setPackageName(String packageName) {
        // For example, "package:com.example.app" becomes "com.example.app". replace removes every
        // occurrence, and a null argument throws here.
        this.packageName = packageName.replace("package:", "");
    }

    /**
     * Tries the -1 suffix first and falls back to the APK the package manager names. From Lollipop on, the APK is looked for as
     * base.apk inside a directory.
     */
    private void showInstallDialog() throws android.content.pm.PackageManager.NameNotFoundException {
        File apkFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // For example, "com.example.app" gives /data/app/com.example.app-1/base.apk.
            File fileTarget = new File("/data/app/" + packageName + "-1/base.apk");
            Logger.log("AppInstallConfig", "checkApkFile 1 fileTarget = " + fileTarget);
            if (fileTarget.exists()) {
                apkFile = fileTarget;
            } else {
                // Throws NameNotFoundException when the package is not installed, which aborts
                // checkStatus before the time and count are written.
                apkFile = new File(context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir);
            }
        } else {
            // Before Lollipop the fallback is the "-2.apk" path, not the package manager; whether
            // that file exists is checked below.
            File fileTarget = new File("/data/app/" + packageName + "-1.apk");
            Logger.log("AppInstallConfig", "checkApkFile 2 fileTarget = " + fileTarget);
            if (fileTarget.exists()) {
                apkFile = fileTarget;
            } else {
                apkFile = new File("/data/app/" + packageName + "-2.apk");
            }
        }

        if (apkFile.exists()) {
            apkInfo = new ApkInfo();
            apkInfo.file = apkFile;
            apkInfo.size = SizeFormatter.format(apkFile.length());
            Logger.log("AppInstallConfig", "checkApkFile apkInfo.apkSize = " + apkInfo.size);
            apkInfo.name = AppNameResolver.resolve(packageName, context.getPackageManager());
            Logger.log("AppInstallConfig", "checkApkFile apkInfo.apkName = " + apkInfo.name);

            // Keyed by the bare package name so that AppUninstallConfig.showUninstallDialog can
            // find the label after the package is gone.
            saveString(packageName, apkInfo.name);

            Intent intent = new Intent(context, CommonAlertDialogActivity.class);
            intent.putExtra("extra_dialog_type", "dialog_type_install");
            intent.putExtra("extra_app_name", apkInfo.name);
            // Needed because the stored context may not be an Activity, and starting an activity
            // from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Logger.log("AppInstallConfig", "checkApkFile apkFile not exist");
        }
    }
}
