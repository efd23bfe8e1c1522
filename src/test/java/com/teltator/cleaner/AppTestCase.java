package com.teltator.cleaner;

import com.teltator.cleaner.models.BatteryStatusMonitor;
import com.teltator.cleaner.models.whitelist.AppListModel;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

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

    /**
     * The installed-apps model listens for package changes on this test's Application, which the next test replaces:
     * the next test builds its own from what it installs.
     */
    @After
    public void dropAppListModel() throws Exception {
        Field instance = AppListModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
