package com.teltator.utils.remoteconf;

import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.models.config.ConfigHelper;
import com.teltator.cleaner.models.config.CpuCoolerConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start loads the shipped default container, and its values reach the remote getters.
 */
public class TagManagerInitializerTest extends AppTestCase {

    @Test
    public void defaultContainerValuesReachGetters() {
        ShadowLooper.idleMainLooper();

        assertTrue(ConfContainerHolderSingleton.getContainerHolder().getStatus().isSuccess());
        // cpu_cooler_condition is 50 in the container; the config's own default is 90.
        CpuCoolerConfig cooler = new CpuCoolerConfig();
        ConfigHelper.loadCpuCoolerConfig(cooler);
        assertEquals(50, cooler.condition);
        assertEquals(43200000L, ConfContainerHolderSingleton.getContainerHolder().getContainer()
                .getLong("container_refresh_duration_ms"));
        assertTrue(ConfContainerHolderSingleton.isChargeLockEnabled());
    }
}
