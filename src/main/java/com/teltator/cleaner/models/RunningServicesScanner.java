/*
 * Finds which of the given apps have a running service in a secondary process, meaning a process
 * name with a colon, by matching the part before the colon against each app's package name.
 * startScan reads the running services on the calling thread and hands the list to a background
 * ScanThread, which reports through the caller's Handler. A new scan cancels the previous thread's
 * messages and clears the shared result list, which getScannedApps returns as a copy.
 */
package com.teltator.cleaner.models;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.teltator.cleaner.models.memory.RunningAppInfo;

import java.util.ArrayList;
import java.util.List;

public class RunningServicesScanner {
    /**
     * Each app appears at most once; all access goes through the class lock.
     */
    private static List<RunningAppInfo> scannedApps = new ArrayList<RunningAppInfo>();
    private static ScanThread scanThread;

    public static synchronized void startScan(Context context, List<RunningAppInfo> targetAppList, Handler handler) {
        clearScannedApps();
        final ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system reports.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (context == null || handler == null) {
            return;
        }
        if (scanThread != null) {
            // The old thread is only cut off from its handler; it runs on to its end.
            scanThread.cancel();
            scanThread = null;
        }
        scanThread = new ScanThread(targetAppList, runningServices, handler);
        scanThread.start();
    }

    public static synchronized void clearScannedApps() {
        scannedApps.clear();
    }

    public static synchronized List<RunningAppInfo> getScannedApps() {
        return new ArrayList<RunningAppInfo>(scannedApps);
    }

    private static final class ScanThread extends Thread {
        private List<RunningAppInfo> apps;
        private List<ActivityManager.RunningServiceInfo> services;
        /**
         * Volatile, so a cancel made on another thread is seen by the scan loop.
         */
        private volatile Handler handler;

        public ScanThread(List<RunningAppInfo> apps,
                          List<ActivityManager.RunningServiceInfo> services, Handler handler) {
            this.apps = apps;
            this.services = services;
            this.handler = handler;
        }

        public void cancel() {
            handler = null;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Message 101 marks the start, 102 carries each matched app, and 103 marks the end.
            // Each send reads the handler once, so a cancel stops the messages after it without
            // waiting for this run to end. scannedApps is only touched under the class lock that
            // startScan and the getters take.
            Handler target = handler;
            if (target != null) {
                target.sendEmptyMessage(101);
            }
            // The list is cleared again here, because results from an older thread can land after
            // startScan cleared it.
            clearScannedApps();
            for (final ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                if (runningServiceInfo.process.contains(":")) {
                    // Example: process com.example.app:push gives com.example.app; services in a
                    // main process, with no colon, are skipped.
                    String processName = runningServiceInfo.process.split(":")[0];
                    for (final RunningAppInfo runningAppInfo : apps) {
                        synchronized (RunningServicesScanner.class) {
                            if (!scannedApps.contains(runningAppInfo)) {
                                if (runningAppInfo.packageName.equalsIgnoreCase(processName)) {
                                    scannedApps.add(runningAppInfo);
                                    target = handler;
                                    if (target != null) {
                                        target.sendMessage(target.obtainMessage(102, runningAppInfo));
                                    }
                                    // The break ends the search for this service at its first
                                    // match, so each service adds at most one app.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            target = handler;
            if (target != null) {
                target.sendEmptyMessage(103);
            }

        }

    }
}
