/*
 * Exercises the home screen: launch through the splash, sync between pager and bottom bar, routing
 * of the intent_goto extra, and the network speed card. Each routing test builds a home activity
 * with intent_goto and entry_point extras through startHome. It then reads the next started
 * activity from the application shadow, which consumes it from the queue. The network test uses
 * ShadowTrafficStats and real sleeps so the app's sampling timer can run between looper idles.
 */
package com.teltator.cleaner.app.activities;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.adapters.HomeAdapter;
import com.teltator.cleaner.app.views.widgets.BottomNavigationBar;
import com.teltator.cleaner.database.AppDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the splash runs to the home screen, whose pager and bottom bar follow each other, and the home
 * screen routes the intent_goto extra of the app's notifications to the feature screens; its network card counts
 * only the traffic since it opened.
 */
public class HomeMainActivityTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashRunsToHomeWithThreeTabsFollowingTheBar() {
        // a later launch: every fourth one may open a guide instead
        new AppDatabase(app).setLaunchCount(1);
        // The real launcher intent from the manifest, so the test starts where a user tapping the
        // icon would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(CoverActivity.class, launch).setup();
        // Advances the main looper's clock 6 s so the splash's delayed move to the home screen
        // fires.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeMainActivity.class.getName(), next.getComponent().getClassName());
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class, next).setup().get();
        ViewPager pager = home.findViewById(R.id.viewPager);
        BottomNavigationBar bar = home.findViewById(R.id.bottomNavigation);
        assertEquals(3, pager.getAdapter().getCount());

        // Changing the page moves the bar's selection with it.
        pager.setCurrentItem(2);
        assertEquals(2, bar.getSelectedItemIndex());
        // Tapping a bar item moves the pager back the other way.
        bar.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, bar.getSelectedItemIndex());
    }

    @Test
    public void intentGotoOpensItsScreen() {
        // Each row pairs an intent_goto value with the screen it must open.
        Object[][] routes = {
                {"Boost", DoBoostActivity.class},
                {"Clean", CleanJunkActivity.class},
                {"Cooler", CoolingActivity.class},
                {"PowerBoost", PowerfulBoostActivity.class},
                {"BatterySaver", BatteryMgrActivity.class},
                {"NotificationCleaner", NotificationCleanEnableActivity.class},
        };
        for (Object[] route : routes) {
            // A fresh home activity per row; since every start is consumed, each assertion sees
            // only that row's start.
            startHome((String) route[0]);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) route[1]).getName(), next.getComponent().getClassName());
            // The entry_point given to home is passed on unchanged to the opened screen.
            assertEquals("Notification", next.getStringExtra("entry_point"));
        }
    }

    @Test
    public void unknownGotoOpensNothing() {
        // A value that is not in the routing table starts nothing.
        startHome("Settings");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void recreatedHomeDoesNotOpenTheScreenAgain() {
        ActivityController<HomeMainActivity> home = startHome("Boost");
        assertEquals(DoBoostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Recreation rebuilds the activity with the same intent, yet no second Boost screen may
        // start.
        home.recreate();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void networkCardCountsNoTrafficFromWhileHomeWasClosed() throws Exception {
        // A first home screen runs and samples, so the monitor has a traffic reading from before
        // it was closed.
        ActivityController<HomeMainActivity> closed = Robolectric.buildActivity(HomeMainActivity.class).setup();
        sample();
        closed.pause().stop().destroy();
        sample();
        // 20 << 20 is 20,971,520 received bytes, added while no home screen is open.
        ShadowTrafficStats.setTotalRxBytes(20 << 20);
        RecyclerView cards = Robolectric.buildActivity(HomeMainActivity.class).setup().get().findViewById(R.id.homeRecyclerView);
        // The new home screen samples once; if it measured from the old reading, the card would
        // show that 20 MB jump as speed.
        sample();

        int network = 0;
        // Walks adapter positions until the network card's view type, so the test does not depend
        // on card order.
        while (cards.getAdapter().getItemViewType(network) != HomeAdapter.CardType.SUMMARY_NETWORK) {
            network++;
        }
        // Scrolling binds a view holder at that position, which findViewHolderForAdapterPosition
        // needs.
        cards.scrollToPosition(network);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TextView down = cards.findViewHolderForAdapterPosition(network).itemView.findViewById(R.id.downSpeedView);
        // Zero speed means the new screen took its baseline after the jump.
        assertEquals("0.00KB/s", down.getText().toString());
    }

    /**
     * Lets the network speed monitor's timer take a sample and the main thread show it.
     */
    private static void sample() throws InterruptedException {
        // The sleep gives the timer thread real time between two main-looper idles, so its sample
        // is both taken and shown.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts a home screen whose intent asks it to go to the given screen, with Notification as
     * the entry point.
     */
    private ActivityController<HomeMainActivity> startHome(String go) {
        Intent intent = new Intent(app, HomeMainActivity.class)
                .putExtra("intent_goto", go)
                .putExtra("entry_point", "Notification");
        return Robolectric.buildActivity(HomeMainActivity.class, intent).setup();
    }
}
