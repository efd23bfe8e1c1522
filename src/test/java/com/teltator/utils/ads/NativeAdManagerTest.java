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
 * cap, and each slot's count starts again a day after its last reset.
 */
public class NativeAdManagerTest extends AppTestCase {

    @Test
    public void slotCountsRequestsAndResetsDaily() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("native_config_settings", Context.MODE_PRIVATE);
        NativeAdManager manager = NativeAdManager.getInstance(context, NativeAdManager.boostResultNative1);
        final List<NativeAdWrapper> delivered = new ArrayList<>();

        manager.loadNativeAd(context);
        ShadowLooper.idleMainLooper();
        assertFalse(manager.hasCachedAd());
        assertNull(manager.getNativeAd(delivered::add));
        assertNull(manager.getNativeAd(delivered::add));
        assertTrue(delivered.isEmpty());
        assertEquals(2, prefs.getLong("count_boost_result_native_1", 0));

        // A day after the last reset the next load starts the count again, and another capped
        // slot's own next load that day does too.
        prefs.edit().putLong("count_boost_result_native_1", 100).putLong("count_clean_result_native_1", 100)
                .putLong("reset_boost_result_native_1", System.currentTimeMillis() - AlarmManager.INTERVAL_DAY - 1000).apply();
        manager.loadNativeAd(context);
        assertEquals(0, prefs.getLong("count_boost_result_native_1", -1));
        assertTrue(System.currentTimeMillis() - prefs.getLong("reset_boost_result_native_1", 0) < AlarmManager.INTERVAL_DAY);
        NativeAdManager.getInstance(context, NativeAdManager.cleanResultNative1).loadNativeAd(context);
        assertEquals(0, prefs.getLong("count_clean_result_native_1", -1));
    }
}
