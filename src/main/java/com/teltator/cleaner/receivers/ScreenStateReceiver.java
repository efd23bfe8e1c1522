/*
 * Reacts to screen broadcasts while the screen-lock setting is on and BatteryStatusMonitor reports
 * charging. Screen on starts ChargingLockActivity, and screen off starts loading the lock-screen
 * native ad. After the branches, every broadcast, of any action, triggers a remote-config refresh.
 */
package com.teltator.cleaner.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltator.cleaner.app.activities.ChargingLockActivity;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.BatteryStatusMonitor;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

public class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        AppDatabase appDatabase = new AppDatabase(context);
        Logger.log("ScreenStateReceiver", "onReceive ScreenStateReceiver:" + action + ",is screen Lock enabled:"
                + appDatabase.isScreenLockEnabled());
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            // Both conditions are checked at broadcast time, so if the device is not charging,
            // turning the screen on does nothing here.
            if (appDatabase.isScreenLockEnabled() && BatteryStatusMonitor.getInstance().isCharging()) {
                ChargingLockActivity.start(context);
            }
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            if (appDatabase.isScreenLockEnabled() && BatteryStatusMonitor.getInstance().isCharging()) {
                // The ad manager is looked up by the lockScreenNative key, and the load gets the
                // application context rather than the receiver's context.
                NativeAdManager adManager = NativeAdManager.getInstance(context, NativeAdManager.lockScreenNative);
                adManager.loadNativeAd(context.getApplicationContext());
            }
        }
        // This runs after either branch, and also for actions other than screen on or off.
        ConfContainerHolderSingleton.triggerRefresh();
    }
}
