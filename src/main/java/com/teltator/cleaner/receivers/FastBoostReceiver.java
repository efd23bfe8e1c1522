/*
 * Decides on each broadcast whether to run an automatic memory boost. It reads the pending-trigger
 * flag and the stored boost count from AppDatabase, and the limits from the current
 * AutoBoostConfigure. It returns early if any gate fails. Otherwise it consumes the trigger,
 * records the time and the new count, and reports that count. The attribute and media-source
 * filters then choose the path: a full match starts FastBoostActivity at once, while any other
 * result registers a main-looper handler with MemoryBoostManager that opens BottomDialogActivity
 * when message 12 arrives.
 */
package com.teltator.cleaner.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.teltator.cleaner.app.activities.BottomDialogActivity;
import com.teltator.cleaner.app.activities.FastBoostActivity;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.memory.MemoryBoostManager;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.config.AutoBoostConfigure;

public class FastBoostReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        AppDatabase db = new AppDatabase(context);
        boolean shouldAutoBoost;

        shouldAutoBoost = db.isAutoBoostTriggered();

        int autoBoostCount = db.getAutoBoostCount();

        AutoBoostConfigure configure = AutoBoostConfigure.getCurrentConfigure();

        Log.d("FastBoostReceiver", "onReceive:" + action + ", trigger:" + shouldAutoBoost +
                ", enable:" + configure.enable + ",currentAutoBoostCount:" + autoBoostCount
                + ", maxCountPerDay:" + configure.maxCount + ", maxVersion" + configure.maxVersionCode);

        // The action is only logged, so every broadcast passes the same gates. Both the config
        // switch and a pending trigger are required.
        if (!configure.enable || !shouldAutoBoost) {
            return;
        }

        // 控制每日自动加速次数
        if (autoBoostCount >= configure.maxCount) {
            // With maxCount 3, stored counts 0, 1 and 2 pass, so at most three boosts are recorded
            // before this returns.
            return;
        }

        // 版本号 5 超过配置的最大版本号时不自动加速
        if (configure.maxVersionCode != -1 && 5 > configure.maxVersionCode) {
            // A maxVersionCode of -1 turns this check off. For example, maxVersionCode 4 returns
            // here because 5 > 4, while 5 or higher lets the boost go on.
            return;
        }

        // The trigger is cleared before anything launches, so later broadcasts stop at the first
        // gate until the flag is set true again.
        db.setAutoBoostTriggered(false);

        db.setLastAutoBoostTime(System.currentTimeMillis());
        // The persisted count and the reported count are the same value, autoBoostCount + 1.
        db.setAutoBoostCount(autoBoostCount + 1);
        StatisticManager.reportAutoBoostList(context, autoBoostCount + 1);

        String attribute = db.getAttribute();
        String mediaSource = db.getMediaSource();
        Logger.log("FastBoostReceiver", "attribute:" + attribute + ", mediaSource:" + mediaSource);

        boolean isAttrMatch = true;
        boolean isMediaSource = false;

        // A null attributeFilter accepts any attribute. A non-null list needs an entry equal to
        // the attribute ignoring case, so an empty list or a null stored attribute never matches.
        if (configure.attributeFilter != null) {
            isAttrMatch = false;
            for (String s : configure.attributeFilter) {
                if (s != null && attribute != null && s.toLowerCase().equals(attribute.toLowerCase())) {
                    isAttrMatch = true;
                    break;
                }
            }
        }

        // 只有属性匹配时才检查媒体来源
        if (isAttrMatch) {
            isMediaSource = true;
            // The media source follows the same rule. It counts only when the attribute matched,
            // so a failed attribute always leads to the dialog path.
            if (configure.mediaSourceFilter != null) {
                isMediaSource = false;
                for (String s : configure.mediaSourceFilter) {
                    if (s != null && mediaSource != null && s.toLowerCase().equals(mediaSource.toLowerCase())) {
                        isMediaSource = true;
                        break;
                    }
                }
            }
        }

        Logger.log("FastBoostReceiver", "isAttrMatch:" + isAttrMatch + ", isMediaSource:" + isMediaSource);
        if (isAttrMatch && isMediaSource) {
            // The activity is started from a receiver context, which has no task of its own, so
            // FLAG_ACTIVITY_NEW_TASK is added.
            Intent i = new Intent(context, FastBoostActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("entry_point", "DirectAutoBoost");
            context.startActivity(i);
        } else {
            final Intent i = new Intent(context, BottomDialogActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // The handler runs on the main looper. For each message whose what is 12 it starts the
            // dialog activity; every other message is logged and dropped.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Logger.log("FastBoostReceiver", "msg.what = "+msg.what);
                    switch (msg.what) {
                        case 12:
                            context.startActivity(i);
                            Logger.log("FastBoostReceiver", "MSG_ON_GET_FINISHED");
                            break;
                        default:
                            break;
                    }
                }
            };
            // Nothing is launched on this path right away. The dialog appears only if
            // MemoryBoostManager later sends message 12 to this handler.
            MemoryBoostManager.INSTANCE.addHandler(handler);
        }

    }
}
