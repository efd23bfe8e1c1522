package com.teltator.cleaner.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.teltator.cleaner.receivers.KeepPullReceiver;
import com.teltator.utils.logging.Logger;

/**
 * Keeps a long-running service coming back: on its creation an inexact repeating alarm is armed
 * that sends KeepPullReceiver a broadcast, which starts the service again if it was killed.
 */
public class ServiceHelper {

    private static final long PULL_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    public static void onServiceCreate(Service service, String tag) {
        Logger.log(tag, "onServiceCreate, arming the keep-alive alarm");
        Intent intent = new Intent(service, KeepPullReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + PULL_INTERVAL, PULL_INTERVAL, pendingIntent);
    }
}
