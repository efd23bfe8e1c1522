/*
 * Reports the available and total bytes of the external storage directory through a StatFs that
 * refresh creates; until a refresh succeeds, both getters return 0. On API 18 and up the
 * long-returning StatFs methods are used, and below that the int counts are widened to long before
 * they are multiplied.
 */
package com.teltator.cleaner.models;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

@SuppressWarnings("deprecation")
public class StorageStats {

    public static final StorageStats INSTANCE = new StorageStats();

    private StatFs statFs;

    private StorageStats() {
    }

    /**
     * A failed refresh keeps the previous StatFs.
     */
    public void refresh() {
        try {
            statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        } catch (Exception ignored) {
        }
    }

    public long getAvailableBytes() {
        try {
            // Example: 1000 available blocks of 4096 bytes give 4096000 bytes.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    ? statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()
                    : (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        } catch (Exception ignored) {
            return 0;
        }
    }

    public long getTotalBytes() {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    ? statFs.getTotalBytes()
                    : (long) statFs.getBlockCount() * statFs.getBlockSize();
        } catch (Exception ignored) {
            return 0;
        }
    }
}
