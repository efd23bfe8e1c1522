/*
 * Runs the CPU cooler prompt as a chain of alarms that re-arms itself. init arms a check one
 * minute out, and each alarm reaches checkStatus through ConfigDispatcher, which posts coolerTask
 * to the work thread. The task passes a switch gate and a percent gate, then a minimum gap since
 * the last notice and a daily cap, before it reads the temperature. The gap and cap state lives
 * under key_cpu_cooler_* in the shared prefs file. Every path past the first two gates arms the
 * next check.
 */
package com.teltator.cleaner.models.config;

import android.content.Context;

import com.teltator.cleaner.models.TemperatureMonitor;
import com.teltator.cleaner.services.StayService;
import com.teltator.utils.AdUtils;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

/**
 * Checks the CPU temperature. Above the condition degrees, it has StayService post the cooler
 * notice.
 */
public class CpuCoolerConfig extends ConfigBase {

    /**
     * The first check runs one minute after init. Later runs are armed by the task itself.
     */
    public void init(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("common_config_settings", Context.MODE_PRIVATE);
        alarmType = 0;
        Logger.log("CpuCoolerConfig", "init set alarm");
        scheduleAlarm(context, "action_config_cpu_cooler", System.currentTimeMillis() + 60 * 1000L);
    }

    public void checkStatus(Context context) {
        Logger.log("CpuCoolerConfig", "checkStatus ACTION_CONFIG_CPU_COOLER");
        postOnWorkThread(coolerTask, 0);
    }

    private Runnable coolerTask = new Runnable() {
        @Override
        public void run() {
            try {
                Logger.log("CpuCoolerConfig", "coolerTask start");
                ConfigHelper.loadCpuCoolerConfig(CpuCoolerConfig.this);
                // A run that returns here or at the percent gate arms no further alarm, so checks
                // pause until init arms one again.
                if (!mainSwitch) {
                    Logger.log("CpuCoolerConfig", "coolerTask mainSwitch false");
                    return;
                }
                if (!AdUtils.isInPercent(mainPercent)) {
                    Logger.log("CpuCoolerConfig", "coolerTask mainPercent false");
                    return;
                }
                long prevTime = prefs.getLong("key_cpu_cooler_time", 0L);
                // The last notice is too recent. With an interval of three hours and a notice one
                // hour ago, the next check lands two hours from now. A stored time of 0 always
                // passes this gate.
                if (System.currentTimeMillis() - prevTime < interval) {
                    Logger.log("CpuCoolerConfig", "coolerTask set alarm by interval");
                    StatisticManager.reportConfig("cpu_cooler", "trigger_interval");
                    scheduleAlarm(context, "action_config_cpu_cooler", prevTime + interval);
                    return;
                }
                long prevTimeReset = prefs.getLong("key_cpu_cooler_reset", 0L);
                // The day count is zeroed once its stamp is more than 24 hours old. On the first
                // run the stamp is 0, so the count starts from 0.
                if (System.currentTimeMillis() - prevTimeReset > 24 * 60 * 60 * 1000) {
                    prefs.edit()
                            .putLong("key_cpu_cooler_count", 0)
                            .putLong("key_cpu_cooler_reset", System.currentTimeMillis())
                            .apply();
                }
                long lastCount = prefs.getLong("key_cpu_cooler_count", 0L);
                Logger.log("CpuCoolerConfig", "coolerTask lastCount = " + lastCount);
                // At the cap, the next check is a day after the last notice, not a day after now.
                // With a frequency of 2 and the second notice shown five hours ago, it lands in 19
                // hours.
                if (lastCount >= frequency) {
                    Logger.log("CpuCoolerConfig", "coolerTask set alarm by one day");
                    StatisticManager.reportConfig("cpu_cooler", "trigger_frequency");
                    scheduleAlarm(context, "action_config_cpu_cooler", prevTime + (24 * 60 * 60 * 1000));
                    return;
                }
                // This is the monitor's last reading, which is 0 before its init. The test below
                // is strict, so a condition of 45 needs 46 degrees or more.
                int temperature = TemperatureMonitor.getInstance().getTemperature();
                Logger.log("CpuCoolerConfig", "condition = " + condition + " temperature = " + temperature);
                if (temperature > condition) {
                    Logger.log("CpuCoolerConfig", "coolerTask Show Notification");
                    prefs.edit()
                            .putLong("key_cpu_cooler_time", System.currentTimeMillis())
                            .putLong("key_cpu_cooler_count", lastCount + 1)
                            .apply();
                    StayService.startWithAction(context, "action_cpu_cooler_notify");
                    StatisticManager.reportConfig("cpu_cooler", "trigger_condition");
                }
                scheduleAlarm(context, "action_config_cpu_cooler", System.currentTimeMillis() + interval);
            } catch (Exception ignored) {
            }
        }
    };
}
