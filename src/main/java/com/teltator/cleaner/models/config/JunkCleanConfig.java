/*
 * Runs the junk clean prompt as a chain of alarms that re-arms itself. init arms a check one
 * minute out, and each alarm reaches checkStatus through ConfigDispatcher, which posts junkTask to
 * the work thread. The task applies the same switch, percent, gap and daily-cap gates as the other
 * prompt configs, keeping its state under key_junk_clean_* in the shared prefs file. It then
 * counts whole days since the last clean. When the notice is due, it stores that count in
 * JunkCleanInfo before starting StayService.
 */
package com.teltator.cleaner.models.config;

import android.content.Context;

import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.core.JunkCleanInfo;
import com.teltator.cleaner.services.StayService;
import com.teltator.utils.AdUtils;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

/**
 * Checks the days since the junk was last cleaned. Above the condition days, it has StayService
 * post the junk notice.
 */
public class JunkCleanConfig extends ConfigBase {

    /**
     * The first check runs one minute after init. Later runs are armed by the task itself.
     */
    public void init(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("common_config_settings", Context.MODE_PRIVATE);
        alarmType = 0;
        Logger.log("JunkCleanConfig", "init set alarm");
        scheduleAlarm(context, "action_config_junk_clean", System.currentTimeMillis() + 60 * 1000L);
    }

    public void checkStatus(Context context) {
        Logger.log("JunkCleanConfig", "checkStatus ACTION_CONFIG_JUNK_CLEAN");
        postOnWorkThread(junkTask, 0);
    }

    private Runnable junkTask = new Runnable() {
        @Override
        public void run() {
            try {
                Logger.log("JunkCleanConfig", "junkTask start");
                ConfigHelper.loadJunkCleanConfig(JunkCleanConfig.this);
                // Returning here or at the percent gate arms no further alarm, so checks resume
                // only when init arms one again.
                if (!mainSwitch) {
                    Logger.log("JunkCleanConfig", "junkTask mainSwitch false");
                    return;
                }
                if (!AdUtils.isInPercent(mainPercent)) {
                    Logger.log("JunkCleanConfig", "junkTask mainPercent false");
                    return;
                }
                long prevTime = prefs.getLong("key_junk_clean_time", 0L);
                // When the gap is too short, the next check is set for prevTime plus interval, the
                // earliest moment the gap is met. A stored time of 0 always passes.
                if (System.currentTimeMillis() - prevTime < interval) {
                    Logger.log("JunkCleanConfig", "junkTask set alarm by interval");
                    StatisticManager.reportConfig("junk_clean", "trigger_interval");
                    scheduleAlarm(context, "action_config_junk_clean", prevTime + interval);
                    return;
                }
                long prevTimeReset = prefs.getLong("key_junk_clean_reset", 0L);
                // The day count is reset when its stamp is over 24 hours old. This includes the
                // first run, where the stamp is 0.
                if (System.currentTimeMillis() - prevTimeReset > 24 * 60 * 60 * 1000) {
                    prefs.edit()
                            .putLong("key_junk_clean_count", 0)
                            .putLong("key_junk_clean_reset", System.currentTimeMillis())
                            .apply();
                }
                long lastCount = prefs.getLong("key_junk_clean_count", 0L);
                Logger.log("JunkCleanConfig", "junkTask lastCount = " + lastCount);
                if (lastCount >= frequency) {
                    Logger.log("JunkCleanConfig", "junkTask set alarm by one day");
                    StatisticManager.reportConfig("junk_clean", "trigger_frequency");
                    // Once the cap is reached, the next check is 24 hours after the last notice
                    // rather than 24 hours after now.
                    scheduleAlarm(context, "action_config_junk_clean", prevTime + (24 * 60 * 60 * 1000));
                    return;
                }
                // Days since the last clean, or since install when the junk was never cleaned.
                long lastClean = new AppDatabase(context).getLastCleanTime();
                if (lastClean <= 0) {
                    lastClean = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                }
                // Integer division drops the partial day, so 3.9 days counts as 3. With a
                // condition of 3, the strict test below does not fire until 4 full days have
                // passed.
                long days = (System.currentTimeMillis() - lastClean) / (24 * 60 * 60 * 1000);
                Logger.log("JunkCleanConfig", "condition = " + condition + " days = " + days);
                if (days > condition) {
                    // The count is written to the shared static before StayService is started, so
                    // it is already in place when the service runs.
                    JunkCleanInfo.daysSinceClean = days;
                    Logger.log("JunkCleanConfig", "junkTask Show Notification");
                    prefs.edit()
                            .putLong("key_junk_clean_time", System.currentTimeMillis())
                            .putLong("key_junk_clean_count", lastCount + 1)
                            .apply();
                    StayService.startWithAction(context, "action_junk_clean_notify");
                    StatisticManager.reportConfig("junk_clean", "trigger_condition");
                }
                scheduleAlarm(context, "action_config_junk_clean", System.currentTimeMillis() + interval);
            } catch (Exception ignored) {
            }
        }
    };
}
