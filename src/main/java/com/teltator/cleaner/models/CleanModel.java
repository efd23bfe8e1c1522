/*
 * Collects junk-scan and memory-scan results into per-category lists, reports sizes, and cleans
 * whatever the user selected. startScan stops earlier scanners, resets the done flags, clears the
 * lists and starts a memory scan plus three scanner objects. The scanners report through the
 * JunkScanListener callbacks, while the memory scanner and cleaner send Messages to CleanHandler,
 * which routes them to dispatchMessage. Found items and finished categories are reposted on
 * EventBus. startClean hands the selected items to a JunkCleaner and the memory cleaner, merges
 * their progress into CleanProgressEvent, and posts CleanCompleteEvent once both sides report
 * done.
 */
package com.teltator.cleaner.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;

import com.teltator.cleaner.models.junks.tasks.AdCacheScanner;
import com.teltator.cleaner.models.junks.tasks.AppCacheScanner;
import com.teltator.cleaner.models.junks.tasks.JunkCleaner;
import com.teltator.cleaner.models.junks.tasks.JunkScanListener;
import com.teltator.cleaner.models.junks.tasks.ResidualJunkScanner;
import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.teltator.cleaner.models.junks.type.JunkInfo;
import com.teltator.cleaner.models.junks.type.JunkType;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.utils.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The singleton listens to its own scanners and, through EventBus, to JunkCleaner events.
 */
public class CleanModel implements JunkScanListener {
    private static CleanModel instance;
    private Context appContext;
    /**
     * Scanner callbacks add to these category lists through onJunkFound, under this model's lock,
     * which the size getters hold while they sum.
     */
    private List<BaseJunkInfo> appCacheJunk = Collections.synchronizedList(new ArrayList<BaseJunkInfo>());
    private List<BaseJunkInfo> residualJunk = Collections.synchronizedList(new ArrayList<BaseJunkInfo>());
    private List<BaseJunkInfo> obsoleteApks = Collections.synchronizedList(new ArrayList<BaseJunkInfo>());
    private List<BaseJunkInfo> adCacheJunk = Collections.synchronizedList(new ArrayList<BaseJunkInfo>());
    private List<BaseJunkInfo> tmpJunk = Collections.synchronizedList(new ArrayList<BaseJunkInfo>());
    /**
     * A plain list changed only in dispatchMessage, which runs on the looper of the thread that
     * created the CleanHandler.
     */
    private List<RunningAppInfo> runningApps = new ArrayList<>();
    /**
     * Cache for getInstalledPackages; startScan empties it so that the next call queries
     * PackageManager again.
     */
    private List<PackageInfo> installedPackages = new ArrayList<>();

    /**
     * Per-category completion flags: startScan resets them, and onScanFinished and dispatchMessage
     * set them. isScanFinished needs the first six.
     */
    private boolean appCacheDone = false;
    private boolean residualDone = false;
    private boolean obsoleteDone = false;
    private boolean adCacheDone = false;
    /**
     * Ad cache and temp/log results are announced together by whichever of these two flags is set
     * second.
     */
    private boolean tmpLogDone = false;
    private boolean ramDone = false;
    /**
     * Set by the junk cleaner's done event and by memory message 5; the clean completes only when
     * both are true.
     */
    private boolean junkDone = false;
    private boolean memDone = false;

    /**
     * Byte counters for the running clean. startClean resets them, and progress events and
     * messages overwrite them with the cleaners' figures.
     */
    private long junkCleanedBytes = 0;
    private long junkTotalBytes = 0;
    private long memCleanedBytes;
    private long memTotalBytes = 0;

    private AppCacheScanner appCacheScanner;
    private ResidualJunkScanner residualScanner;
    private AdCacheScanner adCacheScanner;

    private JunkCleaner junkCleaner;
    private boolean scanning = false;
    private boolean cleanStarted = false;

