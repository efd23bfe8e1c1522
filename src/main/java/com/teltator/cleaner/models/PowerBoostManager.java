/*
 * Drives a run that stops a list of apps one at a time through ForceBoostService and reports
 * progress to a listener held by a weak reference. register must come first: it sets up a local
 * broadcast receiver for the service's actions and keeps the application context. startBoost stops
 * the first app, and the caller then moves the run on with boostNext until the list ends or cancel
 * was called; each stopped app the service reports back is matched against the current entry. All
 * state is static, and unregister drops the receiver, listener and list.
 */
package com.teltator.cleaner.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.cleaner.services.ForceBoostService;
import com.teltator.utils.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PowerBoostManager {

    /**
     * The run's own copy of the apps; currentIndex points at the app being stopped.
     */
    private static List<RunningAppInfo> appList = new ArrayList<RunningAppInfo>();
    private static int currentIndex;

    /**
     * A weak reference does not keep the listener alive; once it is collected, broadcasts and
     * boostNext do nothing.
     */
    private static WeakReference<BoostListener> listenerRef;
    private static boolean registered = false;
    private static Context appContext;
    /**
     * Read only in boostNext, so a cancel takes effect at the next step, not on the app being
     * stopped.
     */
    private static boolean cancelled = false;
    private static BroadcastReceiver stopReceiver;

    private PowerBoostManager() {
    }

    public static void cancel() {
        PowerBoostManager.cancelled = true;
    }

    public static void register(Context context) {
        // Later calls do nothing until unregister, so one receiver serves every run.
        if (!registered) {
            cancelled = false;
            stopReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Logger.info("PowerBoostManager", "onReceive action: " + action);
                    if (action == null) {
                        return;
                    }
                    // The create action is in the filter but ends here without effect.
                    if (action.equals("com.teltator.cleaner.services.ForceStopService_onCreate")) {
                        return;
                    }
                    if (action.equals("com.teltator.cleaner.services.ForceStopService_onInterrupt")) {
                        Logger.info("PowerBoostManager", "onReceive ACTION_ON_INTERRUPT: ");
                        // This is the same lock the static synchronized methods take, so a
                        // broadcast cannot interleave with boostNext or startBoost changing the
                        // index.
                        synchronized (PowerBoostManager.class) {
                            BoostListener listener = listenerRef == null ? null : listenerRef.get();
                            if (listener != null) {
                                listener.onInterrupted();
                            }
                        }

                    } else if (action.equals("com.teltator.cleaner.services.ForceStopService_onAppStopped")) {
                        String pkg = intent.getStringExtra("pkgName");
                        Logger.info("PowerBoostManager", "onReceive onAppStopped: " + pkg);

                        synchronized (PowerBoostManager.class) {
                            BoostListener listener = listenerRef == null ? null : listenerRef.get();

                            if (listener != null) {
                                // 判断如果所有的app都结束了
                                if ((appList == null || appList.size() <= 0)
                                        || currentIndex >= appList.size()) {// 如果已经完成过程，不在继续
                                    listener.onFinished();
                                    return;
                                }

                                RunningAppInfo runningAppInfo = appList.get(currentIndex);
                                Logger.info("PowerBoostManager", "onReceive onAppStopped runningAppInfo: " + pkg);
                                // A stop reported for any package other than the current entry is
                                // ignored; pkg is dereferenced, so the broadcast needs the pkgName
                                // extra.
                                if (pkg.equals(runningAppInfo.packageName)) {
                                    listener.onAppStopped(runningAppInfo);
                                }
                            }
                        }
                    }
                }

            };
            IntentFilter filter = new IntentFilter("com.teltator.cleaner.services.ForceStopService_onAppStopped");
            filter.addAction("com.teltator.cleaner.services.ForceStopService_onInterrupt");
            filter.addAction("com.teltator.cleaner.services.ForceStopService_onCreate");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).
                    registerReceiver(stopReceiver, filter);
            registered = true;
            appContext = context.getApplicationContext();
        }
    }

    public static synchronized void boostNext() {
        // Example with three apps: index 1 and index 2 each stop their app and report onProgress;
        // the call after index 2 reaches 3, equal to the size, and reports onFinished. After
        // cancel, the next call reports onFinished instead.
        BoostListener listener = listenerRef == null ? null : listenerRef.get();
        if ((listener == null) || (appList == null || appList.size() <= 0) || currentIndex >= appList.size()) {// 如果已经完成过程，不在继续
            return;
        }
        currentIndex++;
        if ((currentIndex == appList.size()) || cancelled) {// 已经结束
            listener.onFinished();
            return;
        }
        RunningAppInfo appInfo = appList.get(currentIndex);
        ForceBoostService.forceStop(appContext, appInfo.packageName);
        listener.onProgress(appInfo, currentIndex, appList.size());
    }

    /**
     * Resets every static field so the next register starts over; the list is cleared in place
     * rather than replaced.
     */
    public static synchronized void unregister(Context context) {
        if (registered) {
            cancelled = false;
            registered = false;
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(stopReceiver);
            stopReceiver = null;
            listenerRef = null;
            if (appList != null) {
                appList.clear();
            }
            appContext = null;
        }
    }

    public interface BoostListener {
        /**
         * 进度开始的时候
         */
        void onProgress(RunningAppInfo info, int currentIndex, int total);

        /**
         * 结束的时候
         */
        void onFinished();

        /**
         * 某个app结束后
         */
        void onAppStopped(RunningAppInfo runningAppInfo);

        /**
         * 被提前终止
         */
        void onInterrupted();
    }

    /**
     * A null list keeps the previous list and restarts it from the first app. A new run clears
     * the cancelled flag of the last one, which is checked only in boostNext.
     */
    public static synchronized void startBoost(List<RunningAppInfo> list, BoostListener listener) {
        // Without register there is no receiver and no context for ForceBoostService, so the call
        // returns without telling the listener.
        if (!registered) {
            return;
        }
        cancelled = false;
        listenerRef = new WeakReference<BoostListener>(listener);
        if (list != null) {
            appList.clear();
            appList.addAll(list);
        }

        // Every start begins at the first app, even when a previous run stopped part way.
        currentIndex = 0;
        if (appList.size() <= 0) {
            // The listener passed in is called directly here, not through the weak reference.
            listener.onFinished();
            return;
        }
        RunningAppInfo appInfo = appList.get(currentIndex);
        ForceBoostService.forceStop(appContext, appInfo.packageName);
        listener.onProgress(appInfo, currentIndex, appList.size());
    }
}
