/*
 * Shared base for the feature configs. It holds five public settings with defaults, which
 * ConfigHelper overwrites from remote values, along with the context and prefs each subclass's
 * init sets. It also provides alarm scheduling to ConfigInfoReceiver, one background thread shared
 * by every subclass, and string storage in prefs.
 */
package com.teltator.cleaner.models.config;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.teltator.cleaner.receivers.ConfigInfoReceiver;

public abstract class ConfigBase {

    public int alarmType;
    public boolean mainSwitch = true;
    public int mainPercent = 100;
    public int frequency = 3;
    /**
     * In milliseconds, since subclasses compare it with System.currentTimeMillis() differences;
     * the default is 20 seconds.
     */
    public long interval = 20 * 1000L;
    public int condition = 90;

    protected Context context;
    protected SharedPreferences prefs;

    protected void scheduleAlarm(Context context, String action, long time) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ConfigInfoReceiver.class);
        intent.setAction(action);
        // Request code 0 and the action identify the PendingIntent, so each action has one alarm;
        // FLAG_CANCEL_CURRENT together with cancel makes a new call replace the old time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pendingIntent);
        // RTC uses wall-clock time and does not wake a sleeping device, so the alarm may fire
        // late.
        alarm.set(AlarmManager.RTC, time, pendingIntent);
    }

    private final class WorkThread extends HandlerThread {
        public WorkThread() {
            super("CommonWorkThread", Process.THREAD_PRIORITY_BACKGROUND);
        }
    }

    /**
     * Static, so every subclass shares one thread and one Handler, created on the first post.
     * Tasks therefore run one at a time in post order.
     */
    protected static WorkThread workThread;

    protected static Handler workHandler;

    protected void postOnWorkThread(Runnable runnable, long delayMs) {
        if (workThread == null) {
            workThread = new WorkThread();
            workThread.start();
        }
        if (workHandler == null) {
            workHandler = new Handler(workThread.getLooper());
        }
        workHandler.postDelayed(runnable, delayMs);
    }

    /**
     * Does nothing if init has not set prefs yet.
     */
    protected void saveString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    protected String getString(String key) {
        if (prefs != null && prefs.contains(key)) {
            return prefs.getString(key, null);
        }
        return null;
    }


}
