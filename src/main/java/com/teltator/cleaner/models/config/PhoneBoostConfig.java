/*
 * Runs the phone boost prompt as a chain of alarms that re-arms itself. init arms a check one
 * minute out, and each alarm reaches checkStatus through ConfigDispatcher, which posts boostTask
 * to the work thread. The task passes a switch gate and a percent gate, then a minimum gap since
 * the last notice and a daily cap, keeping its state under key_phone_boost_* in the shared prefs
 * file. It then compares the share of RAM in use with the condition. Every path past the first two
 * gates arms the next check.
 */
package com.teltator.cleaner.models.config;

import android.content.Context;

import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.services.StayService;
import com.teltator.cleaner.utils.MemoryUtils;
import com.teltator.utils.AdUtils;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

/**
 * Checks the RAM in use. Above the condition percent, it has StayService post the boost notice.
 */
public class PhoneBoostConfig extends ConfigBase {

    /**
     * The first check runs one minute after init. Later runs are armed by the task itself.
     */
    public void init(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("common_config_settings", Context.MODE_PRIVATE);
        alarmType = 0;
        Logger.log("PhoneBoostConfig", "init set alarm");
        scheduleAlarm(context, "action_config_phone_boost", System.currentTimeMillis() + 60 * 1000L);
    }

    public void checkStatus(Context context) {
        Logger.log("PhoneBoostConfig", "checkStatus ACTION_CONFIG_PHONE_BOOST");
        postOnWorkThread(boostTask, 0);
    }

    private Runnable boostTask = new Runnable() {
        @Override
        public void run() {
            try {
                Logger.log("PhoneBoostConfig", "boostTask start");
                ConfigHelper.loadPhoneBoostConfig(PhoneBoostConfig.this);
                // A run that returns here or at the percent gate arms no further alarm, so checks
                // pause until init arms one again.
                if (!mainSwitch) {
                    Logger.log("PhoneBoostConfig", "boostTask mainSwitch false");
                    return;
                }
                if (!AdUtils.isInPercent(mainPercent)) {
                    Logger.log("PhoneBoostConfig", "boostTask mainPercent false");
                    return;
                }
                long prevTime = prefs.getLong("key_phone_boost_time", 0L);
                // The last notice is too recent. With an interval of two hours and a notice thirty
                // minutes ago, the next check lands ninety minutes from now. A stored time of 0
                // always passes this gate.
                if (System.currentTimeMillis() - prevTime < interval) {
                    Logger.log("PhoneBoostConfig", "boostTask set alarm by interval");
                    StatisticManager.reportConfig("phone_boost", "trigger_interval");
                    scheduleAlarm(context, "action_config_phone_boost", prevTime + interval);
                    return;
                }
                long prevTimeReset = prefs.getLong("key_phone_boost_reset", 0L);
                // The day count is zeroed when its stamp is over 24 hours old. On the first run
                // the stamp is 0, so the count starts from 0.
                if (System.currentTimeMillis() - prevTimeReset > 24 * 60 * 60 * 1000) {
                    prefs.edit()
                            .putLong("key_phone_boost_count", 0)
                            .putLong("key_phone_boost_reset", System.currentTimeMillis())
                            .apply();
                }
                long lastCount = prefs.getLong("key_phone_boost_count", 0L);
                Logger.log("PhoneBoostConfig", "boostTask lastCount = " + lastCount);
                // At the cap, the next check is a day after the last notice, not a day after now.
                // With a frequency of 3 and the third notice shown four hours ago, it lands in 20
                // hours.
                if (lastCount >= frequency) {
                    Logger.log("PhoneBoostConfig", "boostTask set alarm by one day");
                    StatisticManager.reportConfig("phone_boost", "trigger_frequency");
                    scheduleAlarm(context, "action_config_phone_boost", prevTime + (24 * 60 * 60 * 1000));
                    return;
                }
                // The used percent comes from the memory info that MemoryScanner.MemoryCleaner
                // supplies. The test below is strict, so a condition of 80 needs 81 percent or
                // more.
                int usedPercent = MemoryUtils.getUsedPercent(MemoryScanner.MemoryCleaner.getMemoryInfo());
                Logger.log("PhoneBoostConfig", "condition = " + condition + " used = " + usedPercent);
                if (usedPercent > condition) {
                    Logger.log("PhoneBoostConfig", "boostTask Show Notification");
                    prefs.edit()
                            .putLong("key_phone_boost_time", System.currentTimeMillis())
                            .putLong("key_phone_boost_count", lastCount + 1)
                            .apply();
                    StayService.startWithAction(context, "action_phone_boost_notify");
                    StatisticManager.reportConfig("phone_boost", "trigger_condition");
                }
                scheduleAlarm(context, "action_config_phone_boost", System.currentTimeMillis() + interval);
            } catch (Exception ignored) {
            }
        }
    };
}
