/*
 * Feeds the shadow ActivityManager a fixed process list and runs the scanner against a Handler on
 * the main looper. The scanner reports each app with a message whose what is 1 and signals the end
 * with what 2, and the test idles the looper between polls to deliver them.
 */
package com.teltator.cleaner.models.memory;

import com.teltator.cleaner.AppTestCase;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scan finds the running user apps with their memory, and leaves out this app and system apps.
 */
@Config(shadows = AppTestCase.ShadowKillingActivityManager.class)
public class MemoryScannerTest extends AppTestCase {

    @Test
    public void scanFindsRunningAppsWithMemory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installApp("com.example.game", null);
        installSystemApp("com.android.phone");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Four processes: this app, two for the game including its :remote process, and a system
        // app.
        shadowOf(am).setProcesses(Arrays.asList(
                process(app.getPackageName(), 100),
                process("com.example.game", 200),
                process("com.example.game:remote", 201),
                process("com.android.phone", 300)));

        final List<RunningAppInfo> found = new ArrayList<>();
        // A one-element array so the anonymous Handler can set the flag.
        final boolean[] finished = {false};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    found.add((RunningAppInfo) msg.obj);
                } else if (msg.what == 2) {
                    finished[0] = true;
                }
            }
        };
        MemoryScanner.INSTANCE.init(app);
        MemoryScanner.INSTANCE.scan(handler);
        // At most 100 rounds of 20 ms, about 2 s.
        for (int i = 0; i < 100 && !finished[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(finished[0]);
        // Both game processes fold into a single entry, and that entry's memorySize is expected as
        // 2 * 1000.
        assertEquals(1, found.size());
        assertEquals("com.example.game", found.get(0).packageName);
        assertEquals(2 * 1000, found.get(0).memorySize);
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
        // The third argument, the package list, is left null.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
        return info;
    }
}
