/*
 * Tracks battery state as a process-wide singleton. It keeps the latest BatteryStatus posted on
 * EventBus and derives from it the percent, the charging state, a charge-time estimate and a
 * minutes estimate scaled by a memory factor read from /proc/meminfo. init must run first: it
 * fetches the system services, registers with EventBus and starts a background HandlerThread,
 * where requestMonitor runs monitorRunnable to refresh the factor and the power consumer list and
 * then post a Token. After a full charge on a plugged device, a main-thread "tickle" loop posts
 * Update events every minute for up to 15 minutes. powerConsumers is written under the instance
 * lock and read through the synchronized getter.
 */
package com.teltator.cleaner.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.os.PowerProfile;
import com.teltator.cleaner.utils.ReflectUtil;
import com.teltator.cleaner.values.BatteryStatus;
import com.teltator.cleaner.values.Token;
import com.teltator.cleaner.values.Update;
import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Extends PhoneStateListener so that onSignalStrengthsChanged can update signalLevel when the
 * platform delivers signal changes to it.
 */
public class BatteryStatusMonitor extends PhoneStateListener {
    private static BatteryStatusMonitor instance;
    private Context appContext;
    private BatteryManager batteryManager;
    private TelephonyManager telephonyManager;
    private PowerManager powerManager;
    private int signalLevel = 0;
    /**
     * Stays null until the first BatteryStatus event arrives, and every getter that reads it
     * returns 0 until then.
     */
    private BatteryStatus lastBatteryStatus;

    /**
     * When true, both AsyncTasks reschedule themselves on the main handler 30 minutes after they
     * finish.
     */
    private boolean periodicRefreshEnabled = false;

    /**
     * Wall-clock milliseconds at which the tickle loop started; 0 means the loop is stopped, and
     * getRemainingTickleSeconds relies on that.
     */
    private long tickleStartTime = 0;
    /**
     * Volatile because the worker thread, AsyncTask callbacks on the main thread and
     * getBatteryFactor callers all write or read it; 0 means no factor has been computed yet.
     */
    private volatile double factor = 0;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private PowerProfile powerProfile;
    private Handler workerHandler;
    private MonitorThread monitorThread;

    private List<BatteryUsageEntry> powerConsumers;
    private PowerConsumerLoader consumerLoader;

