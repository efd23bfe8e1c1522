package com.teltator.cleaner.services;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.notification.NotificationEntry;
import com.teltator.cleaner.models.notification.NotificationModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationCleanServiceTest extends AppTestCase {

    @Test
    public void postedNotificationMovesFromBarIntoCleaner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AppDatabase(app).setNotificationCleanEnabled(true);
        final boolean[] loaded = {false};
        NotificationModel.getInstance(app).addLoadListener(new NotificationModel.OnLoadFinishedListener() {
            @Override
            public void onLoaded() {
                loaded[0] = true;
            }
        });
        NotificationCleanService service = Robolectric.buildService(NotificationCleanService.class).create().get();
        // The service loads the stored notifications in the background first.
        for (int i = 0; i < 100 && !loaded[0]; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        Notification notification = new Notification.Builder(app)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Sale")
                .setContentText("50% off today")
                .build();
        StatusBarNotification sbn = new StatusBarNotification("com.example.shop", "com.example.shop", 7, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 1000L);
        shadowOf(service).addActiveNotification(sbn);

        service.onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper();

        assertEquals(0, service.getActiveNotifications().length);
        List<NotificationEntry> held = NotificationModel.getInstance(app).getNotifications();
        assertEquals(1, held.size());
        assertEquals("com.example.shop", held.get(0).packageName);
        assertEquals("Sale", held.get(0).title);
        assertEquals("50% off today", held.get(0).content);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification own = shadowOf(manager).getNotification(4140);
        assertNotNull(own);
        assertTrue(shadowOf(own).getContentText().toString().startsWith("1 "));
    }
}