    public static CleanModel getInstance() {
        if (null == instance) {
            instance = new CleanModel();
            // Registering only when the instance is created keeps EventBus from receiving a second
            // registration of the same object.
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * Posted when a scan category finishes, carrying the category's type.
     */
    public static class JunkTypeEvent {
        public final JunkType junkType;

        public JunkTypeEvent(JunkType junkType) {
            this.junkType = junkType;
        }
    }

    /**
     * Carries combined memory and junk bytes, cleaned so far over the total.
     */
    public static class CleanProgressEvent {
        public final long cleanedBytes;
        public final long totalBytes;

        public CleanProgressEvent(long cleanedBytes, long totalBytes) {
            this.cleanedBytes = cleanedBytes;
            this.totalBytes = totalBytes;
        }
    }

    public static class CleanCompleteEvent {
    }

    /**
     * These getters hand out the live lists, so callers see later additions and should hold a
     * synchronized list's lock while iterating it.
     */
    public List<BaseJunkInfo> getAppCacheJunk() {
        return appCacheJunk;
    }

    public List<BaseJunkInfo> getResidualJunk() {
        return residualJunk;
    }

    public List<BaseJunkInfo> getAdCacheJunk() {
        return adCacheJunk;
    }

    public List<BaseJunkInfo> getObsoleteApks() {
        return obsoleteApks;
    }

    public List<RunningAppInfo> getRunningApps() {
        return runningApps;
    }

    public List<BaseJunkInfo> getTmpJunk() {
        return tmpJunk;
    }

    public boolean isScanFinished() {
        // Covers only the scan; the clean flags junkDone and memDone are not part of it.
        return appCacheDone && residualDone && obsoleteDone && adCacheDone && tmpLogDone && ramDone;
    }

    public synchronized void startScan(Context context) {
        Logger.log("CleanModel", "startScan()");
        // Stops and drops any previous scanners before the flags and lists are reset, so a new
        // scan starts from a clean state.
        stopScan();

        scanning = true;
        appCacheDone = false;
        residualDone = false;
        obsoleteDone = false;
        adCacheDone = false;
        tmpLogDone = false;
        ramDone = false;

        // Stored for the scanners and for getInstalledPackages, which uses it to reach
        // PackageManager.
        appContext = context.getApplicationContext();

        installedPackages.clear();

        Logger.log("CleanModel", "initialized call startScanningTasks()");

        startScanningTasks();

    }

    /**
     * Queries PackageManager only while the cache is empty, so an empty or failed result is
     * retried on the next call. Any exception, including one raised before appContext is set,
     * leaves an empty list. Callers get a copy they can change without touching the cache.
     */
    public synchronized List<PackageInfo> getInstalledPackages() {
        try {
            if (installedPackages.size() == 0) {
                List<PackageInfo> list = appContext.getPackageManager().getInstalledPackages(0);
                if (null != list && list.size() > 0) {
                    installedPackages.addAll(list);
                }
            }
        } catch (Exception e) {
        }
        return new ArrayList<>(installedPackages);
    }

    @Override
    public synchronized void onScanIdle() {
    }

    /**
     * Routes each item to its category list and reposts it on EventBus. GALLERY_THUMB items share
     * tmpJunk with TMP_LOG, and a type not listed here is neither stored nor posted.
     */
    @Override
    public synchronized void onJunkFound(BaseJunkInfo junk) {
        JunkType type = junk.getType();

        if (type == JunkType.AD_CACHE) {
            adCacheJunk.add(junk);
            EventBus.getDefault().post(junk);
        } else if (type == JunkType.TMP_LOG) {
            tmpJunk.add(junk);
            EventBus.getDefault().post(junk);
        } else if (type == JunkType.APP_RESIDUAL) {
            residualJunk.add(junk);
            EventBus.getDefault().post(junk);
        } else if (type == JunkType.APP_CACHE) {
            appCacheJunk.add(junk);
            EventBus.getDefault().post(junk);
        } else if (type == JunkType.GALLERY_THUMB) {
            tmpJunk.add(junk);
            EventBus.getDefault().post(junk);
        } else if (type == JunkType.OBSOLETE_APK) {
            obsoleteApks.add(junk);
            EventBus.getDefault().post(junk);
        }
    }

    @Override
    public synchronized void onScanFinished(JunkType type) {
        if (type == JunkType.AD_CACHE) {
            adCacheDone = true;
            if (tmpLogDone) {
                EventBus.getDefault().post(new JunkTypeEvent(JunkType.AD_CACHE));
            }
        } else if (type == JunkType.TMP_LOG) {
            tmpLogDone = true;
            if (adCacheDone) {
                EventBus.getDefault().post(new JunkTypeEvent(JunkType.AD_CACHE));
            }
        } else if (type == JunkType.APP_RESIDUAL) {
            residualDone = true;
            EventBus.getDefault().post(new JunkTypeEvent(JunkType.APP_RESIDUAL));
        } else if (type == JunkType.APP_CACHE) {
            appCacheDone = true;
            EventBus.getDefault().post(new JunkTypeEvent(JunkType.APP_CACHE));
        } else if (type == JunkType.OBSOLETE_APK) {
            obsoleteDone = true;
            EventBus.getDefault().post(new JunkTypeEvent(JunkType.OBSOLETE_APK));
        }
    }

    private synchronized void startScanningTasks() {
        Logger.log("CleanModel", "startScanningTasks()");

        // Lists are cleared before any scanner starts, so no result from the new scan can be
        // wiped.
        appCacheJunk.clear();
        residualJunk.clear();
        obsoleteApks.clear();
        adCacheJunk.clear();
        tmpJunk.clear();

        // The CleanHandler is bound to the calling thread's looper, so this must run on a thread
        // that has one.
        MemoryScanner.INSTANCE.scan(new CleanHandler());

        appCacheScanner = new AppCacheScanner(this, appContext.getApplicationContext(), "appcache");
        appCacheScanner.start();

        residualScanner = new ResidualJunkScanner(this, appContext.getApplicationContext(), "residualJunk");
        residualScanner.start();

        adCacheScanner = new AdCacheScanner(this, appContext.getApplicationContext(), "adCache");
        adCacheScanner.start();
    }

    /**
     * Stops each scanner that exists and drops the reference; with nothing running, it only clears
     * scanning.
     */
    public synchronized void stopScan() {
        Logger.log("CleanModel", "stopScan()");

        if (null != appCacheScanner) {
            appCacheScanner.stop();
            appCacheScanner = null;
        }

        if (null != residualScanner) {
            residualScanner.stop();
            residualScanner = null;
        }

        if (null != adCacheScanner) {
            adCacheScanner.stop();
            adCacheScanner = null;
        }

        scanning = false;
    }

    public synchronized long getTotalSize() {
        long totalSize = 0;
        for (JunkInfo junk : appCacheJunk) {
            totalSize += junk.getSize();
        }
        for (JunkInfo junk : residualJunk) {
            totalSize += junk.getSize();
        }
        for (JunkInfo junk : obsoleteApks) {
            totalSize += junk.getSize();
        }
        for (JunkInfo junk : adCacheJunk) {
            totalSize += junk.getSize();
        }
        for (JunkInfo junk : tmpJunk) {
            totalSize += junk.getSize();
        }

        // Running apps add memorySize times 1024 here, while getSelectedSize adds their getSize().
        for (RunningAppInfo app : runningApps) {
            totalSize += app.memorySize * 1024;
        }
        return totalSize;
    }

    public synchronized long getSelectedSize() {
        // Counts only selected items; running apps contribute getSize(), the same value startClean
        // uses for memTotalBytes.
        long selectedSize = 0;
        for (BaseJunkInfo junk : appCacheJunk) {
            if (junk.isSelected()) selectedSize += junk.getSize();
        }
        for (BaseJunkInfo junk : residualJunk) {
            if (junk.isSelected()) selectedSize += junk.getSize();
        }
        for (BaseJunkInfo junk : obsoleteApks) {
            if (junk.isSelected()) selectedSize += junk.getSize();
        }
        for (BaseJunkInfo junk : adCacheJunk) {
            if (junk.isSelected()) selectedSize += junk.getSize();
        }
        for (BaseJunkInfo junk : tmpJunk) {
            if (junk.isSelected()) selectedSize += junk.getSize();
        }

        for (BaseJunkInfo app : runningApps) {
            if (app.isSelected()) selectedSize += app.getSize();
        }
        return selectedSize;
    }

    /**
     * Static, so it holds no reference to a CleanModel; it forwards every message to the
     * singleton.
     */
    private static final class CleanHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            getInstance().dispatchMessage(message);
        }
    }

