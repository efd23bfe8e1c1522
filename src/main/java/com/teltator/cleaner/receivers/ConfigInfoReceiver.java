/*
 * Logs the action of each received broadcast and passes the context and intent unchanged to the
 * shared ConfigDispatcher instance, which handles it.
 */
package com.teltator.cleaner.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltator.cleaner.models.config.ConfigDispatcher;
import com.teltator.utils.logging.Logger;

public class ConfigInfoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.log("ConfigInfoReceiver", "action:" + action);

        ConfigDispatcher.getInstance().dispatch(context, intent);
    }
}
