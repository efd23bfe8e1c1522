/*
 * Walks the notification cleaner from the enable prompt through access granting, then drives
 * NotificationCleanService by hand. Each post adds a StatusBarNotification to the service shadow's
 * active list and calls onNotificationPosted, so the service sees the notification as it would on
 * a device. The model and the DAO share state with the cleaner activity; freshProcess nulls both
 * singletons so no test inherits another's rows. Asynchronous loads are waited out with
 * waitForBackground, and layOut measures the list so its rows can be read as children.
 */
package com.teltator.cleaner.app.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.notification.NotificationDao;
import com.teltator.cleaner.models.notification.NotificationDbHelper;
import com.teltator.cleaner.models.notification.NotificationModel;
import com.teltator.cleaner.services.NotificationCleanService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification cleaner as a user meets it: the enable prompt asks for notification access, then the cleaner lists
 * what the service took off the bar; a tap opens one, a swipe removes one and Clean all removes the rest.
 */
public class NotificationCleanActivityTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // the model and its database helper are per process; each test is a new process
        ReflectionHelpers.setStaticField(NotificationModel.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationDbHelper.class, "instance", null);
    }

    @Test
    public void enabledCleanerListsOpensSwipesAndCleansAll() throws Exception {
        // The prompt is opened as it would be from the Advanced page, with its entry_point.
        Activity prompt = Robolectric.buildActivity(NotificationCleanEnableActivity.class,
                new Intent(app, NotificationCleanEnableActivity.class).putExtra("entry_point", "Advanced")).setup().get();
        prompt.findViewById(R.id.enable_button).performClick();
        // The enable button asks for a result, so the request is read from startActivityForResult,
        // not from plain starts.
        Intent access = shadowOf(prompt).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, access.getAction());
        // the user grants access in the system settings and comes back
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationCleanService.class).flattenToString());
        // Delivering the result is what makes the prompt check access, store the enabled flag and
        // open the cleaner.
        shadowOf(prompt).receiveResult(access, Activity.RESULT_OK, null);
        assertTrue(new AppDatabase(app).isNotificationCleanEnabled());
        Intent cleaner = shadowOf(prompt).getNextStartedActivity();
        assertEquals(NotificationCleanActivity.class.getName(), cleaner.getComponent().getClassName());

        // Only create is run; the test calls the listener callbacks itself instead of binding to
        // the system.
        NotificationCleanService service = Robolectric.buildService(NotificationCleanService.class).create().get();
        waitForBackground();
        // Installed with labels so the cleaner has app names for these packages.
        installApp("com.example.shop", "Shop");
        installApp("com.example.chat", "Chat");
        Intent chatScreen = new Intent(Intent.ACTION_VIEW).setPackage("com.example.chat");
        // The shop notification is the older one (post time 1000) and has no content intent.
        post(service, "com.example.shop", 2, "Sale", "50% off today", 1000L, null);
        // The chat notification is newer (post time 2000) and carries an immutable intent for the
        // chat screen.
        post(service, "com.example.chat", 1, "Anna", "See you at 8", 2000L,
                PendingIntent.getActivity(app, 0, chatScreen, PendingIntent.FLAG_IMMUTABLE));
        // Both were removed from the bar: the shadow's active list is empty after the service
        // handled them.
        assertEquals(0, service.getActiveNotifications().length);
        // The app's own summary notification shows the count first, 2 here.
        assertTrue(ownNotificationText().startsWith("2 "));

        NotificationCleanActivity activity = Robolectric.buildActivity(NotificationCleanActivity.class, cleaner)
                .setup().get();
        waitForBackground();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        layOut(list);
        // Both stored notifications appear, one row each.
        assertEquals(2, list.getChildCount());
        // Newest first: chat at 2000 sorts above shop at 1000.
        View newest = list.getChildAt(0);
        assertEquals("Anna", text(newest, R.id.notification_title));
        assertEquals("See you at 8", text(newest, R.id.notification_content));
        assertFalse(text(newest, R.id.notification_time).isEmpty());
        assertEquals("Sale", text(list.getChildAt(1), R.id.notification_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clean_all_btn).getVisibility());

        // a tap opens the notification's own screen and removes it
        newest.performClick();
        // The started intent is the chat's content intent, matched by its package.
        assertEquals(chatScreen.getPackage(), shadowOf(app).getNextStartedActivity().getPackage());
        layOut(list);
        assertEquals(1, list.getChildCount());
        assertEquals("Sale", text(list.getChildAt(0), R.id.notification_title));

        // a swipe removes one
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(list.getItemDecorationAt(0), "mCallback");
        swipe.onSwiped(list.getChildViewHolder(list.getChildAt(0)), ItemTouchHelper.LEFT);
        layOut(list);
        assertEquals(0, list.getChildCount());
        // The swipe also deletes the row from the database, not just from the screen.
        assertEquals(0, new NotificationDao(app).loadAll().size());

        // Clean all removes the rest, from the screen, the store and the bar's count
        post(service, "com.example.shop", 2, "Coupon", "Use it today", 3000L, null);
        post(service, "com.example.chat", 3, "Ben", "Call me", 4000L, null);
        layOut(list);
        assertEquals(2, list.getChildCount());
        activity.findViewById(R.id.clean_all_btn).performClick();
        layOut(list);
        assertEquals(0, list.getChildCount());
        // With nothing left, the Clean all button is removed from the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.clean_all_btn).getVisibility());
        assertEquals(0, NotificationModel.getInstance(app).getNotifications().size());
        assertEquals(0, new NotificationDao(app).loadAll().size());
        // The app's own summary notification is cancelled once nothing is left to count.
        assertNull(shadowOf(notificationManager()).getNotification(4140));
    }

    private void post(NotificationCleanService service, String pkg, int id, String title, String text, long time,
                      PendingIntent open) {
        Notification notification = new Notification.Builder(app)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .build();
        // Arguments: package, op package, id, no tag, this process's uid, pid 0, the notification,
        // this user, no group key, and the post time that orders the list.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, time);
        // Added to the active list first, so the service can find and cancel it when handling the
        // post.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        // Runs whatever the service posted to the main thread, such as updating its own summary
        // notification.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the content text of the app's own notification with id 4140; this fails if that
     * notification is absent.
     */
    private String ownNotificationText() {
        return shadowOf(shadowOf(notificationManager()).getNotification(4140)).getContentText().toString();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Lets pending updates run, then lays the list out at a fixed 1080 by 1920 px so all its rows
     * are attached.
     */
    private static void layOut(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Lets the model's load (a background task) and what it posts back finish. */
    private static void waitForBackground() throws InterruptedException {
        // Twenty rounds of 50 ms, about 1 s in all, with a main-looper idle after each sleep.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
