/*
 * Scans in two phases, each ending with its own finish. First it lists Android/data and
 * Android/obb and reports every folder whose name is not an installed package, using that name as
 * both label and package. Then it walks the rest of shared storage and judges each APK file in
 * visit. Stopping during the first phase returns before either finish is reported.
 */
package com.teltator.cleaner.models.junks.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.teltator.cleaner.models.junks.type.JunkType;

import java.io.File;
import java.util.Set;

/**
 * Finds what removed or installed apps left behind: the Android/data and Android/obb folders of
 * packages no longer installed, and APK files whose app is already installed (or that are broken).
 */
public class ResidualJunkScanner extends JunkScanner {
    private static final String[] APP_FOLDERS = {"Android/data", "Android/obb"};

    public ResidualJunkScanner(JunkScanListener listener, Context context, String name) {
        super(listener, context, name);
    }

    @Override
    protected void scan() {
        Set<String> installed = getInstalledPackageNames();
        for (String folder : APP_FOLDERS) {
            File[] dirs = new File(getStorageRoot(), folder).listFiles();
            if (dirs == null) {
                continue;
            }
            for (File dir : dirs) {
                if (isStopped()) {
                    return;
                }
                // Matching is by exact folder name, so a folder named after an installed package
                // is never reported.
                if (dir.isDirectory() && !installed.contains(dir.getName())) {
                    long size = sizeOf(dir);
                    if (size > 0) {
                        report(new BaseJunkInfo(JunkType.APP_RESIDUAL, dir.getName(), dir.getName(),
                                dir.getPath(), size));
                    }
                }
            }
        }
        finish(JunkType.APP_RESIDUAL);

        walkStorage();
        finish(JunkType.OBSOLETE_APK);
    }

    @Override
    protected boolean visit(File file) {
        if (file.isFile() && file.getName().toLowerCase().endsWith(".apk")) {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), 0);
            String name = file.getName();
            // A file that does not parse as a package is reported under its file name. One whose
            // installed version is the same or newer is reported under the label read from the
            // file.
            if (archive != null) {
                try {
                    PackageInfo current = pm.getPackageInfo(archive.packageName, 0);
                    if (current.versionCode < archive.versionCode) {
                        // A newer version than the one installed: still of use.
                        return false;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Not installed: the user may still want to install it.
                    return false;
                }
                // Pointing the source paths at the file lets loadLabel read the label from the
                // archive itself.
                archive.applicationInfo.sourceDir = file.getPath();
                archive.applicationInfo.publicSourceDir = file.getPath();
                name = archive.applicationInfo.loadLabel(pm).toString();
            }
            report(new BaseJunkInfo(JunkType.OBSOLETE_APK, name, null, file.getPath(), file.length()));
        }
        // Returning true only matters for folders, since the walk enters directories alone.
        return true;
    }
}
