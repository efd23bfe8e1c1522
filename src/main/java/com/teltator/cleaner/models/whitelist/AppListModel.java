package com.teltator.cleaner.models.whitelist;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.format.DateFormat;

import com.teltator.cleaner.utils.SizeFormatter;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The installed apps for the app manager. Labels, install dates and sizes are loaded on a
 * background thread and reloaded when a package is added, changed or removed; icons are loaded
 * when a row is bound. Each screen reads the apps through its own session, which hands out
 * filtered and sorted copies and gets the loading callbacks on the main thread while started.
 */
public class AppListModel {

    private static AppListModel instance;

    /**
     * The filter every screen queries with: apps the user installed or updated.
     */
    public static final AppSortKeys sortKeys = new AppSortKeys();

    public static final Comparator<AppEntry> nameComparator = new Comparator<AppEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(AppEntry lhs, AppEntry rhs) {
            return collator.compare(String.valueOf(lhs.label), String.valueOf(rhs.label));
        }
    };

    /**
     * Largest first; unknown sizes (-1) last.
     */
    public static final Comparator<AppEntry> sizeComparator = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry lhs, AppEntry rhs) {
            return rhs.size < lhs.size ? -1 : (rhs.size == lhs.size ? 0 : 1);
        }
    };

    /**
     * Most recently installed first.
     */
    public static final Comparator<AppEntry> dateComparator = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry lhs, AppEntry rhs) {
            return rhs.installTime < lhs.installTime ? -1 : (rhs.installTime == lhs.installTime ? 0 : 1);
        }
    };

    /**
     * Most launched first.
     */
    public static final Comparator<AppEntry> launchComparator = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry lhs, AppEntry rhs) {
            return rhs.launchCount - lhs.launchCount;
        }
    };

    private final Application context;
    private final PackageManager packageManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler workHandler;
    private final DisplayConfigTracker configTracker = new DisplayConfigTracker();
    private final ArrayList<AppListSession> sessions = new ArrayList<>();

    // Guarded by this; sizes are written and lists sorted under the same lock.
    private final ArrayList<AppEntry> entries = new ArrayList<>();
    private boolean entriesLoaded;
    private boolean sizesComputed;
    private boolean loading;

    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadEntries();
        }
    };

    private AppListModel(Application context) {
        this.context = context;
        packageManager = context.getPackageManager();
        HandlerThread thread = new HandlerThread("AppListModel", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        workHandler = new Handler(thread.getLooper());

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requestLoad();
            }
        }, filter);
    }

    public static synchronized AppListModel getInstance(Application application) {
        if (instance == null) {
            instance = new AppListModel(application);
        }
        return instance;
    }

    public AppListSession createSession(AppListCallback callback) {
        AppListSession session = new AppListSession(callback);
        synchronized (sessions) {
            sessions.add(session);
        }
        return session;
    }

    /**
     * Loads the icon (and the label, if missing) of an entry on the calling thread.
     */
    public void loadEntryDetails(AppEntry entry) {
        synchronized (entry) {
            if (entry.label == null) {
                entry.label = entry.info.loadLabel(packageManager);
            }
            if (entry.icon == null) {
                entry.icon = entry.info.loadIcon(packageManager);
            }
        }
    }

    private synchronized void requestLoad() {
        if (!loading) {
            loading = true;
            workHandler.post(loadRunnable);
        }
    }

    private void loadEntries() {
        final boolean reload;
        synchronized (this) {
            reload = entriesLoaded;
        }
        postToSessions(new SessionTask() {
            @Override
            public void run(AppListSession session) {
                session.callback.onLoadingStarted();
                session.callback.onEntryLoadingChanged(true);
            }
        });

        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        final ArrayList<AppEntry> loaded = new ArrayList<>();
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        for (PackageInfo info : packages) {
            AppEntry entry = new AppEntry(info.applicationInfo);
            entry.label = info.applicationInfo.loadLabel(packageManager);
            entry.installTime = info.firstInstallTime;
            entry.dateText = dateFormat.format(new Date(entry.installTime));
            loaded.add(entry);
        }
        synchronized (this) {
            entries.clear();
            entries.addAll(loaded);
            entriesLoaded = true;
            sizesComputed = false;
            loading = false;
        }
        postToSessions(new SessionTask() {
            @Override
            public void run(AppListSession session) {
                session.callback.onEntryLoadingChanged(false);
                session.callback.onReadyForDisplay();
                // A session already showing a list gets the list rebuilt from the new entries.
                if (reload && session.lastComparator != null) {
                    session.callback.onRebuildComplete(session.query(session.lastFilter, session.lastComparator));
                } else {
                    session.callback.onLoadEntriesCompleted();
                }
            }
        });

        for (final AppEntry entry : loaded) {
            long size = getApkSize(entry.info);
            synchronized (this) {
                synchronized (entry) {
                    entry.size = size;
                    entry.sizeText = SizeFormatter.format(size);
                }
            }
            postToSessions(new SessionTask() {
                @Override
                public void run(AppListSession session) {
                    session.callback.onPackageSizeChanged(entry.info.packageName);
                }
            });
        }
        synchronized (this) {
            sizesComputed = true;
        }
        postToSessions(new SessionTask() {
            @Override
            public void run(AppListSession session) {
                session.callback.onAllSizesComputed();
            }
        });
    }

    /**
     * The size of the app's APK files (the base and any split), which every app may read.
     */
    private static long getApkSize(ApplicationInfo info) {
        long size = info.sourceDir != null ? new File(info.sourceDir).length() : 0;
        if (info.splitSourceDirs != null) {
            for (String split : info.splitSourceDirs) {
                size += new File(split).length();
            }
        }
        return size;
    }

    private interface SessionTask {
        void run(AppListSession session);
    }

    /**
     * Runs the task on the main thread for each session that is started at that moment.
     */
    private void postToSessions(final SessionTask task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<AppListSession> started = new ArrayList<>();
                synchronized (sessions) {
                    for (AppListSession session : sessions) {
                        if (session.resumed) {
                            started.add(session);
                        }
                    }
                }
                for (AppListSession session : started) {
                    task.run(session);
                }
            }
        });
    }

    /**
     * One installed app. size is in bytes, -1 until computed; sizeText is the text shown for the
     * size once it is known.
     */
    public static class AppEntry {
        public final ApplicationInfo info;
        public CharSequence label;
        public Drawable icon;
        public long size = -1;
        public CharSequence sizeText;
        public CharSequence dateText;
        public int launchCount;
        long installTime;

        AppEntry(ApplicationInfo info) {
            this.info = info;
        }
    }

    /**
     * Selects the apps a list shows: installed by the user, or system apps the user updated.
     */
    public static class AppSortKeys {
        public boolean accepts(AppEntry entry) {
            return (entry.info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    || (entry.info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        }
    }

    /**
     * One screen's view of the apps; callbacks arrive on the main thread between start and pause.
     */
    public class AppListSession {
        final AppListCallback callback;
        volatile boolean resumed;
        private ArrayList<AppEntry> lastEntries = new ArrayList<>();
        AppSortKeys lastFilter;
        Comparator<AppEntry> lastComparator;

        AppListSession(AppListCallback callback) {
            this.callback = callback;
        }

        /**
         * The list the last query returned; empty before the first one.
         */
        public ArrayList<AppEntry> getEntries() {
            return lastEntries;
        }

        /**
         * The loaded apps that pass the filter, in the comparator's order; empty until loaded.
         */
        public ArrayList<AppEntry> query(AppSortKeys filter, Comparator<AppEntry> comparator) {
            lastFilter = filter;
            lastComparator = comparator;
            ArrayList<AppEntry> result = new ArrayList<>();
            synchronized (AppListModel.this) {
                for (AppEntry entry : entries) {
                    if (filter.accepts(entry)) {
                        result.add(entry);
                    }
                }
                Collections.sort(result, comparator);
            }
            lastEntries = result;
            return result;
        }

        /**
         * Starts loading on the first start or after a display change (labels and icons follow the
         * locale and density); otherwise replays the loading state this session missed.
         */
        public void start() {
            resumed = true;
            boolean loaded;
            boolean sized;
            synchronized (AppListModel.this) {
                loaded = entriesLoaded;
                sized = sizesComputed;
            }
            if (configTracker.applyResources(context.getResources()) || !loaded) {
                requestLoad();
            } else {
                final boolean allSized = sized;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resumed) {
                            callback.onLoadEntriesCompleted();
                            if (allSized) {
                                callback.onAllSizesComputed();
                            }
                        }
                    }
                });
            }
        }

        public void pause() {
            resumed = false;
        }

        public void release() {
            pause();
            synchronized (sessions) {
                sessions.remove(this);
            }
        }
    }

    public interface AppListCallback {
        void onEntryLoadingChanged(boolean loading);

        void onReadyForDisplay();

        void onRebuildComplete(ArrayList<AppEntry> entries);

        void onLoadingStarted();

        void onPackageSizeChanged(String packageName);

        void onAllSizesComputed();

        void onLoadEntriesCompleted();
    }
}
