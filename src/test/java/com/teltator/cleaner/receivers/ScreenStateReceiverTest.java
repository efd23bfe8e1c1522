/*
 * Checks that turning the screen on opens ChargingLockActivity only while the device is plugged in
 * and the charge lock setting is on. A StayService is created first so that something hears the
 * screen-on broadcast. The three cases then share state and must run in order: plugged in to AC,
 * unplugged, and plugged in again with the setting turned off.
 */
package com.teltator.cleaner.receivers;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.teltator.cleaner.app.activities.ChargingLockActivity;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.services.StayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenStateReceiverTest extends AppTestCase {

    @Test
    public void screenOnWhileChargingOpensTheLockScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is only created and never started, so the test relies on its create step
        // alone to react to the screen-on broadcast.
        ServiceController<StayService> service = Robolectric.buildService(StayService.class).create();

        battery(app, 50, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(lockScreenOpensOnScreenOn(app));

        // A plug type of 0 means no charger, so the same screen-on must not open the lock screen.
        battery(app, 50, 0);
        assertFalse(lockScreenOpensOnScreenOn(app));

        // The battery is plugged in again afterwards, so only the stored setting being off
        // explains the false result.
        new AppDatabase(app).setChargeLockEnabled(false);
        battery(app, 50, BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse(lockScreenOpensOnScreenOn(app));
        service.destroy();
    }

    private static boolean lockScreenOpensOnScreenOn(Application app) {
        // Drains the activities started before, so that a lock screen from an earlier case can't
        // count for this one.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Runs the broadcast's delivery and any work queued on the main thread before the started
        // activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (ChargingLockActivity.class.getName().equals(started.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
