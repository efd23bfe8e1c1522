/*
 * Scans the running processes, groups them by package and sums each app's PSS, skipping this app,
 * packages that cannot be resolved and system apps. The scan runs on one HandlerThread and reports
 * to the caller's handler with codes 0, 1 and 2. The static nested MemoryCleaner kills background
 * processes, either as a batch with progress messages or one app per killNext call. It also runs a
 * repeating check that feeds MemoryBoostManager.checkMemory. Because every scan, kill and monitor
 * task is posted to the same worker, these tasks run one after another. init must be called before
 * any of them, since context stays null until then.
 */
package com.teltator.cleaner.models.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the running user apps with the memory their processes use, and (through MemoryCleaner)
 * kills them to free memory. Work runs on one worker thread; results go back to the caller's
 * Handler: 0 scan started, 1 one app (obj RunningAppInfo), 2 scan finished.
 */
public class MemoryScanner {
    public static final MemoryScanner INSTANCE = new MemoryScanner();

    private Context context;
    private final Handler worker;

    private MemoryScanner() {
        // The thread is started by the constructor of the eagerly created INSTANCE, and nothing in
        // this class quits it.
        HandlerThread thread = new HandlerThread("MemoryScanner");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private ActivityManager getActivityManager() {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * The caller's handler gets 0 first, then one 1 per app, then 2. When no app qualifies, it
     * still gets 0 and 2.
     */
    public void scan(final Handler handler) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                for (RunningAppInfo app : scanRunningApps()) {
                    handler.obtainMessage(1, app).sendToTarget();
                }
                handler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * The running processes grouped by package, leaving out this app and system apps. Each app's
     * memory is the total PSS of its processes.
     */
    private List<RunningAppInfo> scanRunningApps() {
        ActivityManager am = getActivityManager();
        PackageManager pm = context.getPackageManager();
        Map<String, List<Integer>> pidsByPackage = new LinkedHashMap<>();
        Map<String, ApplicationInfo> infoByPackage = new LinkedHashMap<>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // pkgList[0] is the first package of the process. Without it, the package is the
                // process name before any ":" suffix, so "com.example:remote" counts under
                // "com.example".
                String pkg = process.pkgList != null && process.pkgList.length > 0
                        ? process.pkgList[0] : process.processName.split(":")[0];
                if (pkg.equals(context.getPackageName())) {
                    continue;
                }
                // infoByPackage also serves as the set of accepted packages. Their lookup and
                // system check run only for their first process, and later processes just add a
                // pid. Rejected packages are not cached, so they are checked again for each of
                // their processes.
                ApplicationInfo info = infoByPackage.get(pkg);
                if (info == null) {
                    try {
                        info = pm.getApplicationInfo(pkg, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        continue;
                    }
                    infoByPackage.put(pkg, info);
                    pidsByPackage.put(pkg, new ArrayList<Integer>());
                }
                // pidsByPackage gets an entry exactly when infoByPackage does, so this get does
                // not return null.
                pidsByPackage.get(pkg).add(process.pid);
            }
        }

        List<RunningAppInfo> apps = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> entry : pidsByPackage.entrySet()) {
            List<Integer> pids = entry.getValue();
            int[] pidArray = new int[pids.size()];
            for (int i = 0; i < pidArray.length; i++) {
                pidArray[i] = pids.get(i);
            }
            long memory = 0;
            Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(pidArray);
            if (memoryInfos != null) {
                for (Debug.MemoryInfo memoryInfo : memoryInfos) {
                    // getTotalPss is in KB, so memory is a KB total; two pids with 20000 and 5000
                    // KB give 25000.
                    memory += memoryInfo.getTotalPss();
                }
            }
            ApplicationInfo info = infoByPackage.get(entry.getKey());
            // Apps come out in the order their first process was seen, because both maps are
            // LinkedHashMaps.
            apps.add(new RunningAppInfo(info, info.loadLabel(pm).toString(), memory));
        }
        return apps;
    }

    /**
     * Kills running apps: a whole list at once (3 started, 4 progress with arg1 cleaned KB and arg2
     * total KB, 5 finished), or one app per killNext call (7 killing, 8 killed, obj the app, arg1 its
     * zero-based position, arg2 the count). Also watches memory while the monitor runs.
     */
    public static class MemoryCleaner {
        private static final long MONITOR_INTERVAL = 60 * 1000;

