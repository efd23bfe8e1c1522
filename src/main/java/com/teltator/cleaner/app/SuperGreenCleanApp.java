/*
 * Application entry point that sets up each process differently. It finds the current process name
 * by matching its pid in the running process list, then runs the main setup for the bare package
 * name or the daemon setup for the ":process1" suffix. Any other name, or a failed lookup that
 * leaves null, runs neither branch. The SDK init calls, the database check and the optional
 * notification-clean service that follow run in every process, whatever its name.
 */
package com.teltator.cleaner.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.awful.silence.R;
import com.batmobi.BatmobiLib;
import com.kaffnet.sdk.f;
import com.lzx.lock.app.service.LockLoadAppsService;
import com.lzx.lock.app.service.LockLockMasterService;
import com.lzx.lock.core.LockConfig;
import com.lzx.lock.core.LockManager;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.BatteryStatusMonitor;
import com.teltator.cleaner.models.GameGuide;
import com.teltator.cleaner.models.HeaderColorManager;
import com.teltator.cleaner.models.MemoryMonitor;
import com.teltator.cleaner.models.NetworkSpeedMonitor;
import com.teltator.cleaner.models.StorageStats;
import com.teltator.cleaner.models.TemperatureMonitor;
import com.teltator.cleaner.models.memory.MemoryBoostManager;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.services.NotificationCleanService;
import com.teltator.cleaner.services.StayService;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.TagManagerInitializer;

import org.litepal.LitePalApplication;

public class SuperGreenCleanApp extends LitePalApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before classes from secondary dex files
        // load; StayService.pullService is called only after it for that reason.
        MultiDex.install(this);

        StayService.pullService(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("SuperGreenCleanApp", "onCreate : ....");
        // Registered before the process split, so every process that hosts activities counts them
        // and drives StayService pausing.
        registerActivityLifecycleCallbacks(new ActivityTracker());

        int mPid = android.os.Process.myPid();
        String processName = null;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, so it is checked first; it is called twice, once
        // for the check and once for the loop.
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == mPid) {
                    processName = info.processName;
                    break;
                }
            }
        }

        Logger.log("SuperGreenCleanApp", "onCreate :" + processName);

        if (processName != null && processName.equals(getPackageName() + ":process1")) {
            initDaemonProcess();
        } else if (processName != null && processName.equals(getPackageName())) {
            initMainProcess();
        }

        f.a().a(this, "YOUR_KAFFNET_APP_ID");
        BatmobiLib.init(this, "YOUR_BATMOBI_APP_KEY");

        // In the main process this runs after initMainProcess has already called init() on its own
        // AppDatabase; other processes read the flag without that call.
        AppDatabase appDatabase = new AppDatabase(this);
        if (appDatabase.isNotificationCleanEnabled()) {
            startCleanService();
        }
    }

    private void initMainProcess() {
        Logger.log("SuperGreenCleanApp", "initMainProcess .... :");
        // Turns debug logging off for the rest of the process; the onCreate logs above already ran
        // under the earlier setting.
        Logger.debug = false;

        AppDatabase appDatabase = new AppDatabase(this);
        appDatabase.init();

        StatisticManager.init(this, "", "11011_1001_00", "YOUR_STATISTICS_APP_KEY");
        TagManagerInitializer.init(this, "YOUR_GTM_CONTAINER_ID", R.raw.gtm_default_container);

        MemoryBoostManager.INSTANCE.init(this);
        MemoryScanner.INSTANCE.init(this);

        StorageStats.INSTANCE.refresh();

        MemoryMonitor.getInstance().init(this);
        MemoryMonitor.getInstance().startDefaultUpdates();
        NetworkSpeedMonitor.getInstance().init(this);

        BatteryStatusMonitor.getInstance().init(this);
        TemperatureMonitor.getInstance().init(this);

        // Starts StayService directly in the main process, separate from the pullService call made
        // in attachBaseContext for every process.
        startService(new Intent(this, StayService.class));

        HeaderColorManager.getInstance().init(this);

        GameGuide.getInstance().startLoaderThread();

        initLockFeatures();
    }

    /**
     * The daemon process only turns debug logging off here; the shared steps at the end of
     * onCreate still run for it.
     */
    private void initDaemonProcess() {
        Logger.log("SuperGreenCleanApp", "initDaemonProcess .... :");
        Logger.debug = false;

    }

    private void initLockFeatures() {
        // 初始化LockManager
        LockManager.getInstance().init(this);//①初始化LockManager

        // 加载应用列表
        startService(new Intent(this, LockLoadAppsService.class));//②启动LockLoadAppsService

        // 加锁服务
        boolean lockWorking = LockManager.getInstance().getBoolean(LockManager.KEY_LOCK_STATE, false);
        // The saved lock state, false by default, decides whether the lock service starts; the
        // app-list service above always starts first.
        if (lockWorking) {
            startService(new Intent(this, LockLockMasterService.class));//③开启LockLockMasterService
        }

        // 初始化图标
        LockConfig.logoResId = R.mipmap.ic_logo;
    }

    /**
     * Called from onCreate in any process where AppDatabase reports notification cleaning as
     * enabled.
     */
    private void startCleanService() {
        startService(new Intent(this, NotificationCleanService.class));
    }
}
