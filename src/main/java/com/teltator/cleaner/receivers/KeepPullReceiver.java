/*
 * Logs the action of any broadcast it receives and, whatever that action is, calls
 * StayService.pullService with the receiving context.
 */
package com.teltator.cleaner.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltator.cleaner.services.StayService;
import com.teltator.utils.logging.Logger;

public class KeepPullReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.log("KeepPullReceiver", "action:" + action);
        StayService.pullService(context);
    }
}
