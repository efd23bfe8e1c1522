/*
 * Runs a memory boost end to end with two running apps, each reported by the shadowed activity
 * manager as 1000 KB. The test waits for the scan to enable the Boost button, pauses and resumes
 * the screen, and unticks one app. It then boosts and waits for the database to record freed
 * bytes. After a long idle it checks that one app was killed and its process is gone, that the
 * freed size matches one process, and that the result cards are shown.
 */
package com.teltator.cleaner.app.activities;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.adapters.BoostResultAdapter;
import com.teltator.cleaner.database.AppDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Memory boost: the scan lists the running apps, Boost kills the ticked ones, and the freed size is shown and stored
 * once.
 */
@Config(shadows = AppTestCase.ShadowKillingActivityManager.class)
public class DoBoostActivityTest extends AppTestCase {
    /**
     * The Application Robolectric built for this test, whose activity manager the shadow stands in
     * for.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void boostKillsTheTickedAppsAndStoresTheFreedSizeOnce() throws Exception {
        // The kill list is static and shared across test classes, so it is emptied before anything
        // is killed.
        ShadowKillingActivityManager.killed.clear();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(running("com.example.game", 200), running("com.example.music", 300)));

        ActivityController<DoBoostActivity> controller = Robolectric.buildActivity(DoBoostActivity.class,
                new Intent(app, DoBoostActivity.class).putExtra("entry_point", "Notification")).setup();
        DoBoostActivity activity = controller.get();
        TextView boost = activity.findViewById(R.id.btn_boost);
        // Waits up to 500 rounds for the scan to show the button and enable it; the scan runs off
        // the main thread, hence the real sleep.
        for (int i = 0; i < 500 && !(boost.isShown() && boost.isEnabled()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertEquals("2", ((TextView) activity.findViewById(R.id.apps_count)).getText().toString());
        // the user leaves and comes back, then unticks one app
        controller.pause().resume();
        RecyclerView apps = activity.findViewById(R.id.recycler_view);
        // Clicking the first row unticks it, leaving one ticked process.
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();
        // One ticked process at the shadow's 1000 KB gives the label's size.
        assertEquals("Boost 1000KB", boost.getText().toString());
        boost.performClick();

        AppDatabase db = new AppDatabase(app);
        // Polls until a freed size is stored, since getFreedBytes reads 0 before then.
        for (int i = 0; i < 500 && db.getFreedBytes() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        TextView freed = activity.findViewById(R.id.memory_available);
        // A further 20 s of looper time lets the result screen finish, so a second store would
        // show up in the freed-bytes check below.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);

        assertEquals(1, ShadowKillingActivityManager.killed.size());
        // The shadow drops killed processes from the running list, so only the untouched one is
        // left.
        assertEquals(1, am.getRunningAppProcesses().size());
        // 1000 KB × 1024 = 1,024,000 bytes, the size of a single process.
        assertEquals(1000 * 1024L, db.getFreedBytes());
        assertTrue(freed.getText().toString(), freed.getText().toString().startsWith("Freed 1000 KB"));
        RecyclerView cards = activity.findViewById(R.id.recycler_view);
        assertTrue(cards.getAdapter() instanceof BoostResultAdapter);
    }

    /**
     * Installs the package so the app can find it, then reports it as running under the given pid.
     */
    private ActivityManager.RunningAppProcessInfo running(String packageName, int pid) {
        installApp(packageName, null);
        return new ActivityManager.RunningAppProcessInfo(packageName, pid, null);
    }
}
