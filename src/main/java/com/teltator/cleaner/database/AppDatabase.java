/*
 * Wraps one private SharedPreferences file behind typed getters and setters, each setter writing
 * through apply(), which updates memory at once and disk later. Most values are stored as given,
 * but a few are derived on read. The cleaned total sums two stored sizes, and the auto-boost
 * trigger counts only while its switch is on. The daily auto-boost count is tagged with a
 * year-and-day number so it reads as 0 on a new day. Notification cleaner availability combines
 * the API level with a remote switch.
 */
package com.teltator.cleaner.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

import java.util.Calendar;

/**
 * The app's settings store: flags, counters, times and sizes in the "settings" preferences file,
 * the same file and keys SettingsFragment's switches write, so a switch and the code read one value.
 */
public class AppDatabase {
    private static final String PREFS_NAME = "settings";

    // Keys SettingsFragment's preferences write; defaults as in res/xml/settings.xml.
    private static final String KEY_FLOATING_WINDOW = "enable_floating_window";
    private static final String KEY_FLOATING_ONLY_HOME = "enable_floating_only_home";
    private static final String KEY_NOTIFICATION_TOOLBAR = "enable_notification";
    private static final String KEY_SCREEN_LOCK = "enable_screen_lock";
    private static final String KEY_AUTO_BOOST = "enable_auto_boost";
    private static final String KEY_BOOST_CHARGE = "enable_boost_charge";
    private static final String KEY_TEMP_UNIT = "temp_unit";

    /**
     * Shared by the getter and isFloatingWindowDefaultOn so both report the same default.
     */
    private static final boolean DEFAULT_FLOATING_WINDOW = true;

    private final SharedPreferences prefs;

