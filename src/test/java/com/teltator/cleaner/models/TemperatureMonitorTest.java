/*
 * Registers the test as an EventBus subscriber, restarts the shared TemperatureMonitor singleton
 * after a sticky battery broadcast, and checks that the first DoubleValue posted matches the
 * monitor's stored reading. That reading comes from the host's thermal zone when it can be read,
 * and from the battery extra otherwise.
 */
package com.teltator.cleaner.models;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.teltator.cleaner.values.DoubleValue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TemperatureMonitorTest extends AppTestCase {

    /**
     * A copy-on-write list, because the polling loop below only sleeps and never idles a looper,
     * so events reach onEvent on the monitor's own thread while the test thread reads the list.
     */
    private final List<Double> posted = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(DoubleValue value) {
        posted.add(value.value);
    }

    @Test
    public void postsTheTemperatureItReads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Battery temperature is given in tenths of a degree, and the broadcast is sticky, so a
        // later registration for it receives it at once.
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 420);
        app.sendStickyBroadcast(battery);

        // Subscribed before start so the first post is not missed.
        EventBus.getDefault().register(this);
        TemperatureMonitor monitor = TemperatureMonitor.getInstance();
        // the app's start has it running already: start it afresh so that it reads at once
        monitor.stop();
        monitor.init(app);
        monitor.start();
        // At most 100 waits of 20 ms, about 2 s, ending at the first posted value.
        for (int i = 0; i < 100 && posted.isEmpty(); i++) {
            Thread.sleep(20);
        }
        monitor.stop();
        EventBus.getDefault().unregister(this);

        assertFalse(posted.isEmpty());
        assertEquals(monitor.getTemperature(), posted.get(0), 0);
        if (new File("/sys/class/thermal/thermal_zone0/temp").canRead()) {
            // The machine running the test has a thermal zone, which the monitor reads first.
            assertTrue(monitor.getTemperature() > 0 && monitor.getTemperature() < 150);
        } else {
            // No thermal zone: the battery's 42.0 degrees are used.
            assertEquals(42, monitor.getTemperature());
        }
    }
}
