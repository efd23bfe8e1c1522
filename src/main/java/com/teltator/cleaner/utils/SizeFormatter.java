package com.teltator.cleaner.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.text.DecimalFormat;

/**
 * Turns byte counts into a number and a unit (B, KB, MB, GB, TB in steps of 1024), and memory or
 * storage figures into a used percent and a "used/total" text.
 */
public class SizeFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * The power of 1024 the size is shown in, e.g. 1536 gives 1 (KB).
     */
    private static int unitIndex(long bytes) {
        int index = 0;
        double value = bytes;
        while (value >= 1024 && index < UNITS.length - 1) {
            value /= 1024;
            index++;
        }
        return index;
    }

    /**
     * The size in the unit formatSize chooses, e.g. 1536 gives 1.5.
     */
    public static double getSizeValue(long bytes) {
        return bytes / Math.pow(1024, unitIndex(bytes));
    }

    /**
     * Element 0 is the number with at most one decimal, element 1 the unit: 1536 gives {"1.5",
     * "KB"}, 500 gives {"500", "B"}.
     */
    public static String[] formatSize(long bytes) {
        return new String[]{new DecimalFormat("0.#").format(getSizeValue(bytes)), UNITS[unitIndex(bytes)]};
    }

    /**
     * Number and unit joined, e.g. "1.5KB".
     */
    public static String format(long bytes) {
        String[] size = formatSize(bytes);
        return size[0] + size[1];
    }

    public static CharSequence formatMemoryUsage(Context context, ActivityManager.MemoryInfo memoryInfo) {
        return format(memoryInfo.totalMem - memoryInfo.availMem) + "/" + format(memoryInfo.totalMem);
    }

    public static int getStorageUsagePercent(long free, long total) {
        return (int) ((total - free) * 100f / total);
    }

    public static CharSequence formatStorageUsage(Context context, long free, long total) {
        return format(total - free) + "/" + format(total);
    }
}
