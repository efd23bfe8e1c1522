/*
 * Each test opens the battery saver through the real screens and checks what it shows and which
 * apps it stops. A @Before sets up the phone: three installed apps, two of them running, a day of
 * foreground use for all three, and a battery broadcast that StayService receives. The shadowed
 * activity manager records every kill. Each test opens HomeMainActivity with a BatterySaver intent
 * and follows the activity it starts into BatteryMgrActivity. It then polls, sleeping so worker
 * threads can run and idling the main looper so delayed posts run. Every controller a test opens
 * goes into screens, which @After tears down together with StayService.
 */
package com.teltator.cleaner.app.activities;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.BatteryStatusMonitor;
import com.teltator.cleaner.services.ForceBoostService;
import com.teltator.cleaner.services.StayService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The battery saver as a user runs it from the notification's BatterySaver: the running apps that used the battery
 * are listed, the chosen ones are stopped and the minutes saved are shown; within 15 minutes no scan is run again;
 * with accessibility on, they are stopped on their details pages, also after a power boost the user cancelled.
 */
@Config(shadows = AppTestCase.ShadowKillingActivityManager.class)
public class BatteryMgrActivityTest extends AppTestCase {
    /**
     * JUnit makes a new instance for each test method, so this field holds the Application that
     * Robolectric built for the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<StayService> stayService;
    /**
     * Controllers in the order they were opened; openSaver adds the home screen before the saver,
     * so tests can find the saver by its index.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * The order matters: the static kill list and the bus poster are reset before anything can
     * post or kill.
     */
    @Before
    public void phoneState() throws Exception {
        // killed is static and outlives each test; without clearing it, the single-element kill
        // assertions would also see earlier tests' kills.
        ShadowKillingActivityManager.killed.clear();
        mainPosterIdle();
        installApp("com.example.game", "Game");
        installApp("com.example.chat", "Chat");
        installApp("com.example.idle", "Idle");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the game and the chat are running; the idle app is installed but has no process, so
        // the drain list should leave it out.
        shadowOf(am).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.example.game", 200, null),
                new ActivityManager.RunningAppProcessInfo("com.example.chat", 300, null)));
        // battery use of the last day: the game 30 min, the chat 10 min, the idle app (not running) 20 min
        long now = System.currentTimeMillis();
        // Game 30, chat 10 and idle 20 make 60 foreground minutes in all, so the game's share is
        // 30/60 = 50% and the chat's is 10/60 = 1/6.
        usage("com.example.game", now, 30);
        usage("com.example.chat", now, 10);
        usage("com.example.idle", now, 20);

        // the app's start runs StayService, which listens for the battery broadcasts
        stayService = Robolectric.buildService(StayService.class).create();
        // A level of 60 on a scale of 100 should read as 60 percent, and the temperature extra of
        // 352 is expected back unchanged.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 60)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 352);
        // The broadcast reaches the receiver that StayService registered in create() only once the
        // main looper is idled on the next line.
        app.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void leaveScreens() {
        // the screens a user leaves are destroyed and leave the bus
        for (ActivityController<?> screen : screens) {
            // Screens go through the lifecycle in order so they leave the bus; a controller a test
            // removed from the list is not destroyed twice.
            screen.pause().stop().destroy();
        }
        stayService.destroy();
    }

    @Test
    public void drainListShowsRunningAppsAndChosenOnesAreStopped() throws Exception {
        // Confirms the broadcast sent in phoneState reached the monitor before the saver reads it.
        assertEquals(60, BatteryStatusMonitor.getInstance().getPercent());
        assertEquals(352, BatteryStatusMonitor.getInstance().getBatteryTemperature());

        BatteryMgrActivity activity = openSaver();
        RecyclerView list = waitForDrainList(activity);
        // Two rows, game and chat; the idle app has usage but no running process.
        assertEquals(2, list.getAdapter().getItemCount());
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals("Game", text(list.getChildAt(0), R.id.appName));
        assertEquals("Chat", text(list.getChildAt(1), R.id.appName));
        assertEquals("2 apps are draining the battery", text(activity, R.id.running_app_label));
        // the game's 50% and the chat's 1/6 of the battery use, each share of 360 min, in float
        assertEquals("Extend battery life by 239 min", text(activity, R.id.battery_saver_message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enable_permission_hint).getVisibility());

        // the user leaves the chat running
        list.getChildAt(1).performClick();
        // With the chat unticked, only the game's share counts, and the figure drops from 239 by
        // the chat's 1/6 of 360, which is 60.
        assertEquals("Extend battery life by 179 min", text(activity, R.id.battery_saver_message));
        // The button counts the ticked apps: two minus the unticked chat leaves one.
        assertEquals("Hibernate 1", text(activity, R.id.btn_saver));
        activity.findViewById(R.id.btn_saver).performClick();

        // idle() runs only tasks already due, so this retries up to 100 passes until the optimize
        // fragment is added.
        for (int i = 0; i < 100 && activity.getSupportFragmentManager().findFragmentByTag("BatteryOptimizeFragment") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("BatteryOptimizeFragment"));
        assertEquals("Battery life extended by 179 min", text(activity, R.id.battery_saver_message));
        RecyclerView cards = idleUntilCards(activity);
        // Only the ticked game was killed; the chat that was left running is absent from the list.
        assertEquals(Collections.singletonList("com.example.game"), ShadowKillingActivityManager.killed);
        assertTrue(cards.getAdapter().getItemCount() > 1);
        // A positive last-analyze time shows that the finished run was written to the database.
        assertTrue(new AppDatabase(app).getLastAnalyzeTime() > 0);
    }

    @Test
    public void leavingWhileAppsAreStoppedStopsTheRest() throws Exception {
        BatteryMgrActivity activity = openSaver();
        waitForDrainList(activity);
        activity.findViewById(R.id.btn_saver).performClick();
        // Waits up to 500 rounds for the first kill; the real sleep lets the stopping thread
        // progress while the looper runs its posts.
        for (int i = 0; i < 500 && ShadowKillingActivityManager.killed.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // the user leaves once the first app is stopped
        screens.remove(1).pause().stop().destroy();
        // About 10 s of looper time and 2 s of real time, so any further stop would have happened
        // before the check.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // After leaving, the kill list still holds only the game.
        assertEquals(Collections.singletonList("com.example.game"), ShadowKillingActivityManager.killed);
    }

    @Test
    public void secondVisitWithin15MinutesSkipsTheScan() throws Exception {
        // Marking the battery as saved just before opening puts this visit inside the 15-minute
        // window.
        new AppDatabase(app).markBatterySaved();
        BatteryMgrActivity activity = openSaver();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second in, the scanning view has not been activated, so no scan animation started.
        assertFalse(activity.findViewById(R.id.scanningView).isActivated());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        // The analyze fragment is never added; the saver goes straight to the optimize fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BatteryAnalyzeFragment"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("BatteryOptimizeFragment"));
        assertEquals("Battery is optimized", text(activity, R.id.battery_saver_message));
        idleUntilCards(activity);
        // Skipping the scan also stops no apps.
        assertTrue(ShadowKillingActivityManager.killed.isEmpty());
    }

    @Test
    public void withAccessibilityASaverAfterACancelledPowerBoostStopsEveryApp() throws Exception {
        // Lists ForceBoostService's component among the enabled accessibility services, as the
        // system setting would.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, ForceBoostService.class).flattenToString());
        // Adds a running service whose process is the game's ":remote" process to what the
        // activity manager reports.
        ActivityManager.RunningServiceInfo gameService = new ActivityManager.RunningServiceInfo();
        gameService.process = "com.example.game:remote";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(gameService));
        // setupService creates the service, so the test can hand it events directly through
        // onAccessibilityEvent.
        ForceBoostService service = Robolectric.setupService(ForceBoostService.class);

        // a power boost whose progress window the user closes; its result stays open
        ActivityController<PowerfulBoostActivity> boost = Robolectric.buildActivity(PowerfulBoostActivity.class).setup();
        screens.add(boost);
        waitShown(boost.get().findViewById(R.id.btn_powerboost)).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The newest window is taken as the last in the list, and its last child as the control
        // that closes it.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ViewGroup tracker = (ViewGroup) windows.get(windows.size() - 1);
        tracker.getChildAt(tracker.getChildCount() - 1).performClick();
        // Even with its window closed, the boost still opens the game's details page and stops the
        // game there.
        stopsOnDetailsPages(service, "com.example.game");

        BatteryMgrActivity saver = openSaver();
        waitForDrainList(saver);
        saver.findViewById(R.id.btn_saver).performClick();
        // With accessibility on, both ticked apps are stopped on their details pages, the game
        // before the chat.
        stopsOnDetailsPages(service, "com.example.game", "com.example.chat");
    }

    /**
     * The bus delivers MAIN events from other threads through one message on the main looper; Robolectric drops a
     * message left there by the previous test, which would leave the bus waiting for it.
     */
    private static void mainPosterIdle() throws Exception {
        // Reads the private poster from the default bus by reflection; this depends on the bus
        // keeping these field names.
        Field posterField = EventBus.class.getDeclaredField("mainThreadPoster");
        posterField.setAccessible(true);
        Object poster = posterField.get(EventBus.getDefault());
        Field active = poster.getClass().getDeclaredField("handlerActive");
        active.setAccessible(true);
        // With the flag false, the next MAIN post queues a fresh message on the main looper
        // instead of waiting for one that was dropped.
        active.setBoolean(poster, false);
    }

    /**
     * The home screen turns the intent_goto extra into a start of the saver; building the saver
     * from that started intent gives it the same extras the home screen set.
     */
    private BatteryMgrActivity openSaver() {
        Intent intent = new Intent(app, HomeMainActivity.class)
                .putExtra("intent_goto", "BatterySaver")
                .putExtra("entry_point", "Notification");
        screens.add(Robolectric.buildActivity(HomeMainActivity.class, intent).setup());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BatteryMgrActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<BatteryMgrActivity> saver = Robolectric.buildActivity(BatteryMgrActivity.class, next).setup();
        screens.add(saver);
        return saver.get();
    }

    /**
     * The scan and the battery stats run on their own threads; the list shows once both are in and 6 s have passed.
     */
    private static RecyclerView waitForDrainList(BatteryMgrActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Up to 500 rounds, each with 20 ms of real sleep and 100 ms of looper time, so the 6 s
        // wait passes after about 60 rounds.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(list.getAdapter());
        return list;
    }

    private static RecyclerView idleUntilCards(BatteryMgrActivity activity) throws InterruptedException {
        RecyclerView cards = activity.findViewById(R.id.recycler_view);
        // The view is looked up again each round, so a view added later under the same id is
        // picked up.
        for (int i = 0; i < 500 && cards.getAdapter() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            cards = activity.findViewById(R.id.recycler_view);
        }
        assertNotNull(cards.getAdapter());
        return cards;
    }

    /**
     * Used on list rows, where the id has to be found under that row and not across the whole
     * screen.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(BatteryMgrActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * One daily-interval record per package, spanning the last hour; for example, 30 minutes
     * becomes 30 × 60 × 1000 = 1,800,000 ms in the foreground.
     */
    private void usage(String packageName, long now, int minutes) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName)
                        .setFirstTimeStamp(now - 60 * 60 * 1000L)
                        .setLastTimeStamp(now - 1000L)
                        .setTotalTimeInForeground(minutes * 60 * 1000L)
                        .build());
    }
}
