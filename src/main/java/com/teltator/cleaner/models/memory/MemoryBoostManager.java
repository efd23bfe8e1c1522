package com.teltator.cleaner.models.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltator.cleaner.database.AppDatabase;
import com.teltator.utils.remoteconf.config.AutoBoostConfigure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Auto boost: when memory use passes the configured threshold it sets the trigger FastBoostReceiver
 * reads, and it scans the running apps for the auto boost screens, keeping the last list and sending
 * 12 to the handlers that asked once the scan is done.
 */
public class MemoryBoostManager {
    public static final MemoryBoostManager INSTANCE = new MemoryBoostManager();

    private Context context;
    private final List<Handler> handlers = new ArrayList<>();
    private final List<RunningAppInfo> runningApps = new ArrayList<>();
    private final List<RunningAppInfo> scannedApps = new ArrayList<>();
    private boolean scanning = false;

    private final Handler scanHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    scannedApps.clear();
                    break;
                case 1:
                    scannedApps.add((RunningAppInfo) msg.obj);
                    break;
                case 2:
                    onScanFinished();
                    break;
            }
        }
    };

    private MemoryBoostManager() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The handler gets 12 when the next scan of running apps is done.
     */
    public synchronized void addHandler(Handler handler) {
        handlers.add(handler);
        if (!scanning) {
            scanning = true;
            MemoryScanner.INSTANCE.scan(scanHandler);
        }
    }

    public synchronized Collection<RunningAppInfo> getRunningApps() {
        return new ArrayList<>(runningApps);
    }

    private synchronized void onScanFinished() {
        scanning = false;
        runningApps.clear();
        runningApps.addAll(scannedApps);
        for (Handler handler : handlers) {
            handler.sendEmptyMessage(12);
        }
        handlers.clear();
    }

    /**
     * Sets the auto boost trigger when auto boost is on, the last one is an interval old and the
     * used memory percent reaches the threshold.
     */
    void checkMemory(ActivityManager.MemoryInfo memoryInfo) {
        if (memoryInfo.totalMem <= 0) {
            return;
        }
        AppDatabase db = new AppDatabase(context);
        AutoBoostConfigure configure = AutoBoostConfigure.getCurrentConfigure();
        long usedPercent = (memoryInfo.totalMem - memoryInfo.availMem) * 100 / memoryInfo.totalMem;
        if (configure.enable && db.isAutoBoostEnabled() && !db.isAutoBoostTriggered()
                && System.currentTimeMillis() - db.getLastAutoBoostTime() >= configure.interval
                && usedPercent >= configure.ramShreshold) {
            db.setAutoBoostTriggered(true);
        }
    }
}
