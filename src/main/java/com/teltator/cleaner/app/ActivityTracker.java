/*
 * Counts the app's started-but-not-stopped activities and tells StayService to pause while any are
 * visible and to resume once none are. Each start or stop drops any pending message 1 and posts a
 * new one on the main looper: at once on start, 500 ms later on stop. When switching from A to B,
 * B's start posts at once with a count of 2. A's stop then replaces that with a delayed message at
 * count 1, which still pauses. Leaving the app takes the count from 1 to 0, and StayService
 * resumes 500 ms later. The handler reads activityCount when the message runs, not when it was
 * posted.
 */
package com.teltator.cleaner.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltator.cleaner.services.StayService;
import com.teltator.utils.logging.Logger;

class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Raised in onActivityStarted and lowered in onActivityStopped, both on the main thread like
     * the handler, so no locking is used.
     */
    private int activityCount;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Uses <= 0 rather than == 0, so a count that drops below zero still unpauses the
                // service.
                if (activityCount <= 0) {
                    StayService.setPaused(false);
                } else {
                    StayService.setPaused(true);
                }
            }
        }
    };

    public ActivityTracker() {}

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.log("AppCallBack", "onActivityCreated------" + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.log("AppCallBack", "onActivityStarted------" + activity.getLocalClassName());
        activityCount++;
        if (handler != null) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.log("AppCallBack", "onActivityResumed------count:" + activityCount);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.log("AppCallBack", "onActivityPaused------count:" + activityCount);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.log("AppCallBack", "onActivityStopped------" + activity.getLocalClassName());
        activityCount--;
        if (handler != null) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            handler.sendEmptyMessageDelayed(1, 500);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.log("AppCallBack", "onActivitySaveInstanceState------" + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.log("AppCallBack", "onActivityDestroyed------" + activity.getLocalClassName());
    }
}
