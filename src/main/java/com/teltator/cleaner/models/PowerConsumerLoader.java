/*
 * Queries the daily usage buckets of the past 24 hours and sums each package's foreground time and
 * the grand total. Each sum becomes a percentage of that total, paired with the app's label and
 * icon. Packages the PackageManager can't resolve are dropped, so the returned percentages may add
 * up to less than 100. The list comes back unsorted, in HashMap iteration order.
 */
package com.teltator.cleaner.models;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the per-app battery use of the last day from the usage stats: each app's share of the
 * total foreground time. Without usage access (or below API 21) the list is empty.
 */
public class PowerConsumerLoader {

    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    private static final long PERIOD = 24 * 60 * 60 * 1000L;

    private final Context context;

    public PowerConsumerLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public List<BatteryUsageEntry> load() {
        List<BatteryUsageEntry> entries = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 21) {
            return entries;
        }
        // "usagestats" is the value of Context.USAGE_STATS_SERVICE.
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
        long end = System.currentTimeMillis();
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, end - PERIOD, end);
        if (stats == null) {
            return entries;
        }
        // One package can come in several buckets, so its foreground times are summed first.
        Map<String, Long> foregroundTimes = new HashMap<>();
        long total = 0;
        for (UsageStats stat : stats) {
            long time = stat.getTotalTimeInForeground();
            // Skipping zero times keeps total positive whenever the map has an entry, so the
            // division below never divides by zero.
            if (time <= 0) {
                continue;
            }
            Long sum = foregroundTimes.get(stat.getPackageName());
            foregroundTimes.put(stat.getPackageName(), (sum == null ? 0 : sum) + time);
            total += time;
        }
        PackageManager pm = context.getPackageManager();
        for (Map.Entry<String, Long> item : foregroundTimes.entrySet()) {
            ApplicationInfo info;
            try {
                info = pm.getApplicationInfo(item.getKey(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            BatteryUsageEntry entry = new BatteryUsageEntry(info.packageName,
                    pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info),
                    item.getValue() * 100.0 / total);
            // Marks this app and system apps without updates as ignored; updated system apps stay
            // stoppable.
            entry.ignored = info.packageName.equals(context.getPackageName())
                    || ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0);
            entries.add(entry);
        }
        return entries;
    }
}
