/*
 * Checks when StayService's foreground check shows the floating ball. Which app is in front is
 * faked by adding MOVE_TO_FOREGROUND usage events, and time is moved on by idling the main looper
 * 600 ms so that the 500 ms check runs again. The tests change the floating-window and
 * only-on-home settings, open one of the app's own screens, post an overheating reading on
 * EventBus, or destroy the service. They then read the ball's state from the FloatingWindowManager
 * singleton and from the window manager's shadow. That singleton and StayService's paused flag
 * outlive a test, so the @After method hides the ball, clears the overheated mark and unpauses.
 */
package com.teltator.cleaner.utils;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.activities.HomeMainActivity;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.TemperatureMonitor;
import com.teltator.cleaner.services.StayService;
import com.teltator.cleaner.values.DoubleValue;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating ball as StayService's foreground check shows, hides and marks it, with the overlay
 * grant given.
 */
public class FloatingWindowManagerTest extends AppTestCase {

    /**
     * A launcher activity class name; foreground() takes the part before the last dot,
     * com.android.launcher3, as its package.
     */
    private static final String LAUNCHER = "com.android.launcher3.Launcher";

    private Application app;
    private ServiceController<StayService> service;
    /**
     * The time stamp of the last usage event added, so that each new event can be stamped strictly
     * later.
     */
    private long lastEvent;
    /**
     * One shared instance across tests, which is why its state is reset after each one.
     */
    private FloatingWindowManager floating = FloatingWindowManager.getInstance();

    @Before
    public void grantOverlay() {
        app = RuntimeEnvironment.getApplication();
        // Without the overlay grant, the ball could not be added as a window.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the service, as the app's start does, after the test has set its switches. */
    private void startService() {
        // Only created, not started.
        service = Robolectric.buildService(StayService.class).create();
        // Only the readings the tests post reach the service.
        TemperatureMonitor.getInstance().stop();
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
        floating.hide();
        floating.setOverheated(false);
        StayService.setPaused(false);
    }

    @Test
    public void showsOverTheLauncherWhileTheSettingIsOnAndOpensBoost() {
        // The setting is off when the service starts, so the launcher being in front shows nothing
        // and no window view is added.
        new AppDatabase(app).setFloatingWindowEnabled(false);
        startService();
        foreground(LAUNCHER);
        assertFalse(floating.isShowing());
        assertTrue(windowViews().isEmpty());

        // No restart is needed: the next check after idle() reads the new setting and adds the
        // ball as one window view.
        new AppDatabase(app).setFloatingWindowEnabled(true);
        idle();
        assertTrue(floating.isShowing());
        assertEquals(1, windowViews().size());

        // Without an overheated reading, a tap on the ball opens Boost.
        assertEquals("Boost", clickBall());
    }

    @Test
    public void onlyOnHomeHidesOverAnotherApp() {
        new AppDatabase(app).setFloatingOnlyHomeEnabled(true);
        startService();
        foreground("com.example.game.GameActivity");
        assertFalse(floating.isShowing());

        foreground(LAUNCHER);
        assertTrue(floating.isShowing());

        foreground("com.example.game.GameActivity");
        assertFalse(floating.isShowing());
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void hiddenWhileAnAppScreenIsInFront() {
        startService();
        foreground(LAUNCHER);
        assertTrue(floating.isShowing());

        // Opening one of the app's own screens hides the ball, even though the launcher is still
        // the last foreground event.
        ActivityController<HomeMainActivity> home = Robolectric.buildActivity(HomeMainActivity.class).setup();
        idle();
        assertFalse(floating.isShowing());

        home.pause().stop();
        // The tracker unpauses 500 ms after the last screen stops.
        idle();
        foreground(LAUNCHER);
        assertTrue(floating.isShowing());
        home.destroy();
    }

    @Test
    public void overheatedReadingMarksItAndOpensTheCooler() {
        startService();
        foreground(LAUNCHER);
        // A reading of 70 posted on EventBus leaves the ball shown, but its tap now opens Cooler
        // instead of Boost.
        EventBus.getDefault().post(new DoubleValue(70));
        idle();
        assertTrue(floating.isShowing());
        assertEquals("Cooler", clickBall());
    }

    @Test
    public void noCheckAfterTheServiceStops() {
        new AppDatabase(app).setFloatingWindowEnabled(false);
        startService();
        foreground(LAUNCHER);
        service.destroy();
        // Nulled so that the @After method does not destroy it a second time.
        service = null;

        new AppDatabase(app).setFloatingWindowEnabled(true);
        // Had the check still been running, turning the setting on would now show the ball.
        idle();
        assertFalse(floating.isShowing());
    }

    private void foreground(String className) {
        // Just past, in order: the service looks at the last 10 s up to now.
        lastEvent = Math.max(System.currentTimeMillis() - 100, lastEvent + 1);
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(className.substring(0, className.lastIndexOf('.')))
                .setClass(className)
                .setTimeStamp(lastEvent)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND)
                .build());
        // Lets the check pick up the new event before the caller asserts.
        idle();
    }

    /** Lets the 500 ms foreground check run once more. */
    private static void idle() {
        // 600 ms is more than the 500 ms period, so at least one check runs during each call.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Taps the ball and returns where HomeMainActivity is asked to go. */
    private String clickBall() {
        // Drains earlier started activities, so that only the tap's activity is read.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // Taps the first view added to the window manager, which is taken to be the ball.
        windowViews().get(0).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeMainActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("intent_goto");
    }
}
