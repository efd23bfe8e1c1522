/*
 * Sends a battery broadcast through a BatteryInfoReceiver registered here. It then checks both the
 * BatteryStatus event posted on the default EventBus and the values the BatteryStatusMonitor
 * singleton reports afterwards.
 */
package com.teltator.cleaner.receivers;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;

import com.teltator.cleaner.models.BatteryStatusMonitor;
import com.teltator.cleaner.values.BatteryStatus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BatteryInfoReceiverTest extends AppTestCase {

    /**
     * Holds the last BatteryStatus event posted while the test is subscribed.
     */
    private BatteryStatus received;

    @Subscribe
    public void onEvent(BatteryStatus status) {
        received = status;
    }

    @Test
    public void batteryChangedReachesTheMonitor() {
        Application app = RuntimeEnvironment.getApplication();
        BatteryStatusMonitor monitor = BatteryStatusMonitor.getInstance();
        // The app initializes the monitor at start; StayService registers the receiver.
        if (!EventBus.getDefault().isRegistered(monitor)) {
            monitor.init(app);
        }
        EventBus.getDefault().register(this);
        app.registerReceiver(new BatteryInfoReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Level 40 of scale 50 gives the 80 percent asserted below.
        intent.putExtra(BatteryManager.EXTRA_LEVEL, 40);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 50);
        // Plugged into AC, so isCharging must be true.
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        // Temperature in tenths of a degree, expected back unchanged as 315.
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, 4100);
        intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        app.sendBroadcast(intent);
        // Delivers the broadcast to the receiver, so its event reaches onEvent before the test
        // unregisters.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);

        assertNotNull(received);
        assertEquals(315, received.temperature);
        assertEquals(4100, received.voltage);
        assertEquals("Li-ion", received.technology);
        assertEquals(80, monitor.getPercent());
        assertTrue(monitor.isCharging());
        assertEquals(315, monitor.getBatteryTemperature());
    }
}
