/*
 * Creates StayService so it arms the configs' alarms, then finds an alarm by the action saved in
 * its PendingIntent and fires it through the shadow AlarmManager. Because the configs' work thread
 * does the checking, the test polls for the outcome. The boost test follows the started-service
 * intent back into StayService and inspects the notification it posts; the restart test waits for
 * the same alarm to be armed again.
 */
package com.teltator.cleaner.receivers;

import com.teltator.cleaner.AppTestCase;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.teltator.cleaner.services.StayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ConfigInfoReceiverTest extends AppTestCase {

    @Test
    public void phoneBoostAlarmWithFullMemoryPostsBoostNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 4 GiB total and 200 MiB free, so under 5 percent of memory is available.
        memoryInfo.totalMem = 4L << 30;
        memoryInfo.availMem = 200L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);

        // StayService arms the configs' alarms when it is created.
        ServiceController<StayService> stayService = Robolectric.buildService(StayService.class).create();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm boostAlarm = alarm("action_config_phone_boost");
        assertNotNull(boostAlarm);

        // Drops the services started during create, so the loop sees only starts caused by the
        // alarm.
        shadowOf(app).clearStartedServices();
        shadowOf(alarmManager).fireAlarm(boostAlarm);
        ShadowLooper.idleMainLooper();
        // The check runs on the configs' work thread and then starts StayService with its action.
        Intent notify = null;
        // Each call pops one started service. Null means none yet, so the loop sleeps 50 ms; other
        // actions are skipped without waiting, for up to 100 rounds.
        for (int i = 0; i < 100 && notify == null; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                Thread.sleep(50);
            } else if ("action_phone_boost_notify".equals(started.getAction())) {
                notify = started;
            }
        }
        assertNotNull(notify);

        // Delivers the notify intent to the same service instance with flags 0 and start id 1.
        stayService.withIntent(notify).startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 0.
        Notification boost = shadowOf(manager).getNotification(0);
        assertNotNull(boost);
        assertEquals("Boost", shadowOf(boost.contentIntent).getSavedIntent().getStringExtra("intent_goto"));
    }

    @Test
    public void autoRestartCheckBelowItsConditionArmsTheNextCheck() throws Exception {
        Robolectric.buildService(StayService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm("action_config_auto_restart"));
        ShadowLooper.idleMainLooper();
        // No app restarts itself here; the scans run on the configs' work thread.
        ShadowAlarmManager.ScheduledAlarm next = null;
        // Polls up to 100 times at 50 ms for a scheduled alarm with the auto restart action.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            next = alarm("action_config_auto_restart");
        }
        assertNotNull(next);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent's saved intent has the given action.
     * Alarms without an operation are skipped, and null means none matched.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
