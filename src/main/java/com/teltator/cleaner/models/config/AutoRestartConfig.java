/*
 * Periodically counts the apps that a scan reports as auto-starting and, when there are more than
 * the configured threshold, asks StayService to post a notice. init arms a one-shot alarm for 60
 * seconds later. checkStatus posts restartTask to the background thread shared through ConfigBase.
 * The task refreshes settings, applies the same switch, percentage, interval and daily-cap gates
 * as the other configs, and re-arms the alarm on the interval and cap exits. When all gates pass,
 * a Handler receives messages from MemoryScanner, then from RunningServicesScanner, and on message
 * 103 compares the auto-start count with condition and arms the next check.
 */
package com.teltator.cleaner.models.config;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.teltator.cleaner.models.RunningServicesScanner;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.cleaner.services.StayService;
import com.teltator.utils.AdUtils;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class AutoRestartConfig extends ConfigBase {

    public void init(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("common_config_settings", Context.MODE_PRIVATE);
        alarmType = 0;
        Logger.log("AutoRestartConfig", "init set alarm");
        // Uses the alarm action that ConfigInfoReceiver receives through scheduleAlarm; scheduling
        // again with the same action replaces this alarm.
        scheduleAlarm(context, "action_config_auto_restart", System.currentTimeMillis() + 60 * 1000L);
    }

    public void checkStatus(Context context) {
        Logger.log("AutoRestartConfig", "checkStatus ACTION_CONFIG_AUTO_RESTART");
        // A delay of 0 still runs the task asynchronously on the shared HandlerThread, so the
        // Handler created inside it binds to that thread's Looper.
        postOnWorkThread(restartTask, 0);
    }

    private Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            try {
                Logger.log("AutoRestartConfig", "autoStartTask start");
                ConfigHelper.loadAutoRestartConfig(AutoRestartConfig.this);
                // This exit and the percentage exit below arm no new alarm, so periodic checks
                // stop until something schedules one again.
                if (!mainSwitch) {
                    Logger.log("AutoRestartConfig", "autoStartTask mainSwitch false");
                    return;
                }
                if (!AdUtils.isInPercent(mainPercent)) {
                    Logger.log("AutoRestartConfig", "autoStartTask mainPercent false");
                    return;
                }
                long prevTime = prefs.getLong("key_auto_restart_time", 0L);
                if (System.currentTimeMillis() - prevTime < interval) {
                    Logger.log("AutoRestartConfig", "autoStartTask set alarm by interval" );
                    StatisticManager.reportConfig("auto_restart", "trigger_interval");
                    // Re-arms for exactly when the gap ends. For example, with interval 20000 and
                    // the last notice at T, a check at T+5000 schedules T+20000.
                    scheduleAlarm(context, "action_config_auto_restart", prevTime+interval);
                    return;
                }
                long prevTimeReset = prefs.getLong("key_auto_restart_reset", 0L);
                if (System.currentTimeMillis() - prevTimeReset > 24*60*60*1000) {
                    prefs.edit()
                            .putLong("key_auto_restart_count", 0)
                            .putLong("key_auto_restart_reset", System.currentTimeMillis())
                            .apply();
                }
                // final so the Handler below can capture it; the count stored after a notice is
                // this value plus one.
                final long lastCount = prefs.getLong("key_auto_restart_count", 0L);
                Logger.log("AutoRestartConfig", "autoStartTask lastCount = " + lastCount);
                // When the cap is reached, the next check is set one day after the last notice
                // (prevTime), not after the reset time.
                if (lastCount >= frequency) {
                    Logger.log("AutoRestartConfig", "autoStartTask set alarm by one day");
                    StatisticManager.reportConfig("auto_restart", "trigger_frequency");
                    scheduleAlarm(context, "action_config_auto_restart", prevTime+(24*60*60*1000));
                    return;
                }
                final List<RunningAppInfo> apps = new ArrayList<>();
                final List<RunningAppInfo> autoStartApps = new ArrayList<>();
                // new Handler() binds to the calling thread's Looper, which here is the work
                // thread; run on a thread without a Looper, this would throw and be swallowed by
                // the catch below.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                Logger.log("AutoRestartConfig", "MSG_ON_GET_STARTED");
                                break;
                            case 1:
                                apps.add((RunningAppInfo) msg.obj);
                                Logger.log("AutoRestartConfig", "MSG_ON_GET_APP");
                                break;
                            // When the memory scan finishes, the collected apps and this same
                            // Handler go to RunningServicesScanner, which reports back with 102
                            // and 103.
                            case 2:
                                RunningServicesScanner.startScan(context, apps, this);
                                Logger.log("AutoRestartConfig", "MSG_ON_GET_FINISHED");
                                break;
                            case 102:
                                autoStartApps.add((RunningAppInfo) msg.obj);
                                Logger.log("AutoRestartConfig", "MSG_ON_GET_AUTO_START_APP");
                                break;
                            case 103:
                                Logger.log("AutoRestartConfig", "condition = " + condition + "size = " + autoStartApps.size());
                                // Strictly greater: with the default condition of 90, 91
                                // auto-start apps are needed for a notice.
                                if (autoStartApps.size() > condition) {
                                    Logger.log("AutoRestartConfig", "autoStartTask Show Notification");
                                    // Time and count are stored only when the notice fires. Below
                                    // the threshold nothing is recorded, but the next check is
                                    // still armed.
                                    prefs.edit()
                                            .putLong("key_auto_restart_time", System.currentTimeMillis())
                                            .putLong("key_auto_restart_count", lastCount + 1)
                                            .apply();
                                    Intent intent = new Intent(context, StayService.class);
                                    // Gives the service the count of auto-start apps to show.
                                    intent.putExtra("restart_num", autoStartApps.size());
                                    StayService.startWithIntent(context, "action_auto_restart_notify", intent);
                                    StatisticManager.reportConfig("auto_restart", "trigger_condition");
                                }
                                scheduleAlarm(context, "action_config_auto_restart", System.currentTimeMillis() + interval);
                                break;
                        }
                    }
                };
                // Starts the chain: message 1 adds each app, 2 hands over to the services scan,
                // and 103 makes the final decision.
                MemoryScanner.INSTANCE.scan(handler);
            } catch (Exception ignored) {
            }
        }

    };
}
