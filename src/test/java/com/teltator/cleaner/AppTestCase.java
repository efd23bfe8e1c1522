package com.teltator.cleaner;

import com.teltator.cleaner.models.BatteryStatusMonitor;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: Robolectric starts the manifest's Application afresh for each test, as a new process would, but
 * keeps static state; what the Application's start registers with the bus is unregistered after each test, so that the
 * next start can register it again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void unregisterAppSingletons() {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(BatteryStatusMonitor.getInstance())) {
            bus.unregister(BatteryStatusMonitor.getInstance());
        }
    }
}
