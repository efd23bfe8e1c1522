package com.teltator.cleaner.app.activities;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.views.widgets.BottomNavigationBar;
import com.teltator.cleaner.database.AppDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the splash runs to the home screen, whose pager and bottom bar follow each other, and the home
 * screen routes the intent_goto extra of the app's notifications to the feature screens.
 */
public class HomeMainActivityTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashRunsToHomeWithThreeTabsFollowingTheBar() {
        // a later launch: every fourth one may open a guide instead
        new AppDatabase(app).setLaunchCount(1);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(CoverActivity.class, launch).setup();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeMainActivity.class.getName(), next.getComponent().getClassName());
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class, next).setup().get();
        ViewPager pager = home.findViewById(R.id.viewPager);
        BottomNavigationBar bar = home.findViewById(R.id.bottomNavigation);
        assertEquals(3, pager.getAdapter().getCount());

        pager.setCurrentItem(2);
        assertEquals(2, bar.getSelectedItemIndex());
        bar.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, bar.getSelectedItemIndex());
    }

    @Test
    public void intentGotoOpensItsScreen() {
        Object[][] routes = {
                {"Boost", DoBoostActivity.class},
                {"Clean", CleanJunkActivity.class},
                {"Cooler", CoolingActivity.class},
                {"PowerBoost", PowerfulBoostActivity.class},
                {"BatterySaver", BatteryMgrActivity.class},
                {"NotificationCleaner", NotificationCleanEnableActivity.class},
        };
        for (Object[] route : routes) {
            startHome((String) route[0]);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) route[1]).getName(), next.getComponent().getClassName());
            assertEquals("Notification", next.getStringExtra("entry_point"));
        }
    }

    @Test
    public void unknownGotoOpensNothing() {
        startHome("Settings");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void recreatedHomeDoesNotOpenTheScreenAgain() {
        ActivityController<HomeMainActivity> home = startHome("Boost");
        assertEquals(DoBoostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        home.recreate();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private ActivityController<HomeMainActivity> startHome(String go) {
        Intent intent = new Intent(app, HomeMainActivity.class)
                .putExtra("intent_goto", go)
                .putExtra("entry_point", "Notification");
        return Robolectric.buildActivity(HomeMainActivity.class, intent).setup();
    }
}
