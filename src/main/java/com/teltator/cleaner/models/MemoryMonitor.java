/*
 * Takes system memory readings from ActivityManager: init stores the application context and a
 * first reading, and startUpdates then repeats the reading on a Timer thread.
 */
package com.teltator.cleaner.models;

import android.app.ActivityManager;
import android.content.Context;

import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that refreshes one shared MemoryInfo on a timer thread and posts each reading to
 * EventBus as an event in a MemoryInfo of its own.
 */
public class MemoryMonitor {

    private Context context;
    private ActivityManager activityManager;
    private Timer timer;
    private ActivityManager.MemoryInfo memoryInfo;
    private static MemoryMonitor instance;
    private static final String TAG = MemoryMonitor.class.getSimpleName();

    public static MemoryMonitor getInstance() {
        if (instance == null) {
            instance = new MemoryMonitor();
        }
        return instance;
    }

    /**
     * Must run before startUpdates or getMemoryInfo, since the timer task and the getter use the
     * ActivityManager and MemoryInfo set here.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
    }

    private MemoryMonitor() {
    }

    /**
     * Returns the shared object that every tick overwrites on the timer thread, so its fields can
     * change while a caller reads them.
     */
    public ActivityManager.MemoryInfo getMemoryInfo() {
        return memoryInfo;
    }

    public synchronized void startDefaultUpdates() {
        // 4 * 1000 is a reading every four seconds.
        startUpdates(4 * 1000);
    }

    public synchronized void startUpdates(long intervalPeriodMils) {
        // Only the first call creates the timer; later calls, even with another interval, leave it
        // as it is, and the first reading comes one interval after the call.
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Logger.info(TAG, "run:" + Thread.currentThread().getName());
                        // The shared MemoryInfo of getMemoryInfo is overwritten on every tick, so
                        // each event gets its own, which no later tick touches.
                        activityManager.getMemoryInfo(memoryInfo);
                        ActivityManager.MemoryInfo eventInfo = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(eventInfo);
                        EventBus.getDefault().post(new MemoryInfoEvent(eventInfo));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, intervalPeriodMils, intervalPeriodMils);
        }
    }

    /**
     * The event subscribers receive; each one carries its own reading.
     */
    public static class MemoryInfoEvent {
        public final ActivityManager.MemoryInfo memoryInfo;

        public MemoryInfoEvent(ActivityManager.MemoryInfo memoryInfo) {
            this.memoryInfo = memoryInfo;
        }
    }
}
