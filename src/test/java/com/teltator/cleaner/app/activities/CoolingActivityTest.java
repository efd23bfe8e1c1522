package com.teltator.cleaner.app.activities;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.adapters.CoolerResultAdapter;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.TemperatureMonitor;
import com.teltator.cleaner.values.DoubleValue;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The CPU cooler as the home cooler card opens it: a hot start kills the running apps, fades to the primary colour
 * and records the cooling time; a start within 30 minutes shows the result at once; °F follows the unit setting.
 */
public class CoolingActivityTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hotStartKillsAppsShowsDropAndStoresTime() throws Exception {
        runningApp("com.example.game");
        feedTemperature(55);
        long before = System.currentTimeMillis();
        CoolingActivity activity = start();
        TextView info = activity.findViewById(R.id.cooling_info);
        assertEquals("CPU temperature 55\u2103", info.getText().toString());

        // a lower reading while cooling, posted as the monitor's timer posts it
        feedTemperature(47);
        EventBus.getDefault().post(new DoubleValue(47));
        RecyclerView list = waitForResult(activity);

        assertEquals("com.example.game", shadowOf(am()).getBackgroundPackage());
        assertTrue(list.getAdapter() instanceof CoolerResultAdapter);
        assertTrue(list.getAdapter().getItemCount() > 1);
        assertEquals("Temperature dropped by 8\u2103", info.getText().toString());
        int primary = app.getResources().getColor(R.color.colorPrimary);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(primary, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(primary, activity.getWindow().getStatusBarColor());
        long stored = new AppDatabase(app).getLastCoolTime();
        assertTrue(stored >= before && stored <= System.currentTimeMillis());
    }

    @Test
    public void startWithin30MinutesGoesStraightToResult() throws Exception {
        runningApp("com.example.game");
        feedTemperature(40);
        new AppDatabase(app).markCoolingDone();

        CoolingActivity activity = start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cooler_viewgroup).getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertTrue(list.getAdapter() instanceof CoolerResultAdapter);
        assertNull(shadowOf(am()).getBackgroundPackage());
        assertEquals(app.getString(R.string.cooler_result_message),
                ((TextView) activity.findViewById(R.id.cooling_info)).getText().toString());
    }

    @Test
    public void fahrenheitWhenTheUnitIsFahrenheit() throws Exception {
        // the value SettingsFragment's "temp_unit" list stores for Fahrenheit
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("temp_unit", "\u2109").commit();
        runningApp("com.example.game");
        feedTemperature(55);
        CoolingActivity activity = start();
        TextView info = activity.findViewById(R.id.cooling_info);
        assertEquals("CPU temperature 131\u2109", info.getText().toString());

        feedTemperature(47);
        EventBus.getDefault().post(new DoubleValue(47));
        waitForResult(activity);
        // a drop of 8 degrees Celsius is one of 14 degrees Fahrenheit
        assertEquals("Temperature dropped by 14\u2109", info.getText().toString());
    }

    private CoolingActivity start() {
        Intent intent = new Intent(app, CoolingActivity.class).putExtra("entry_point", "HomeEntry");
        return Robolectric.buildActivity(CoolingActivity.class, intent).setup().visible().get();
    }

    private RecyclerView waitForResult(CoolingActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // scan and kill run on the scanner's thread; then 5 s wait, 4 s fade, 1.8 s of animation
        for (int i = 0; i < 400 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return list;
    }

    private ActivityManager am() {
        return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * The battery broadcast the monitor falls back to, read as the app's start reads it. On a machine whose
     * /sys thermal zone the monitor reads first, the reading is set in its place, so the test does not depend
     * on the host.
     */
    private void feedTemperature(int celsius) throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, celsius * 10);
        app.sendStickyBroadcast(battery);
        TemperatureMonitor monitor = TemperatureMonitor.getInstance();
        monitor.init(app);
        if (monitor.getTemperature() != celsius) {
            Field reading = TemperatureMonitor.class.getDeclaredField("temperature");
            reading.setAccessible(true);
            reading.setInt(monitor, celsius);
        }
    }
}
