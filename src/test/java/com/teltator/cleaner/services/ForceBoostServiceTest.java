package com.teltator.cleaner.services;

import com.teltator.cleaner.AppTestCase;
import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.teltator.cleaner.models.PowerBoostManager;
import com.teltator.cleaner.models.memory.RunningAppInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForceBoostServiceTest extends AppTestCase {

    private PowerBoostManager.BoostListener listener;

    @Test
    public void settingsPageEventsStopTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        ForceBoostService service = Robolectric.buildService(ForceBoostService.class).create().get();
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "com.example.game";
        final List<String> stopped = new ArrayList<>();
        PowerBoostManager.register(app);
        // PowerBoostManager holds its listener weakly, as the fragments that implement it are held.
        listener = new PowerBoostManager.BoostListener() {
            @Override
            public void onProgress(RunningAppInfo appInfo, int currentIndex, int total) {
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onAppStopped(RunningAppInfo appInfo) {
                stopped.add(appInfo.packageName);
            }

            @Override
            public void onInterrupted() {
            }
        };
        PowerBoostManager.startBoost(Collections.singletonList(new RunningAppInfo(info, "Game", 2048)), listener);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.example.game", opened.getDataString());

        AccessibilityNodeInfo forceStop = button("com.android.settings:id/force_stop_button", "Force stop");
        shadowOf(service).setRootInActiveWindow(page(forceStop));
        service.onAccessibilityEvent(settingsEvent());
        assertTrue(shadowOf(forceStop).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));

        AccessibilityNodeInfo ok = button("android:id/button1", "OK");
        shadowOf(service).setRootInActiveWindow(page(ok));
        service.onAccessibilityEvent(settingsEvent());
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(ok).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        assertEquals(Collections.singletonList("com.example.game"), stopped);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK));
        PowerBoostManager.unregister(app);
    }

    private static AccessibilityNodeInfo button(String id, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName(id);
        node.setText(text);
        node.setClickable(true);
        node.setEnabled(true);
        return node;
    }

    private static AccessibilityNodeInfo page(AccessibilityNodeInfo child) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        shadowOf(root).addChild(child);
        return root;
    }

    private static AccessibilityEvent settingsEvent() {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.settings");
        return event;
    }
}
