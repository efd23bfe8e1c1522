package com.teltator.cleaner.models.notification;

import android.content.pm.ApplicationInfo;

import org.litepal.crud.DataSupport;

/**
 * One app row of the notification cleaner's whitelist, stored by LitePal (columns packageName,
 * isWhite, appName); the ApplicationInfo and the system flag are filled in after loading.
 */
public class SCNotificationAppInfo extends DataSupport {

    private String packageName;
    private boolean isWhite;
    private String appName;
    private ApplicationInfo appInfo;
    private boolean sysApp;

    public SCNotificationAppInfo() {
    }

    public SCNotificationAppInfo(String packageName, boolean isWhite) {
        this.packageName = packageName;
        this.isWhite = isWhite;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isWhite() {
        return isWhite;
    }

    public void setIsWhite(boolean isWhite) {
        this.isWhite = isWhite;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppInfo(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setSysApp(boolean sysApp) {
        this.sysApp = sysApp;
    }
}
