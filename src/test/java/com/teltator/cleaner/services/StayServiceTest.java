/*
 * Checks the toolbar notification that StayService keeps up. It shows battery level and
 * temperature from the sticky ACTION_BATTERY_CHANGED broadcast, its three buttons open
 * HomeMainActivity on the matching screen, and turning the enable_notification preference off in
 * SettingActivity removes it. The sticky broadcast is sent before the service is created, so the
 * battery state is already there when the service's receiver registers. The controller is kept in
 * a field so that the @After method destroys the service even when an assertion fails.
 */
package com.teltator.cleaner.services;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.activities.HomeMainActivity;
import com.teltator.cleaner.app.activities.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StayServiceTest extends AppTestCase {

    private ServiceController<StayService> stayService;

    @After
    public void destroyService() {
        // Null when a test failed before creating the service.
        if (stayService != null) {
            stayService.destroy();
        }
    }

    /** The battery state the system keeps sticky: 37% of 100, 41.2 degrees. */
    private Application sendBatteryBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 37);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 412 is 41.2, which the toolbar
        // shows as 41℃ in whole degrees.
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 412);
        app.sendStickyBroadcast(battery);
        return app;
    }

    private Notification toolbar(Application app) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under id 4130, which these tests treat as the toolbar.
        return shadowOf(manager).getNotification(4130);
    }

    @Test
    public void toolbarShowsBatteryAndOpensTheTools() {
        Application app = sendBatteryBroadcast();
        // As the app's start does; the service's battery receiver gets the sticky state at once.
        stayService = Robolectric.buildService(StayService.class).create().startCommand(0, 1);
        // Runs the work that the start queued on the main thread before the notification is read.
        ShadowLooper.idleMainLooper();

        Notification notification = toolbar(app);
        assertNotNull(notification);
        // Inflates the notification's RemoteViews into a real view, so its texts can be read and
        // its buttons clicked.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("37%", ((TextView) view.findViewById(R.id.battery_level_text)).getText().toString());
        assertEquals("41\u2103", ((TextView) view.findViewById(R.id.temperature_text)).getText().toString());

        int[] buttons = {R.id.btn_junk_clean, R.id.btn_boost, R.id.btn_cooler};
        String[] screens = {"Clean", "Boost", "Cooler"};
        // buttons and screens pair by index. Each click must start HomeMainActivity with
        // intent_goto set to that screen's name.
        for (int i = 0; i < buttons.length; i++) {
            view.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(HomeMainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(screens[i], started.getStringExtra("intent_goto"));
        }
    }

    @Test
    public void turningTheToolbarSettingOffRemovesIt() {
        Application app = sendBatteryBroadcast();
        stayService = Robolectric.buildService(StayService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertNotNull(toolbar(app));

        // The user flips the notification toolbar switch on the settings screen.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        // The click flips the preference from on to off, and after the looper runs the toolbar
        // notification is gone.
        fragment.findPreference("enable_notification").performClick();
        ShadowLooper.idleMainLooper();

        assertNull(toolbar(app));
    }
}
