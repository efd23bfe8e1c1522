/*
 * Checks the lock from end to end on Robolectric. It clears LockRecordStore's singleton, installs
 * a launcher app, turns that app's lock on from the list in LockMasterActivity's preference
 * fragment, and starts LockLockMasterService. It then fakes a usage event that moves the app to
 * the foreground. After the main looper runs for one second, the next started activity must be the
 * password screen for that package, showing the app's label and the password input.
 */
package com.lzx.lock.app.service;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;
import com.lzx.lock.app.activities.LockDeleteSelfPasswordActivity;
import com.lzx.lock.app.activities.LockMasterActivity;
import com.lzx.lock.data.local.records.LockRecordStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LockLockMasterServiceTest extends AppTestCase {

    @Test
    public void lockedAppOpenedShowsPasswordScreen() throws Exception {
        // Sets the static instance field to null, so no store object kept from an earlier test in
        // the process is reused.
        Field store = LockRecordStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        installLauncherApp(app, "com.example.mail", "Mail");

        // Lock it with its switch on the lock's home.
        LockMasterActivity master = Robolectric.buildActivity(LockMasterActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) master.getSupportFragmentManager()
                .findFragmentById(R.id.lock_master_container);
        RecyclerView list = settings.getListView();
        // Clicks each row whose title equals the app's label; only rows currently laid out are
        // among the RecyclerView's children.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && "Mail".contentEquals(title.getText())) {
                list.getChildAt(i).performClick();
            }
        }

        Robolectric.buildService(LockLockMasterService.class).create().startCommand(0, 1);
        // Drops the activities started so far, so the next one checked must come from the service.
        shadowOf(app).clearNextStartedActivities();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent("com.example.mail", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Runs tasks posted to the main looper within one simulated second, giving the service
        // time to react to the usage event.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(LockDeleteSelfPasswordActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals("com.example.mail", asked.getStringExtra("lock_package_name"));
        LockDeleteSelfPasswordActivity screen = Robolectric.buildActivity(LockDeleteSelfPasswordActivity.class, asked)
                .setup().get();
        assertEquals("Mail", ((TextView) screen.findViewById(R.id.lock_password_app_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_password_input).getVisibility());
    }

    /**
     * Adds an icon and a launcher ResolveInfo to the package made by installApp, so queries for
     * launcher activities return it with this label.
     */
    private static void installLauncherApp(Application app, String packageName, String label) {
        PackageInfo packageInfo = installApp(packageName, label);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Main";
        resolveInfo.activityInfo.applicationInfo = packageInfo.applicationInfo;
        // nonLocalizedLabel supplies the label directly, without a string resource.
        resolveInfo.nonLocalizedLabel = label;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
    }
}