    /**
     * Runs on the main looper, posting one Update per run and rescheduling itself every
     * TICKLE_DELAY until the 15-minute window runs out. Removing before posting keeps at most one
     * pending copy, even if startTickle posted again while a delayed run was waiting.
     */
    private Runnable tickleRunnable = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new Update());
            if (getRemainingTickleSeconds() > 0) {
                mainHandler.removeCallbacks(tickleRunnable);
                mainHandler.postDelayed(tickleRunnable, TICKLE_DELAY);
            }
        }
    };

    /**
     * Launches a CalculateFactorTask on the shared thread pool; any exception from starting the
     * task is swallowed, so a failed launch simply leaves the old factor in place.
     */
    private Runnable factorRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                new CalculateFactorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Launches a ReadBatteryStatsTask on the shared thread pool; launch failures are swallowed
     * like in factorRunnable.
     */
    private Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                new ReadBatteryStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Runs on the monitor thread. Both updates happen under the instance lock, so
     * getPowerConsumers blocks rather than reading mid-refresh, and the Token is posted only after
     * the new values are in place.
     */
    private Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long start = System.currentTimeMillis();
                synchronized (BatteryStatusMonitor.this) {
                    factor = readMemoryFactor();
                    powerConsumers = consumerLoader.load();
                }
                Logger.log("BatteryStatusMonitor", "monitorTask cost:" + (System.currentTimeMillis() - start) + "ms");
                EventBus.getDefault().post(new Token());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BatteryStatusMonitor() {
    }

    /**
     * Lazily creates the single instance; init(Context) must still be called before the monitor
     * refreshes anything.
     */
    public static BatteryStatusMonitor getInstance() {
        if (null == instance) {
            instance = new BatteryStatusMonitor();
        }
        return instance;
    }

    public int getPlugType() {
        return lastBatteryStatus != null ? lastBatteryStatus.plugged : 0;
    }

    public int getBatteryTemperature() {
        return lastBatteryStatus != null ? lastBatteryStatus.temperature : 0;
    }

    public int getPercent() { //from 0 to 100
        // Float division avoids integer truncation before scaling: level 3 with scale 4 gives 0.75
        // * 100 = 75, and the cast then drops any fraction.
        return lastBatteryStatus != null ? (int) ((float) lastBatteryStatus.level / lastBatteryStatus.scale * 100f) : 0;
    }

    public boolean isCharging() {
        // True whenever any power source is plugged in, whatever the battery is actually doing.
        return getPlugType() != 0;
    }

    public int getEstimatedChargeTime() {
        // AC uses 90 units per missing percent; every other plug type, and no plug at all, uses
        // 144. At 40% on AC the result is 90 * 60 = 5400.
        int speed = getPlugType() == BatteryManager.BATTERY_PLUGGED_AC ? 90 : 144;
        return speed * (100 - getPercent());
    }

    public int getBatteryFactor() {
        // With no status yet there is no level to scale, so the estimate is 0.
        if (null == lastBatteryStatus) {
            return 0;
        }

        if (factor == 0) {
            // A missing factor is read synchronously here, on the caller's thread, instead of
            // waiting for the background refresh.
            factor = BatteryStatusMonitor.readMemoryFactor();
        }
        // Maps the memory ratio onto 0.5–1, so even a ratio of 0 keeps half of the base estimate;
        // a ratio of 0.4 gives 0.7.
        double finalFactor = 0.5 * factor + 0.5;
        Log.d("BatteryStatusMonitor", "factor():" + finalFactor);

        // 36 hours, in minutes, scaled by the battery level
        return (int) (finalFactor * (36.0 * lastBatteryStatus.level / lastBatteryStatus.scale * 60.0));
    }

    // share of free, buffered and cached memory in the total memory
    private static double readMemoryFactor() {
        // Stays 0 if reflection or the read fails, which getBatteryFactor treats as "not computed"
        // and retries on its next call.
        double factor = 0;
        try {
            // Process.readProcLines is reached through ReflectUtil; it fills the long array with
            // the values of the listed /proc/meminfo fields, in the order the names are given.
            Method method = ReflectUtil.getMethod("android.os.Process", "readProcLines", String.class, String[].class, long[].class);
            String[] meminfoFields = new String[]{"MemTotal:", "MemFree:", "Buffers:", "Cached:"};
            long[] meminfo = new long[meminfoFields.length];
            meminfo[0] = 30;    //MemTotal
            meminfo[1] = -30;   //MemFree
            method.invoke(null, "/proc/meminfo", meminfoFields, meminfo);
            for (int i = 0; i < meminfo.length; i++) {
                Log.d("BatteryStatusMonitor", "outSizes[" + i + "]:" + meminfo[i]);
            }
            // Free + buffers + cached over total: with 2,000,000 total, 300,000 free, 100,000
            // buffers and 600,000 cached, the factor is 1,000,000 / 2,000,000 = 0.5.
            factor = (meminfo[1] + meminfo[2] + meminfo[3]) * 1.0 / meminfo[0];
        } catch (Exception e) {
        }
        return factor;
    }

    public void init(Context context) {
        // Keeping the application context means the singleton never holds on to the caller's own
        // context.
        appContext = context.getApplicationContext();
        batteryManager = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
        powerProfile = new PowerProfile(appContext);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // Registering a second time would make EventBus throw, so init is meant to run once per
        // process.
        EventBus.getDefault().register(this);
        consumerLoader = new PowerConsumerLoader(context);
        // Must come after consumerLoader is set, because monitorRunnable calls
        // consumerLoader.load() on the new thread.
        startMonitorThread();
    }

    /**
     * Compares the incoming status with the stored one to start or stop the tickle loop.
     * lastBatteryStatus is replaced only at the end, so isCharging and getPercent here still
     * describe the previous status.
     */
    @Subscribe
    public void onEvent(BatteryStatus batteryStatus) {
        Log.d("BatteryStatusMonitor", "BatteryStatus event");

        if (null != lastBatteryStatus) {
            int oldPercent = getPercent();
            int percent = (int) ((float) batteryStatus.level / batteryStatus.scale * 100f);
            Log.d("BatteryStatusMonitor", "BatteryStatus event, oldPercent:" + oldPercent + ", new Percent:" + percent);

            if (!isCharging() && batteryStatus.plugged == 0 || !isCharging() || batteryStatus.plugged == 0 || percent - oldPercent <= 0) {
            }

            // The device was unplugged and is now plugged in at 100%, so the full-charge loop
            // starts.
            if (!isCharging() && (batteryStatus.plugged != 0) && percent == 100) {
                Log.d("BatteryStatusMonitor", "start start tickle");
                startTickle();
            } else if (isCharging() && (batteryStatus.plugged == 0)) {
                // The device was plugged in and is now unplugged, so the loop stops and the
                // remaining time drops to 0.
                stopTickle();
            } else if (isCharging() && (oldPercent != 100 && percent == 100)) {
                // The device stayed plugged in while the level crossed into 100, for example from
                // 99; a status that was already 100 does not restart the loop.
                Log.d("BatteryStatusMonitor", "full start tickle");
                startTickle();
            }
        } else {
            int percent = (int) ((float) batteryStatus.level / batteryStatus.scale * 100f);
            // On the first event there is no earlier state to compare with, so the loop starts
            // only if the device is already plugged in and full.
            if (batteryStatus.plugged != 0 && percent == 100) {
                Log.d("BatteryStatusMonitor", "first launch --> start start tickle");
                startTickle();
            }
        }

        // Stored last so that every comparison above used the previous status.
        lastBatteryStatus = batteryStatus;
    }

    private static final long TICKLE_DELAY = 60000; // check every 60 seconds
    /**
     * 900 seconds. With the 60-second delay, Update is posted at 0, 60, …, 900 seconds, which is
     * about 16 posts before the remaining time reaches 0 and the loop ends.
     */
    private static final long TICKLE_TIMEOUT = 15 * 60; // seconds

    /**
     * Resets the start time, so calling this while the loop is running restarts the full 15-minute
     * window.
     */
    private void startTickle() {
        tickleStartTime = System.currentTimeMillis();
        mainHandler.post(tickleRunnable);
    }

    private void stopTickle() {
        // Removing the pending run first means no queued tickle fires after tickleStartTime is
        // reset to 0.
        mainHandler.removeCallbacks(tickleRunnable);
        tickleStartTime = 0;
    }

    /**
     * Get the remaining tickle time in seconds.
     *
     * @return 0 if stop, otherwise, positive value.
     */
    public int getRemainingTickleSeconds() {
        if (0 != tickleStartTime) {
            // Elapsed milliseconds are cut to whole seconds: started 125,400 ms ago gives 900 -
            // 125 = 775.
            long remaining = TICKLE_TIMEOUT - (System.currentTimeMillis() - tickleStartTime) / 1000;
            if (remaining >= 0) {
                return (int) remaining;
            }
        }
        return 0;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);

        Log.d("BatteryStatusMonitor", "onSignalStrengthsChanged strength:" + signalStrength.getGsmSignalStrength());
        // SignalStrength.getLevel needs API 23. On older versions signalLevel keeps its previous
        // value, which starts at 0.
        if (Build.VERSION.SDK_INT >= 23) {
            signalLevel = signalStrength.getLevel();
        }
    }

    /**
     * Reloads the power consumer list off the main thread at background priority; onPostExecute
     * runs back on the main thread.
     */
    private class ReadBatteryStatsTask extends AsyncTask<Void, Void, Boolean> {

        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("BatteryStatusMonitor", "ReadBatteryStatsTask onPreExecute");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            Log.d("BatteryStatusMonitor", "ReadBatteryStatsTask doInBackground");
            try {
                synchronized (BatteryStatusMonitor.this) {
                    powerConsumers = consumerLoader.load();
                }
                // Only a load that returns normally counts as success; an exception is logged and
                // reported as false, so no Token is posted for it.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Log.d("BatteryStatusMonitor", "ReadBatteryStatsTask onPostExecute result:" + result);
            if (result) {
                // notify refresh
                EventBus.getDefault().post(new Token());
            }

            if (periodicRefreshEnabled && null != mainHandler) {
                mainHandler.removeCallbacks(statsRunnable);
                // 30 minutes = 1,800,000 ms; removing first keeps a single pending refresh.
                mainHandler.postDelayed(statsRunnable, 1 * 30 * 60 * 1000);
            }
        }
    }

    /**
     * Recomputes the memory factor in the background and hands it to the main thread.
     */
    private class CalculateFactorTask extends AsyncTask<Void, Void, Double> {

        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("BatteryStatusMonitor", "CalculateFactorTask onPreExecute");
        }

        @Override
        protected Double doInBackground(Void... params) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            Log.d("BatteryStatusMonitor", "CalculateFactorTask doInBackground");
            return readMemoryFactor();
        }

        protected void onPostExecute(Double result) {
            super.onPostExecute(result);

            Log.d("BatteryStatusMonitor", "CalculateFactorTask onPostExecute factor:" + result);
            // Assigned on the main thread. Reposting lastBatteryStatus makes subscribers,
            // including this monitor's own onEvent, recompute from the new factor; since the
            // status equals the stored one, onEvent sees no percent change.
            factor = result;

            if (null != lastBatteryStatus) {
                // notify refresh
                EventBus.getDefault().post(lastBatteryStatus);
            }

            if (periodicRefreshEnabled && null != mainHandler) {
                mainHandler.removeCallbacks(factorRunnable);
                mainHandler.postDelayed(factorRunnable, 1 * 30 * 60 * 1000);
            }
        }
    }

    /**
     * Synchronized so that a caller waits while monitorRunnable or ReadBatteryStatsTask is
     * replacing the list; it returns the stored list itself, which is null before the first load.
     */
    public synchronized List<BatteryUsageEntry> getPowerConsumers() {
        return powerConsumers;
    }

    /**
     * Runs only once, while monitorThread is null. getLooper blocks until the new thread has
     * prepared its looper, so workerHandler is ready when this returns.
     */
    public void startMonitorThread() {
        if (null == monitorThread) {
            monitorThread = new MonitorThread();
            monitorThread.start();
            workerHandler = new Handler(monitorThread.getLooper());
        }
    }

    public void requestMonitor() {
        if (null != workerHandler) {
            // Dropping any queued run before posting collapses repeated requests into one pending
            // refresh; nothing happens before startMonitorThread has run.
            workerHandler.removeCallbacks(monitorRunnable);
            workerHandler.post(monitorRunnable);
        }
    }

    /**
     * A background-priority HandlerThread named "DAM" that serves only workerHandler.
     */
    private class MonitorThread extends HandlerThread {
        public MonitorThread() {
            super("DAM", Process.THREAD_PRIORITY_BACKGROUND);
        }
    }
}
