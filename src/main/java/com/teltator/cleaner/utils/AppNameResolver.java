package com.teltator.cleaner.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Looks up installed packages and their labels.
 */
public class AppNameResolver {

    /**
     * The app's label, or the package name when the package is not installed.
     */
    public static String resolve(String packageName, PackageManager pm) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public static boolean isPackageInstalled(String packageName, PackageManager pm) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
