package com.lzx.lock.app.service;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.lzx.lock.app.activities.LockDeleteSelfPasswordActivity;
import com.lzx.lock.core.LockManager;
import com.lzx.lock.data.local.records.LockRecordStore;

import java.util.List;

/**
 * Watches the app in front (usage events, polled like StayService does) and asks for the
 * password when a locked app opens.
 */
public class LockLockMasterService extends Service {
    private static final int MSG_CHECK = 1;
    private static final long CHECK_INTERVAL_MS = 500;

    private UsageStatsManager usageStatsManager;
    private long lastCheckTime;
    /** The other app last seen in front; this app's own screens do not change it. */
    private String currentPackage = "";
    /** The locked app the password was asked for, and whether the password screen came up. */
    private String askedPackage;
    private boolean askShown;
    /** The locked app last let through, and when it left the front. */
    private String unlockedPackage;
    private long unlockedLeftTime;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_CHECK) {
                checkForegroundApp();
                sendEmptyMessageDelayed(MSG_CHECK, CHECK_INTERVAL_MS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastCheckTime = System.currentTimeMillis();
        handler.sendEmptyMessage(MSG_CHECK);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Goes through the apps that came to the front since the last check, in order.
     */
    private void checkForegroundApp() {
        long now = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop, the top task comes from getRunningTasks, as in StayService.
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty()) {
                onForeground(tasks.get(0).topActivity.getPackageName(), now);
            }
            return;
        }
        if (usageStatsManager == null) {
            usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        }
        UsageEvents usageEvents = usageStatsManager.queryEvents(lastCheckTime, now);
        lastCheckTime = now;
        if (usageEvents == null) {
            return;
        }
        UsageEvents.Event event = new UsageEvents.Event();
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                onForeground(event.getPackageName(), now);
            }
        }
    }

    private void onForeground(String packageName, long now) {
        if (packageName.equals(getPackageName())) {
            if (askedPackage != null) {
                askShown = true;
            }
            return;
        }
        if (packageName.equals(currentPackage)) {
            // Back in front after the password screen: the password let it through.
            if (askShown && packageName.equals(askedPackage)) {
                unlockedPackage = packageName;
                askedPackage = null;
                askShown = false;
            }
            return;
        }
        if (currentPackage.equals(unlockedPackage)) {
            unlockedLeftTime = now;
        }
        currentPackage = packageName;
        askedPackage = null;
        askShown = false;
        if (!LockRecordStore.getInstance(this).isLocked(packageName)) {
            return;
        }
        long delay = Long.parseLong(LockManager.getInstance().getString(LockManager.KEY_DELAY, "0"));
        if (packageName.equals(unlockedPackage) && now - unlockedLeftTime < delay) {
            return;
        }
        unlockedPackage = null;
        askedPackage = packageName;
        Intent intent = new Intent(this, LockDeleteSelfPasswordActivity.class);
        intent.putExtra(LockDeleteSelfPasswordActivity.EXTRA_PACKAGE_NAME, packageName);
        // A task of its own, so that finishing it shows the locked app again.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
    }
}
