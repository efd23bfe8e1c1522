package com.teltator.cleaner.models.junks.tasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.teltator.cleaner.models.junks.type.JunkType;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the junk scanners: runs scan() on a thread of its own and reports to the listener until
 * stopped.
 */
public abstract class JunkScanner {
    /**
     * Folders deeper than this below the storage root are not walked.
     */
    private static final int MAX_DEPTH = 8;

    protected final Context context;
    private final JunkScanListener listener;
    private final String name;
    private volatile boolean stopped = false;

    public JunkScanner(JunkScanListener listener, Context context, String name) {
        this.listener = listener;
        this.context = context;
        this.name = name;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        }, name).start();
    }

    /**
     * After this nothing more is reported, not even the end of the scan.
     */
    public void stop() {
        stopped = true;
    }

    protected boolean isStopped() {
        return stopped;
    }

    protected abstract void scan();

    /**
     * Called for every file and folder the walk meets; returns true to walk into a folder.
     */
    protected boolean visit(File file) {
        return true;
    }

    protected void report(BaseJunkInfo junk) {
        if (!stopped) {
            listener.onJunkFound(junk);
        }
    }

    protected void finish(JunkType type) {
        if (!stopped) {
            listener.onScanFinished(type);
        }
    }

    protected static File getStorageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Walks the shared storage, leaving out the apps' own folders under Android.
     */
    protected void walkStorage() {
        walk(getStorageRoot(), 0);
    }

    private void walk(File dir, int depth) {
        File[] files = dir.listFiles();
        if (files == null || depth > MAX_DEPTH) {
            return;
        }
        for (File file : files) {
            if (stopped) {
                return;
            }
            if (depth == 0 && file.getName().equals("Android")) {
                continue;
            }
            if (visit(file) && file.isDirectory()) {
                walk(file, depth + 1);
            }
        }
    }

    protected Set<String> getInstalledPackageNames() {
        Set<String> names = new HashSet<>();
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo app : apps) {
            names.add(app.packageName);
        }
        return names;
    }

    /**
     * Bytes in a file, or in all files below a folder.
     */
    protected static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
