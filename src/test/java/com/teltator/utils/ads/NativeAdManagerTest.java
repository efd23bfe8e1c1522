package com.teltator.utils.ads;

import com.teltator.cleaner.AppTestCase;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A slot's rules: its con-mode load fills nothing here, every ad request counts toward the daily
 * cap, and the count starts again a day after the last reset.
 */
public class NativeAdManagerTest extends AppTestCase {

    @Test
    public void slotCountsRequestsAndResetsDaily() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("native_config_settings", Context.MODE_PRIVATE);
        NativeAdManager manager = NativeAdManager.getInstance2(context, NativeAdManager.boostResultNative1);
        final List<NativeAdWrapper> delivered = new ArrayList<>();

        manager.loadNativeAd(context);
        ShadowLooper.idleMainLooper();
        assertFalse(manager.hasCachedAd());
        assertNull(manager.getNativeAd(delivered::add));
        assertNull(manager.getNativeAd(delivered::add));
        assertTrue(delivered.isEmpty());
        assertEquals(2, prefs.getLong("count_boost_result_native_1", 0));

        // A day after the last reset the next load starts the count again.
        prefs.edit().putLong("count_boost_result_native_1", 100)
                .putLong("key_max_count_reset", System.currentTimeMillis() - AlarmManager.INTERVAL_DAY - 1000).apply();
        manager.loadNativeAd(context);
        assertEquals(0, prefs.getLong("count_boost_result_native_1", -1));
        assertTrue(System.currentTimeMillis() - prefs.getLong("key_max_count_reset", 0) < AlarmManager.INTERVAL_DAY);
    }
}
