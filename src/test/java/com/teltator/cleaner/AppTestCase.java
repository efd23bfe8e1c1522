package com.teltator.cleaner;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.teltator.cleaner.models.BatteryStatusMonitor;
import com.teltator.cleaner.models.whitelist.AppListModel;
import com.teltator.cleaner.services.ForceBoostService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: Robolectric starts the manifest's Application afresh for each test, as a new process would, but
 * keeps static state; what the Application's start registers with the bus is unregistered after each test, so that the
 * next start can register it again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void unregisterAppSingletons() {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(BatteryStatusMonitor.getInstance())) {
            bus.unregister(BatteryStatusMonitor.getInstance());
        }
    }

    /**
     * The installed-apps model listens for package changes on this test's Application, which the next test replaces:
     * the next test builds its own from what it installs.
     */
    @After
    public void dropAppListModel() throws Exception {
        Field instance = AppListModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void resetProcessSize() {
        ShadowKillingActivityManager.processKb = 1000;
    }

    /**
     * Installs an app under the given label (none if null).
     */
    protected static PackageInfo installApp(String packageName, String label) {
        PackageInfo info = packageInfo(packageName, label);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * Installs the app and runs it in one process.
     */
    protected static void runningApp(String packageName) {
        installApp(packageName, null);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(packageName, 300, null)));
    }

    /**
     * Installs a system app.
     */
    protected static void installSystemApp(String packageName) {
        PackageInfo info = packageInfo(packageName, null);
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * An app whose APK holds apkBytes bytes, installed at the given time.
     */
    protected static void installApp(String packageName, String label, int apkBytes, long installTime)
            throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[apkBytes]);
        out.close();
        PackageInfo info = packageInfo(packageName, label);
        info.firstInstallTime = installTime;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static PackageInfo packageInfo(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    /**
     * Sends the battery broadcast with the given level (of 100) and plug state.
     */
    protected static void battery(Application app, int level, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits, up to 10 s, for a view that the app shows once its work on other threads is done.
     */
    protected static View waitShown(View view) throws InterruptedException {
        for (int i = 0; i < 500 && !view.isShown(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return view;
    }

    /**
     * Each app's details page opens in turn, and the accessibility service stops the app there.
     */
    protected static void stopsOnDetailsPages(ForceBoostService service, String... packageNames) {
        for (String packageName : packageNames) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("package:" + packageName, details == null ? null : details.getDataString());
            settingsShows(service, "com.android.settings:id/force_stop_button");
            settingsShows(service, "android:id/button1");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /**
     * The app's details page as the service sees it, a window holding the button with the given id.
     */
    private static void settingsShows(ForceBoostService service, String id) {
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setViewIdResourceName(id);
        button.setEnabled(true);
        button.setClickable(true);
        AccessibilityNodeInfo page = AccessibilityNodeInfo.obtain();
        shadowOf(page).addChild(button);
        shadowOf(service).setRootInActiveWindow(page);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.android.settings");
        service.onAccessibilityEvent(event);
    }

    /**
     * The phone's processes: processKb (1000) KB each, and gone once their app is killed; kills are recorded.
     */
    @Implements(ActivityManager.class)
    public static class ShadowKillingActivityManager extends ShadowActivityManager {
        public static final List<String> killed = Collections.synchronizedList(new ArrayList<String>());
        public static int processKb = 1000;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].otherPss = processKb;
            }
            return infos;
        }

        @Override
        @Implementation
        protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
            List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>(super.getRunningAppProcesses());
            for (int i = processes.size() - 1; i >= 0; i--) {
                if (killed.contains(processes.get(i).processName)) {
                    processes.remove(i);
                }
            }
            return processes;
        }

        @Override
        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            killed.add(packageName);
        }
    }
}
