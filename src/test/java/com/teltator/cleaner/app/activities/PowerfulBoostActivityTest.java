/*
 * Tests the power boost flow on the killing ActivityManager shadow. runningWithServices fakes
 * installed apps that each have a main process and a service in a sub-process, which is what the
 * scan looks for. start keeps the controller in a field so leave can tear the activity down after
 * every test; each test therefore calls start. The tests cover force stopping through
 * ForceBoostService, the accessibility reminder with later unticking, the grid's bottom spacing
 * and a scan that finds no apps.
 */
package com.teltator.cleaner.app.activities;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.adapters.BoostResultAdapter;
import com.teltator.cleaner.services.ForceBoostService;
import com.teltator.utils.AdUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Power boost: a fresh scan finds the apps with services in sub-processes, which ForceBoostService stops one by
 * one from their details pages; without accessibility the reminder asks for it, and the user, back from there, can
 * still untick apps; a scan that finds none ends too.
 */
@Config(shadows = AppTestCase.ShadowKillingActivityManager.class)
public class PowerfulBoostActivityTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and used by leave and by tests that pause and resume the activity.
     */
    private ActivityController<PowerfulBoostActivity> controller;

    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    @Test
    public void forceStopsTheSelectedAppsOneByOne() throws Exception {
        runningWithServices("com.example.game", "com.example.music");
        // Marks ForceBoostService as an enabled accessibility service, so the boost goes ahead
        // without the reminder.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, ForceBoostService.class).flattenToString());
        PowerfulBoostActivity activity = start();
        // The boost button is clicked once waitShown has returned it after the scan.
        waitShown(activity.findViewById(R.id.btn_powerboost)).performClick();

        // A created service that the helper feeds the two apps' details pages to, in order.
        ForceBoostService service = Robolectric.setupService(ForceBoostService.class);
        stopsOnDetailsPages(service, "com.example.game", "com.example.music");
        // Two seconds of looper time let the flow move on to its result.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // The start queue holds nothing more once the service has worked through both apps.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The service pressed back, leaving the details pages it used.
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK));
        // Two apps stopped, counted with the plural word.
        assertEquals("Disabled 2 apps", ((TextView) activity.findViewById(R.id.memory_available)).getText().toString());
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter() instanceof BoostResultAdapter);
    }

    @Test
    public void withoutAccessibilityTheReminderShowsAndUntickingStillCounts() throws Exception {
        runningWithServices("com.example.game", "com.example.music");
        PowerfulBoostActivity activity = start();
        waitShown(activity.findViewById(R.id.btn_powerboost)).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // The reminder is a child of the scanning fragment, so it is found through that fragment's
        // child manager.
        Fragment scanning = activity.getSupportFragmentManager().findFragmentByTag("RestartAppsScanningFragment");
        DialogFragment reminder = (DialogFragment) scanning.getChildFragmentManager().findFragmentByTag("accessibility_dialog");
        assertTrue(reminder.getDialog().isShowing());
        // The reminder opens no settings screen by itself.
        assertNull(shadowOf(app).getNextStartedActivity());

        reminder.dismiss();
        // Pausing and resuming stands in for the user coming back from the accessibility settings.
        controller.pause().resume();
        RecyclerView apps = activity.findViewById(R.id.recycler_view);
        // Tapping each of the two selected apps unticks it.
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();
        apps.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Zero selected uses the singular word, as with "0 app".
        assertEquals("0 app\nSelected", ((TextView) activity.findViewById(R.id.selected_size)).getText().toString());
        // With nothing selected the boost button is disabled.
        assertFalse(activity.findViewById(R.id.btn_powerboost).isEnabled());
    }

    @Test
    public void aFullLastRowKeepsItsSpaceAboveTheButton() throws Exception {
        runningWithServices("com.example.a", "com.example.b", "com.example.c", "com.example.d");
        PowerfulBoostActivity activity = start();
        waitShown(activity.findViewById(R.id.btn_powerboost));
        // four apps fill the grid's one row, which is its last
        RecyclerView apps = activity.findViewById(R.id.recycler_view);
        View last = apps.findViewHolderForAdapterPosition(3).itemView;
        // The last row's bottom decoration is more than 60 dp, which keeps it clear of the button.
        assertTrue(apps.getLayoutManager().getBottomDecorationHeight(last) > AdUtils.dpToPx(app, 60.0F));
    }

    @Test
    public void aScanThatFindsNoAppsEnds() throws Exception {
        // No running services are faked, so the scan finds nothing.
        PowerfulBoostActivity activity = start();
        // Up to 500 rounds of 20 ms sleep plus 20 ms of looper time, until the result fragment is
        // added.
        for (int i = 0; i < 500 && activity.getSupportFragmentManager().findFragmentByTag("PowerfulBoostResultFragment") == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // Zero disabled apps, with the singular word.
        assertEquals("Disabled 0 app", ((TextView) activity.findViewById(R.id.memory_available)).getText().toString());
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter() instanceof BoostResultAdapter);
    }

    private PowerfulBoostActivity start() {
        // Started as if from the advanced page, via its entry_point extra.
        controller = Robolectric.buildActivity(PowerfulBoostActivity.class,
                new Intent(app, PowerfulBoostActivity.class).putExtra("entry_point", "AdvancedFragment")).setup();
        return controller.get();
    }

    /**
     * Each app runs a main process and a service in a sub-process.
     */
    private void runningWithServices(String... packageNames) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (String packageName : packageNames) {
            // Installed without a label.
            installApp(packageName, null);
            // Pids are 100 plus the index (100, 101, and so on), so each process is distinct.
            processes.add(new ActivityManager.RunningAppProcessInfo(packageName, 100 + processes.size(), null));
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            // The service's process name differs from the main process by a suffix, marking it as
            // a sub-process.
            service.process = packageName + ":remote";
            services.add(service);
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(processes);
        shadowOf(am).setServices(services);
    }
}
