/*
 * Sets up memory and a running app on the shadows, creates StayService, and waits for it to set
 * the auto boost trigger in AppDatabase before sending unlock broadcasts. The first unlock must
 * open the bottom sheet, whose button leads to FastBoostActivity, which kills the game and shows
 * the freed size. The database flags are then reset by hand to check that the daily count and the
 * enabled switch each block a later unlock.
 */
package com.teltator.cleaner.receivers;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.activities.BottomDialogActivity;
import com.teltator.cleaner.app.activities.FastBoostActivity;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.services.StayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An unlock with memory over the auto boost threshold offers the running apps and boosts them,
 * under the daily count and while auto boost is on only.
 */
@Config(shadows = AppTestCase.ShadowKillingActivityManager.class)
public class FastBoostReceiverTest extends AppTestCase {

    @Test
    public void unlockWithMemoryOverThresholdLeadsToFastBoostUnderDailyCount() throws Exception {
        // killed is static on the shadow, so it is cleared before this test records kills.
        ShadowKillingActivityManager.killed.clear();
        // 2200000 kB divided by 1024 twice is about 2.10, the 2.1GB that both screens must show.
        ShadowKillingActivityManager.processKb = 2200000;
        Application app = RuntimeEnvironment.getApplication();
        runningApp("com.example.game");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 1000L * 1024 * 1024;
        // 1000 MiB total with 200 MiB free, so 80 percent of memory is in use.
        memoryInfo.availMem = 200L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(memoryInfo);
        AppDatabase db = new AppDatabase(app);

        ServiceController<StayService> service = Robolectric.buildService(StayService.class).create();
        // Creating the service sets the trigger away from the test thread; the loop waits at most
        // 100 times for 20 ms.
        for (int i = 0; i < 100 && !db.isAutoBoostTriggered(); i++) {
            Thread.sleep(20);
        }
        assertTrue(db.isAutoBoostTriggered());
        // Clears the activities started so far, so the loop sees only the one the unlock opens.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(BottomDialogActivity.class.getName(), started.getComponent().getClassName());
        // The unlock counts toward the daily boosts.
        assertEquals(1, db.getAutoBoostCount());

        BottomDialogActivity sheet = Robolectric.buildActivity(BottomDialogActivity.class, started).setup().get();
        TextView sheetButton = ShadowDialog.getLatestDialog().findViewById(R.id.boost_button);
        assertEquals("Boost 2.1GB", sheetButton.getText().toString());
        sheetButton.performClick();
        // The sheet starts FastBoostActivity itself, so the start is read from the sheet's shadow.
        Intent boost = shadowOf(sheet).getNextStartedActivity();
        assertEquals(FastBoostActivity.class.getName(), boost.getComponent().getClassName());

        FastBoostActivity fastBoost = Robolectric.buildActivity(FastBoostActivity.class, boost).setup().get();
        TextView result = (TextView) fastBoost.findViewById(R.id.boost_result_info);
        // Waits until the result text is filled, advancing the main looper 100 ms each round.
        for (int i = 0; i < 100 && result.getText().length() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(Arrays.asList("com.example.game"), ShadowKillingActivityManager.killed);
        assertEquals(fastBoost.getString(R.string.boost_free_label) + "2.1GB"
                + fastBoost.getString(R.string.auto_boost_ram_label), result.getText().toString());

        // At the daily count no boost opens, even with memory over the threshold.
        db.setAutoBoostCount(50);
        // The trigger is set again so that only the count can block this unlock.
        db.setAutoBoostTriggered(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Gives any work 200 ms plus a second of main looper time before checking that nothing
        // started.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Auto boost switched off after the trigger was set: the unlock opens nothing.
        db.setAutoBoostCount(0);
        db.setAutoBoostTriggered(true);
        // Both the trigger and the count allow a boost here, leaving only the disabled switch to
        // block it.
        db.setAutoBoostEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();
    }
}
