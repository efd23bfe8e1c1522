package com.teltator.cleaner.models;

import com.teltator.cleaner.models.memory.RunningAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the apps chosen on the battery analysis screen, and the minutes their stop should save,
 * over to the optimize screen.
 */
public class BatteryOptimizer {

    private static final List<RunningAppInfo> targetApps = new ArrayList<>();
    private static int savedTime;

    public static synchronized void setTargetApps(List<RunningAppInfo> apps) {
        targetApps.clear();
        targetApps.addAll(apps);
    }

    /**
     * A copy of the apps set last; empty when none are set.
     */
    public static synchronized List<RunningAppInfo> getTargetApps() {
        return new ArrayList<>(targetApps);
    }

    public static synchronized void clearTargetApps() {
        targetApps.clear();
    }

    public static synchronized void setSavedTime(int minutes) {
        savedTime = minutes;
    }

    public static synchronized int getSavedTime() {
        return savedTime;
    }
}