        /**
         * State of the step-by-step kill; prepare, killNext and stop change it under the
         * MemoryCleaner class lock.
         */
        private static List<RunningAppInfo> killList;
        private static Handler killHandler;
        private static int killDelay;
        private static int killIndex;

        /**
         * Re-posts itself every minute on the worker. startMonitor removes any pending copy first,
         * so only one chain runs.
         */
        private static final Runnable monitor = new Runnable() {
            @Override
            public void run() {
                MemoryBoostManager.INSTANCE.checkMemory(getMemoryInfo());
                INSTANCE.worker.postDelayed(this, MONITOR_INTERVAL);
            }
        };

        /**
         * Kills the selected apps of the list.
         */
        public static void clean(final List<RunningAppInfo> apps, final Handler handler) {
            // The selection is copied on the calling thread, so toggling selected after this call
            // does not change the run.
            final List<RunningAppInfo> selected = new ArrayList<>();
            for (RunningAppInfo app : apps) {
                if (app.selected) {
                    selected.add(app);
                }
            }
            INSTANCE.worker.post(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(3);
                    long total = 0;
                    for (RunningAppInfo app : selected) {
                        total += app.memorySize;
                    }
                    long cleaned = 0;
                    ActivityManager am = INSTANCE.getActivityManager();
                    for (RunningAppInfo app : selected) {
                        am.killBackgroundProcesses(app.packageName);
                        cleaned += app.memorySize;
                        // Progress follows each app's listed memorySize, not memory measured after
                        // the kill. For selected apps of 300 and 200 KB, the handler gets 4 with
                        // (300, 500) and then (500, 500).
                        handler.obtainMessage(4, (int) cleaned, (int) total).sendToTarget();
                    }
                    handler.sendEmptyMessage(5);
                }
            });
        }

        /**
         * Sets the apps for killNext; each app's 8 comes delayMs after its 7.
         */
        public static synchronized void prepare(List<RunningAppInfo> apps, Handler handler, int delayMs) {
            killList = new ArrayList<>(apps);
            killHandler = handler;
            killDelay = delayMs;
            killIndex = 0;
        }

        public static synchronized void killNext() {
            if (killList == null || killIndex >= killList.size()) {
                return;
            }
            final RunningAppInfo app = killList.get(killIndex);
            // killIndex advances before the kill runs, so back-to-back killNext calls queue
            // successive apps without waiting for each other.
            final int pos = killIndex++;
            final int total = killList.size();
            final Handler handler = killHandler;
            final int delay = killDelay;
            // The 7 message is sent at once from the calling thread; the kill and its 8 follow
            // later on the worker.
            handler.obtainMessage(7, pos, total, app).sendToTarget();
            INSTANCE.worker.post(new Runnable() {
                @Override
                public void run() {
                    INSTANCE.getActivityManager().killBackgroundProcesses(app.packageName);
                    synchronized (MemoryCleaner.class) {
                        // When stop or prepare has replaced the handler while this kill was
                        // queued, no 8 is sent. Comparing against the captured handler ties the
                        // message to the run that queued it.
                        if (killHandler == handler) {
                            handler.sendMessageDelayed(handler.obtainMessage(8, pos, total, app), delay);
                        }
                    }
                }
            });
        }

        /**
         * Ends the step-by-step kill; nothing more is sent for it.
         */
        public static synchronized void stop() {
            if (killHandler != null) {
                // Drops any 7 or delayed 8 still waiting in the handler's queue.
                killHandler.removeMessages(7);
                killHandler.removeMessages(8);
            }
            killList = null;
            killHandler = null;
        }

        public static void startMonitor() {
            INSTANCE.worker.removeCallbacks(monitor);
            INSTANCE.worker.post(monitor);
        }

        public static void stopMonitor() {
            INSTANCE.worker.removeCallbacks(monitor);
        }

        public static ActivityManager.MemoryInfo getMemoryInfo() {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            INSTANCE.getActivityManager().getMemoryInfo(memoryInfo);
            return memoryInfo;
        }
    }
}