    public AppDatabase(Context context) {
        // The platform hands back one preferences object per file name in a process, so separate
        // AppDatabase instances see each other's writes.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the first launch time once.
     */
    public void init() {
        // The contains check makes later init calls keep the first stored time.
        if (!prefs.contains("first_launch_time")) {
            prefs.edit().putLong("first_launch_time", System.currentTimeMillis()).apply();
        }
    }

    public long getFirstLaunchTime() {
        // Before init has run this returns the current time, so elapsed time since first launch
        // reads as about zero.
        return prefs.getLong("first_launch_time", System.currentTimeMillis());
    }

    public int getLaunchCount() {
        return prefs.getInt("launch_count", 0);
    }

    public void setLaunchCount(int count) {
        prefs.edit().putInt("launch_count", count).apply();
    }

    // Install attribution, under the keys NativeAdManager also reads.
    public String getAttribute() {
        // Null when no attribution value has been stored.
        return prefs.getString("af_status", null);
    }

    public String getMediaSource() {
        return prefs.getString("af_media_source", null);
    }

    // ---- settings switches ----

    public boolean isFloatingWindowEnabled() {
        return prefs.getBoolean(KEY_FLOATING_WINDOW, DEFAULT_FLOATING_WINDOW);
    }

    public void setFloatingWindowEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_FLOATING_WINDOW, enabled).apply();
    }

    /**
     * True once the floating window switch holds a value of its own.
     */
    public boolean isFloatingWindowInitialized() {
        // contains tells an explicit false apart from the unset default of true, which the getter
        // alone can't.
        return prefs.contains(KEY_FLOATING_WINDOW);
    }

    public boolean isFloatingWindowDefaultOn() {
        return DEFAULT_FLOATING_WINDOW;
    }

    public void setFloatingWindowEnabledByConf(boolean enabled) {
        prefs.edit().putBoolean("floating_window_by_conf", enabled).apply();
    }

    public boolean isFloatingOnlyHomeEnabled() {
        return prefs.getBoolean(KEY_FLOATING_ONLY_HOME, false);
    }

    public void setFloatingOnlyHomeEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_FLOATING_ONLY_HOME, enabled).apply();
    }

    public boolean isNotificationToolbarEnabled() {
        return prefs.getBoolean(KEY_NOTIFICATION_TOOLBAR, true);
    }

    /**
     * The charging lock switch.
     */
    public boolean isScreenLockEnabled() {
        // Reads the same key that setChargeLockEnabled writes, despite the different names.
        return prefs.getBoolean(KEY_SCREEN_LOCK, true);
    }

    public void setChargeLockEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SCREEN_LOCK, enabled).apply();
    }

    public boolean isAutoBoostEnabled() {
        return prefs.getBoolean(KEY_AUTO_BOOST, true);
    }

    public void setAutoBoostEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_BOOST, enabled).apply();
    }

    /**
     * The one-tap boost shortcut switch.
     */
    public boolean isBoostChargeEnabled() {
        return prefs.getBoolean(KEY_BOOST_CHARGE, true);
    }

    /**
     * "\u2103" or "\u2109".
     */
    public String getTemperatureUnit() {
        // With no stored choice the first of the two units is returned.
        return prefs.getString(KEY_TEMP_UNIT, "\u2103");
    }

    // ---- times ----

    public long getLastBoostTime() {
        // 0 means never boosted, so now minus this value is very large and any elapsed-time check
        // passes.
        return prefs.getLong("last_boost_time", 0);
    }

    public void updateLastBoostTime() {
        prefs.edit().putLong("last_boost_time", System.currentTimeMillis()).apply();
    }

    public long getLastPowerBoostTime() {
        return prefs.getLong("last_power_boost_time", 0);
    }

    public void recordPowerBoost() {
        prefs.edit().putLong("last_power_boost_time", System.currentTimeMillis()).apply();
    }

    public long getLastCoolTime() {
        return prefs.getLong("last_cool_time", 0);
    }

    public void markCoolingDone() {
        prefs.edit().putLong("last_cool_time", System.currentTimeMillis()).apply();
    }

    public long getLastAnalyzeTime() {
        return prefs.getLong("last_analyze_time", 0);
    }

    /**
     * Stamps last_analyze_time, the value getLastAnalyzeTime returns.
     */
    public void markBatterySaved() {
        prefs.edit().putLong("last_analyze_time", System.currentTimeMillis()).apply();
    }

    /**
     * Stamped by setCleanedSize, which runs after each junk clean.
     */
    public long getLastCleanTime() {
        return prefs.getLong("last_clean_time", 0);
    }

    // ---- sizes ----

    public long getCleanedSize() {
        return prefs.getLong("cleaned_size", 0);
    }

    public void setCleanedSize(long size) {
        // Size and clean time go into one editor, so a single apply writes both together.
        prefs.edit().putLong("cleaned_size", size)
                .putLong("last_clean_time", System.currentTimeMillis()).apply();
    }

    public long getFreedBytes() {
        return prefs.getLong("freed_bytes", 0);
    }

    public void setFreedBytes(long bytes) {
        // Overwrites the stored value rather than adding to it.
        prefs.edit().putLong("freed_bytes", bytes).apply();
    }

    /**
     * Junk cleaned plus memory freed, in bytes.
     */
    public long getTotalCleanedSize() {
        // For example 300 MB of junk cleaned and 200 MB of memory freed give 500 MB.
        return getCleanedSize() + getFreedBytes();
    }

    // ---- auto boost ----

    /**
     * Set by MemoryBoostManager when memory passes the threshold; FastBoostReceiver uses it up. It
     * counts only while auto boost is on.
     */
    public boolean isAutoBoostTriggered() {
        // With the switch off this reads false even if the stored flag is true; the flag is kept,
        // so switching back on makes it count again.
        return isAutoBoostEnabled() && prefs.getBoolean("auto_boost_triggered", false);
    }

    public void setAutoBoostTriggered(boolean triggered) {
        prefs.edit().putBoolean("auto_boost_triggered", triggered).apply();
    }

    /**
     * Auto boosts done today; a count stored on another day reads as 0.
     */
    public int getAutoBoostCount() {
        // The stamp defaults to -1, which never equals today(), so a count never stored also reads
        // 0.
        if (prefs.getInt("auto_boost_count_day", -1) != today()) {
            return 0;
        }
        return prefs.getInt("auto_boost_count", 0);
    }

    public void setAutoBoostCount(int count) {
        // Count and today's stamp are written together, so a count set on one day reads as 0 from
        // the next day on.
        prefs.edit().putInt("auto_boost_count", count).putInt("auto_boost_count_day", today()).apply();
    }

    public long getLastAutoBoostTime() {
        return prefs.getLong("last_auto_boost_time", 0);
    }

    public void setLastAutoBoostTime(long time) {
        prefs.edit().putLong("last_auto_boost_time", time).apply();
    }

    /**
     * Asks the next boost screen to move the last auto boost time back by half an interval.
     */
    public boolean isAutoBoostPostponed() {
        return prefs.getBoolean("auto_boost_postponed", false);
    }

    public void setAutoBoostPostponed(boolean postponed) {
        prefs.edit().putBoolean("auto_boost_postponed", postponed).apply();
    }

    /**
     * True once an auto boost has been offered.
     */
    public boolean isAutoBoostDialogShown() {
        // Derived from the last auto boost time, so setting that time back to 0 makes this false
        // again.
        return getLastAutoBoostTime() > 0;
    }

    // ---- guides ----

    public boolean isFastBoostGuideShown() {
        return prefs.getBoolean("fast_boost_guide_shown", false);
    }

    public void markFastBoostGuideShown() {
        prefs.edit().putBoolean("fast_boost_guide_shown", true).apply();
    }

    public boolean isNotificationGuideNeeded() {
        // Ignores the shown and dismissed flags, which callers check separately.
        return isNotificationCleanerAvailable() && !isNotificationCleanEnabled();
    }

    public boolean isNotificationGuideShown() {
        return prefs.getBoolean("notification_guide_shown", false);
    }

    public boolean isNotificationGuideDismissed() {
        return prefs.getBoolean("notification_guide_dismissed", false);
    }

    public void markNotificationGuideShown() {
        prefs.edit().putBoolean("notification_guide_shown", true).apply();
    }

    public boolean isChargeLockGuideShown() {
        return prefs.getBoolean("charge_lock_guide_shown", false);
    }

    public boolean isChargeLockGuideDismissed() {
        return prefs.getBoolean("charge_lock_guide_dismissed", false);
    }

    public void markChargeLockGuideShown() {
        prefs.edit().putBoolean("charge_lock_guide_shown", true).apply();
    }

    // ---- notification cleaner ----

    /**
     * Needs a notification listener (API 18) and the remote switch.
     */
    public boolean isNotificationCleanerAvailable() {
        // The API check comes first, so the remote switch is only consulted on API 18 and above.
        return Build.VERSION.SDK_INT >= 18 && ConfContainerHolderSingleton.isNotificationEnabled();
    }

    public boolean isNotificationCleanEnabled() {
        return prefs.getBoolean("notification_clean_enabled", false);
    }

    public void setNotificationCleanEnabled(boolean enabled) {
        prefs.edit().putBoolean("notification_clean_enabled", enabled).apply();
    }

    // ---- screens seen ----

    public boolean isNotificationCleanerVisited() {
        return prefs.getBoolean("notification_cleaner_visited", false);
    }

    public void setNotificationCleanerVisited(boolean visited) {
        prefs.edit().putBoolean("notification_cleaner_visited", visited).apply();
    }

    public boolean isBatterySaverVisited() {
        return prefs.getBoolean("battery_saver_visited", false);
    }

    public void setBatterySaverVisited(boolean visited) {
        prefs.edit().putBoolean("battery_saver_visited", visited).apply();
    }

    public boolean isToolsTabVisited() {
        return prefs.getBoolean("tools_tab_visited", false);
    }

    public void setToolsTabVisited(boolean visited) {
        prefs.edit().putBoolean("tools_tab_visited", visited).apply();
    }

    public boolean isShortcutCreated() {
        return prefs.getBoolean("shortcut_created", false);
    }

    public void setShortcutCreated(boolean created) {
        prefs.edit().putBoolean("shortcut_created", created).apply();
    }

    public boolean isHomeScrolled() {
        return prefs.getBoolean("home_scrolled", false);
    }

    private static int today() {
        Calendar calendar = Calendar.getInstance();
        // Day of year is at most 366, so year times 1000 plus the day is unique per day: day 45 of
        // year Y gives Y*1000+45. Calendar uses the default time zone, so the day turns over at
        // local midnight.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
