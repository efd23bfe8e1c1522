/*
 * Asks the package manager for every installed app and measures that app's cache folder under
 * Android/data on shared storage. Each folder with a size above 0 is reported under the app's
 * label.
 */
package com.teltator.cleaner.models.junks.tasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.teltator.cleaner.models.junks.type.JunkType;

import java.io.File;

/**
 * Finds the cache folders installed apps keep on shared storage (Android/data/<package>/cache).
 */
public class AppCacheScanner extends JunkScanner {

    public AppCacheScanner(JunkScanListener listener, Context context, String name) {
        super(listener, context, name);
    }

    @Override
    protected void scan() {
        PackageManager pm = context.getPackageManager();
        File dataDir = new File(getStorageRoot(), "Android/data");
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // Stopping returns before finish, so no end of scan is reported.
            if (isStopped()) {
                return;
            }
            File cacheDir = new File(dataDir, app.packageName + "/cache");
            // A folder that does not exist measures 0, since it is neither a file nor listable, so
            // it is skipped.
            long size = sizeOf(cacheDir);
            if (size > 0) {
                report(new BaseJunkInfo(JunkType.APP_CACHE, app.loadLabel(pm).toString(),
                        app.packageName, cacheDir.getPath(), size));
            }
        }
        finish(JunkType.APP_CACHE);
    }
}
