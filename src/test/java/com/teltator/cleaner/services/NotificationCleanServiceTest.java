/*
 * Drives NotificationCleanService as the system would, by handing it StatusBarNotifications, and
 * checks where each one ends up. It is taken off the bar and held in NotificationModel, kept on
 * the bar for a whitelisted app, or left alone once the cleaner is switched off in
 * NotificationCleanSettingActivity. Before each test the singleton model and its database helper
 * are reset. The service is then created, and the test waits by sleeping and idling the main
 * looper while its background loading runs. The post helper marks a notification active on the
 * service's shadow before calling onNotificationPosted, so the service removing it shows up as a
 * drop in getActiveNotifications.
 */
package com.teltator.cleaner.services;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.activities.NotificationCleanSettingActivity;

import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.notification.NotificationAppRepository;
import com.teltator.cleaner.models.notification.NotificationDbHelper;
import com.teltator.cleaner.models.notification.NotificationEntry;
import com.teltator.cleaner.models.notification.NotificationModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationCleanServiceTest extends AppTestCase {
    /**
     * The application the helper methods use for settings, package and notification lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // the model and its database helper are per process; each test is a new process
        ReflectionHelpers.setStaticField(NotificationModel.class, "instance", null);
        // Without both resets, a model loaded in one test would carry its held notifications into
        // the next, and the exact size checks would fail.
        ReflectionHelpers.setStaticField(NotificationDbHelper.class, "instance", null);
    }

    @Test
    public void postedNotificationMovesFromBarIntoCleaner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cleaner is enabled before the service is created and before anything is posted.
        new AppDatabase(app).setNotificationCleanEnabled(true);
        // A one-element array, so the anonymous listener can set the flag that the wait loop below
        // reads.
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
            // Waits at most 100 rounds of 50 ms (about 5 s) for onLoaded. Each round also idles
            // the main looper so that callbacks queued on the main thread get to run.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        Notification notification = new Notification.Builder(app)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Sale")
                .setContentText("50% off today")
                .build();
        // Package com.example.shop, id 7, no tag, this process's uid and user, and post time 1000.
        StatusBarNotification sbn = new StatusBarNotification("com.example.shop", "com.example.shop", 7, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 1000L);
        // Registering it as active first lets the test see the service remove it: the active count
        // goes from 1 to 0.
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
        // The service posts a notification of its own under id 4140. With one held notification,
        // its text begins with the count "1 ".
        Notification own = shadowOf(manager).getNotification(4140);
        assertNotNull(own);
        assertTrue(shadowOf(own).getContentText().toString().startsWith("1 "));
    }

    @Test
    public void whitelistedAppsNotificationStaysOnTheBar() throws Exception {
        new AppDatabase(app).setNotificationCleanEnabled(true);
        // The app also gets a launcher activity, so it appears in the settings list of installed
        // apps.
        installLauncherApp("com.example.bank", "Bank");
        NotificationCleanService service = startService();
        // the settings list the installed apps, each with its whitelist switch; the user keeps the bank's
        NotificationCleanSettingActivity settings = Robolectric.buildActivity(NotificationCleanSettingActivity.class)
                .setup().get();
        RecyclerView apps = settings.findViewById(R.id.recycler_view);
        View bank = null;
        // RecyclerView creates child rows only after a measure and a layout. Each round therefore
        // sleeps, idles, lays the list out at 1080x1920 and looks for the row labelled Bank,
        // giving up after 100 rounds.
        for (int i = 0; i < 100 && bank == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            apps.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            apps.layout(0, 0, 1080, 1920);
            for (int j = 0; j < apps.getChildCount(); j++) {
                View row = apps.getChildAt(j);
                if ("Bank".equals(((TextView) row.findViewById(R.id.notification_app_name)).getText().toString())) {
                    bank = row;
                }
            }
        }
        assertNotNull(bank);
        // Clicking the row's switch stores the package in the whitelist. A new
        // NotificationAppRepository reads that back from storage.
        bank.findViewById(R.id.notification_app_switch).performClick();
        assertTrue(new NotificationAppRepository(app).isWhite("com.example.bank"));

        StatusBarNotification sbn = post(service, "com.example.bank", 3);
        // The whitelisted app's notification stays active under the same key, and the model holds
        // nothing.
        assertEquals(1, service.getActiveNotifications().length);
        assertEquals(sbn.getKey(), service.getActiveNotifications()[0].getKey());
        assertEquals(0, NotificationModel.getInstance(app).getNotifications().size());
    }

    @Test
    public void switchingTheCleanerOffStopsTheCleaning() throws Exception {
        new AppDatabase(app).setNotificationCleanEnabled(true);
        NotificationCleanService service = startService();
        post(service, "com.example.shop", 5);
        // One held notification is enough for the service to show its notification 4140.
        assertNotNull(shadowOf(notificationManager()).getNotification(4140));

        NotificationCleanSettingActivity settings = Robolectric.buildActivity(NotificationCleanSettingActivity.class)
                .setup().get();
        // The toggle switches the cleaner off: the label turns to OFF and notification 4140 is
        // removed.
        settings.findViewById(R.id.notification_toggle).performClick();
        assertEquals("OFF", ((TextView) settings.findViewById(R.id.notification_enable_text)).getText().toString());
        assertNull(shadowOf(notificationManager()).getNotification(4140));

        post(service, "com.example.shop", 6);
        // After the switch-off, the new post stays on the bar and the model still holds only the
        // first notification.
        assertEquals(1, service.getActiveNotifications().length);
        assertEquals(1, NotificationModel.getInstance(app).getNotifications().size());
    }

    private NotificationCleanService startService() throws InterruptedException {
        NotificationCleanService service = Robolectric.buildService(NotificationCleanService.class).create().get();
        // the stored notifications load and the installed apps are stored in the background
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return service;
    }

    private StatusBarNotification post(NotificationCleanService service, String pkg, int id) {
        Notification notification = new Notification.Builder(app)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Title " + id)
                .build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, 1000L + id);
        // Marked active before it is posted, the same order as in the first test, so the service's
        // removal can be observed.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper();
        return sbn;
    }

    private void installLauncherApp(String pkg, String label) {
        PackageInfo info = installApp(pkg, label);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        // The shadow package manager returns this ResolveInfo for the MAIN/LAUNCHER query, so code
        // that lists launchable apps finds the package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
