/*
 * Checks the one-tap boost started from a home-screen shortcut, using the killing ActivityManager
 * shadow from AppTestCase. The shadow's static killed list and processKb value set up and record
 * the boost. The test polls until the message view gets text, then checks the killed packages, the
 * freed-size message and that a background tap closes the screen.
 */
package com.teltator.cleaner.app.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;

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

/**
 * The home-screen shortcut's one-tap boost kills the running apps and shows the memory it freed.
 */
@Config(shadows = AppTestCase.ShadowKillingActivityManager.class)
public class OneTapBoostActivityTest extends AppTestCase {

    @Test
    public void shortcutBoostKillsRunningAppsAndShowsFreedSize() throws Exception {
        // killed is static and shared across tests, so it is emptied before use.
        ShadowKillingActivityManager.killed.clear();
        // over 2 GB, past what an int holds in bytes
        ShadowKillingActivityManager.processKb = 2200000;
        Application app = RuntimeEnvironment.getApplication();
        runningApp("com.example.game");

        // The shortcut's action, so the activity takes its one-tap path.
        Intent intent = new Intent(app, OneTapBoostActivity.class).setAction(Intent.ACTION_VIEW);
        ActivityController<OneTapBoostActivity> controller =
                Robolectric.buildActivity(OneTapBoostActivity.class, intent).setup().visible();
        OneTapBoostActivity activity = controller.get();
        TextView message = (TextView) activity.findViewById(R.id.message);
        // Up to 100 rounds of a 20 ms real sleep plus 100 ms of looper time, until the message
        // gets text.
        for (int i = 0; i < 100 && message.getText().length() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        assertEquals(Arrays.asList("com.example.game"), ShadowKillingActivityManager.killed);
        // 2,200,000 KB divided by 1024 twice is about 2.098 GB, shown with one decimal as 2.1GB,
        // immediately followed by the message string.
        assertEquals("2.1GB" + activity.getString(R.string.fast_boost_message), message.getText().toString());

        activity.findViewById(R.id.translucent_background).performClick();
        assertTrue(activity.isFinishing());
    }
}