    /**
     * Handles codes from the memory scanner and cleaner without taking the model's lock; unlisted
     * codes are ignored.
     */
    void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 0: // memory scan started
                runningApps.clear();
                break;
            case 1: // running app found
                runningApps.add((RunningAppInfo) msg.obj);
                EventBus.getDefault().post(msg.obj);
                break;
            case 2: // memory scan finished
                ramDone = true;
                EventBus.getDefault().post(new JunkTypeEvent(JunkType.RAM_JUNK));
                break;
            case 4: // memory clean progress
                // arg1 is the amount cleaned and arg2 the total, both multiplied by 1024 before
                // use.
                applyMemoryCleanResult(msg.arg1, msg.arg2);
                break;
            case 5: // memory clean finished
                Logger.log("CleanModel", "clean mem finished");
                memDone = true;
                tryFinishClean();
                break;
        }
    }

    /**
     * Whichever side finishes second triggers completion: if junk finishes first, nothing is
     * posted until message 5 sets memDone.
     */
    private void tryFinishClean() {
        if (junkDone && memDone) {
            postCleanComplete();
        }
    }

    private void postCleanProgress() {
        // With 2,097,152 memory bytes and 500,000 junk bytes cleaned out of 4,194,304 and
        // 1,000,000, the event carries 2,597,152 of 5,194,304.
        EventBus.getDefault().post(new CleanProgressEvent(memCleanedBytes + junkCleanedBytes, junkTotalBytes + memTotalBytes));
    }

    private void postCleanComplete() {
        EventBus.getDefault().post(new CleanCompleteEvent());
    }

    private void applyMemoryCleanResult(int result, int total) {
        // The long literal keeps the multiplication out of int range: 3,000,000 × 1024 would
        // overflow an int.
        memTotalBytes = 1024L * total;
        memCleanedBytes = 1024L * result;
        postCleanProgress();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(JunkCleaner.JunkCleanStartEvent event) {
    }

    /**
     * Delivered on the main thread, so it writes the counters on the same thread as the memory
     * handler messages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(JunkCleaner.JunkCleanProgressEvent event) {
        junkCleanedBytes = event.cleaned;
        junkTotalBytes = event.total;

        postCleanProgress();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(JunkCleaner.JunkCleanDoneEvent event) {
        Logger.log("CleanModel", "clean junk finished");
        junkDone = true;
        tryFinishClean();
    }

    /**
     * Resets both done flags and collects every selected item before starting the two cleaners, so
     * completion waits for this round only.
     */
    public void startClean() {
        junkDone = false;
        memDone = false;

        List<BaseJunkInfo> selectedJunk = new ArrayList<>();
        List<RunningAppInfo> selectedRam = new ArrayList<>();

        for (BaseJunkInfo junk : appCacheJunk) {
            if (junk.isSelected()) selectedJunk.add(junk);
        }
        for (BaseJunkInfo junk : residualJunk) {
            if (junk.isSelected()) selectedJunk.add(junk);
        }
        for (BaseJunkInfo junk : obsoleteApks) {
            if (junk.isSelected()) selectedJunk.add(junk);
        }
        for (BaseJunkInfo junk : adCacheJunk) {
            if (junk.isSelected()) selectedJunk.add(junk);
        }
        for (BaseJunkInfo junk : tmpJunk) {
            if (junk.isSelected()) selectedJunk.add(junk);
        }
        for (RunningAppInfo app : runningApps) {
            if (app.isSelected()) selectedRam.add(app);
        }

        if (null != junkCleaner) {
            // An earlier JunkCleaner is cancelled before the reference is replaced by the new one
            // below.
            junkCleaner.cancel();
        }

        // The totals are the sums of what is selected and the cleaned counters start at 0. Later
        // progress messages and events then overwrite them.
        junkTotalBytes = 0;
        memTotalBytes = 0;

        for (RunningAppInfo app : selectedRam) {
            memTotalBytes += app.getSize();
        }

        for (BaseJunkInfo junk : selectedJunk) {
            junkTotalBytes += junk.getSize();
        }

        memCleanedBytes = 0;
        junkCleanedBytes = 0;
        junkCleaner = new JunkCleaner(selectedJunk, "junkClean");
        // The JunkCleaner gets its own list of the selected items, so later changes to the
        // category lists do not change what it cleans.
        junkCleaner.start();


        //ram cleaner
        MemoryScanner.MemoryCleaner.clean(selectedRam, new CleanHandler());
    }

}
