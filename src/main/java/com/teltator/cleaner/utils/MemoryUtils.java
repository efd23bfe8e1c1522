package com.teltator.cleaner.utils;

import android.app.ActivityManager;

/**
 * Memory figures derived from ActivityManager.MemoryInfo.
 */
public class MemoryUtils {

    /**
     * Share of the total memory in use, truncated, e.g. 3 GB used of 4 GB gives 75.
     */
    public static int getUsedPercent(ActivityManager.MemoryInfo memoryInfo) {
        return (int) ((memoryInfo.totalMem - memoryInfo.availMem) * 100f / memoryInfo.totalMem);
    }
}
