/*
 * Sends app usage, feature and ad events to two analytics backends through static methods: a
 * Google Analytics tracker and StatsAgent. init builds the single shared tracker, tags it with the
 * user id and configures StatsAgent. Each report method then builds a Google Analytics event hit
 * from a category, an action and an optional label, and sends it on that tracker. Every report
 * method that takes an Activity or Context also logs the event to StatsAgent, but only when that
 * argument is non-null, sometimes under a different event name and with extra key-value
 * parameters. The tracker is assigned only in init, so init has to run before any report method,
 * while startSession and stopSession affect StatsAgent alone.
 */
package com.teltator.utils.events;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teltator.utils.logging.Logger;
import com.stats.agent.StatsAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no instance state. Every member is static, so the class acts as one process-wide entry
 * point, and its two fields are shared by every caller on every thread.
 */
public class StatisticManager {


    /**
     * Holds the GoogleAnalytics singleton returned by getInstance. Only init reads it, to create
     * the tracker; no report method uses it.
     */
    private static GoogleAnalytics googleAnalytics;
    /**
     * The one tracker that every report method sends on. It stays null until init runs, so a
     * report call made earlier throws NullPointerException at tracker.send. A second init replaces
     * it for all later calls.
     */
    private static Tracker tracker;

    /**
     * Must run before any report method. googleUa is the property id handed to newTracker. userId
     * is stored both in the tracker's first custom dimension and in the StatsAgent config, so the
     * same id reaches both backends. appName is passed only to StatsAgent.
     */
    public static void init(Context context, String googleUa, String userId, String appName) {
        googleAnalytics = GoogleAnalytics.getInstance(context);
        tracker = googleAnalytics.newTracker(googleUa);
        // These three settings make the tracker report uncaught exceptions as exception hits,
        // collect the advertising id, and send Activity screen views automatically. That is why no
        // report method below sends screen views itself; they only send events.
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        // custom dimension 1
        tracker.set("&cd1", userId);

        // StatsAgent is configured after the tracker, with the same userId. Because the dimension
        // was set on the tracker and not on a single hit, every hit the report methods send
        // afterward carries that id too.
        StatsAgent.init(new StatsAgent.Config(context, appName, userId));
    }

    /**
     * Forwards only to StatsAgent and does not touch the Google Analytics tracker, so it changes
     * nothing about the hits the report methods send.
     */
    public static void startSession(Context context) {
        StatsAgent.startSession(context);
    }

    /**
     * StatsAgent-only counterpart of startSession. The tracker keeps sending hits whether or not a
     * StatsAgent session is open.
     */
    public static void stopSession(Context context) {
        StatsAgent.stopSession(context);
    }

    /**
     * Shows the pattern most methods follow. An event hit with category user_action and a fixed
     * action is built and sent with no condition. Only when activity is non-null is the same name
     * logged to StatsAgent, so passing null still produces the Google Analytics hit.
     */
    public static void reportShowBoostResult(Activity activity) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("show_boost_result").build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "show_boost_result");
        }
    }

    /**
     * Same shape as reportShowBoostResult. There is no label and there are no StatsAgent
     * parameters, only the name show_clean_result in both backends.
     */
    public static void reportShowCleanResult(Activity activity) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("show_clean_result").build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "show_clean_result");
        }
    }

    /**
     * Same unlabeled pattern, with show_cooler_result used in both backends.
     */
    public static void reportShowCoolerResult(Activity activity) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("show_cooler_result").build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "show_cooler_result");
        }
    }

    /**
     * entry is sent in two forms, as the hit's label and as the entry_point parameter of the
     * StatsAgent event. For example, entry "home" sends action show_fast_boost_result with label
     * home and logs {entry_point=home}. A null entry goes into the HashMap as a null value, which
     * HashMap permits.
     */
    public static void reportShowFastBoostResult(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("show_fast_boost_result").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            // A new map is built on each call, so parameters from one event are never carried into
            // another.
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "show_fast_boost_result", events);
        }
    }

    /**
     * Unlabeled pattern, with show_saver_result used in both backends.
     */
    public static void reportShowSaverResult(Activity activity) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("show_saver_result").build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "show_saver_result");
        }
    }

    /**
     * entry_point pattern. The action and the StatsAgent name are both enter_saver, and entry is
     * the label on one side and the parameter on the other.
     */
    public static void reportEnterSaver(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enter_saver").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "enter_saver", events);
        }
    }


    /**
     * The boolean becomes "power" when true and "normal" when false, and it serves as the hit
     * label and as the StatsAgent parameter. For example, (a, true) sends click_btn_saver with
     * label power and logs {type=power}. The key here is type, not entry_point as in most other
     * methods.
     */
    public static void reportClickSaverButton(Activity activity, boolean isPowerSaverMode) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("click_btn_saver").setLabel(isPowerSaverMode ? "power" : "normal").build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("type", isPowerSaverMode ? "power" : "normal");
            StatsAgent.logEventWithParams(activity, "click_btn_saver", events);
        }
    }

    /**
     * Same entry_point pattern as reportEnterSaver, under the name enter_boost in both backends.
     */
    public static void reportEnterBoost(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enter_boost").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "enter_boost", events);
        }
    }

    /**
     * entry_point pattern, with enter_powerboost_scan_result used in both backends.
     */
    public static void reportEnterPowerBoostScanResult(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enter_powerboost_scan_result").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "enter_powerboost_scan_result", events);
        }
    }

    /**
     * entry_point pattern, with enter_powerboost_activity used in both backends.
     */
    public static void reportEnterPowerBoostActivity(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enter_powerboost_activity").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "enter_powerboost_activity", events);
        }
    }

    /**
     * Unlabeled pattern, with click_btn_boost used in both backends.
     */
    public static void reportClickBoostButton(Activity activity) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("click_btn_boost").build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "click_btn_boost");
        }
    }

    /**
     * Unlabeled pattern, with click_btn_power_boost used in both backends.
     */
    public static void reportClickPowerBoostButton(Activity activity) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("click_btn_power_boost").build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "click_btn_power_boost");
        }
    }

    /**
     * The name click_icon_powerboost writes powerboost as one word, while click_btn_power_boost
     * above splits it, so a report has to match each spelling exactly.
     */
    public static void reportClickPowerBoostIcon(Activity activity) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("click_icon_powerboost").build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "click_icon_powerboost");
        }
    }

    /**
     * entry_point pattern, with open_access used in both backends.
     */
    public static void reportOpenAccess(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("open_access").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "open_access", events);
        }
    }

    /**
     * entry_point pattern, with access_granted used in both backends. Together with open_access it
     * gives a before-and-after pair keyed by the same entry value.
     */
    public static void reportAccessGranted(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("access_granted").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "access_granted", events);
        }
    }

    /**
     * Unlabeled pattern, with show_power_boost_result used in both backends.
     */
    public static void reportShowPowerBoostResult(Activity activity) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("show_power_boost_result").build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "show_power_boost_result");
        }
    }

    /**
     * The two backends get different names. The hit uses action fast_boost, while StatsAgent gets
     * enter_fast_boost, so a query written for one name finds nothing in the other backend.
     */
    public static void reportFastBoost(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("fast_boost").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "enter_fast_boost", events);
        }
    }

    /**
     * Also named differently per backend. The hit action is auto_boost, while StatsAgent gets
     * enter_auto_boost.
     */
    public static void reportEnterAutoBoost(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("auto_boost").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "enter_auto_boost", events);
        }
    }

    /**
     * Here category is fixed to auto_boost_show_ads, and the caller's platform becomes the action,
     * so each distinct platform value forms its own action. For example, entry "home" with
     * platform "p1" sends auto_boost_show_ads/p1/home and logs {entry_point=home, path=p1}.
     */
    public static void reportAutoBoostShowAds(Activity activity, String entry, String platform) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("auto_boost_show_ads").setAction(platform).setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            events.put("path", platform);
            StatsAgent.logEventWithParams(activity, "auto_boost_show_ads", events);
        }
    }

    /**
     * The name enter_junkClean mixes snake_case and camelCase. It is spelled the same in both
     * backends.
     */
    public static void reportEnterJunkClean(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enter_junkClean").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "enter_junkClean", events);
        }
    }

    /**
     * The backends differ again. The hit action is click_junk_clean, while StatsAgent gets
     * click_junkClean.
     */
    public static void reportClickJunkClean(Activity activity) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("click_junk_clean").build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "click_junkClean");
        }
    }

    /**
     * Takes a plain Context instead of an Activity, so code without an Activity at hand can call
     * it. The null check still guards only the StatsAgent part.
     */
    public static void reportClickCardNotificationCleaner(Context context, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("click_card_notification_cleaner").setLabel(entry).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(context, "click_card_notification_cleaner", events);
        }
    }

    /**
     * entry_point pattern, with enter_cooler used in both backends.
     */
    public static void reportEnterCooler(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enter_cooler").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "enter_cooler", events);
        }
    }

    /**
     * Methods without a Context parameter send only the Google Analytics hit, so StatsAgent never
     * sees these events.
     */
    public static void reportEnableSmartLock(String lable) {
        // The caller's lable passes through unchanged as the label. The enable, disable and change
        // smart-lock actions all take their label the same way.
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enable_smart_lock").setLabel(lable).build();
        tracker.send(signInEvents);
    }

    public static void reportDisableSmartLock(String lable) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("disable_smart_lock").setLabel(lable).build();
        tracker.send(signInEvents);
    }

    public static void reportChangeSmartLock(String lable) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("change_smart_lock").setLabel(lable).build();
        tracker.send(signInEvents);
    }

    /**
     * The cancel, enable and disable auto-boost methods differ only in action name, so for the
     * same lable their hits can be compared side by side.
     */
    public static void reportCancelEnableAutoBoost(String lable) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("cancel_enable_auto_boost").setLabel(lable).build();
        tracker.send(signInEvents);
    }

    public static void reportEnableAutoBoost(String lable) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enable_auto_boost").setLabel(lable).build();
        tracker.send(signInEvents);
    }

    public static void reportDisableAutoBoost(String lable) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("disable_auto_boost").setLabel(lable).build();
        tracker.send(signInEvents);
    }

    /**
     * Label-only hit, change_notification_toggle; the caller decides what the label holds.
     */
    public static void reportChangeNotificationToggle(String lable) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("change_notification_toggle").setLabel(lable).build();
        tracker.send(signInEvents);
    }

    /**
     * Label-only hit under user_action, with action rate_us.
     */
    public static void reportRateUs(String lable) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("rate_us").setLabel(lable).build();
        tracker.send(signInEvents);
    }

    /**
     * Switches to category fb_action. placementId becomes the label, so each placement appears as
     * its own label under no_fill.
     */
    public static void reportNoFill(String placementId) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("fb_action").setAction("no_fill").setLabel(placementId).build();
        tracker.send(signInEvents);
    }

    /**
     * String.valueOf turns the boolean into "true" or "false", so this method and the other native
     * methods below each produce exactly two label values under their action.
     */
    public static void reportCoolerNative(boolean isSucess) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("fb_action").setAction("coolerNative").setLabel(String.valueOf(isSucess)).build();
        tracker.send(signInEvents);
    }

    public static void reportCleanNative(boolean isSucess) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("fb_action").setAction("cleanNative").setLabel(String.valueOf(isSucess)).build();
        tracker.send(signInEvents);
    }

    public static void reportBoostNative(boolean isSucess) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("fb_action").setAction("boostNative").setLabel(String.valueOf(isSucess)).build();
        tracker.send(signInEvents);
    }

    public static void reportLockNative(boolean isSucess) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("fb_action").setAction("lockNative").setLabel(String.valueOf(isSucess)).build();
        tracker.send(signInEvents);
    }

    /**
     * Follows the same two-valued label scheme as the other fb_action native methods, with action
     * fastBoostNative.
     */
    public static void reportFastBoostNative(boolean isSucess) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("fb_action").setAction("fastBoostNative").setLabel(String.valueOf(isSucess)).build();
        tracker.send(signInEvents);
    }

    /**
     * Uses category auto_boost with the fixed action "event", so what a hit means depends entirely
     * on the label the caller passes.
     */
    public static void reportAutoBoostEvent(String label) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("auto_boost").setAction("event").setLabel(label).build();
        tracker.send(signInEvents);
    }

    /**
     * size is turned into text for both backends. For example, size 3 sends action
     * autoBoostGetList with label "3" and logs get_auto_boost_list with {auto_boost_times=3}. Zero
     * and negative values pass through unchecked, as "0" or "-1".
     */
    public static void reportAutoBoostList(Context context, int size) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("autoBoostGetList").setLabel(String.valueOf(size)).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("auto_boost_times", String.valueOf(size));
            StatsAgent.logEventWithParams(context, "get_auto_boost_list", events);
        }
    }

    /**
     * The hit action is camelCase autoBoostShow, while StatsAgent gets snake_case auto_boost_show.
     * The click and close methods below split their names the same way.
     */
    public static void reportAutoBoostShow(Context context) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("autoBoostShow").build();
        tracker.send(signInEvents);
        if (context != null) {
            StatsAgent.logEvent(context, "auto_boost_show");
        }
    }

    /**
     * autoBoostClick on the hit, auto_boost_click in StatsAgent.
     */
    public static void reportAutoBoostClick(Context context) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("autoBoostClick").build();
        tracker.send(signInEvents);
        if (context != null) {
            StatsAgent.logEvent(context, "auto_boost_click");
        }
    }

    /**
     * autoBoostClose on the hit, auto_boost_close in StatsAgent.
     */
    public static void reportAutoBoostClose(Context context) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("autoBoostClose").build();
        tracker.send(signInEvents);
        if (context != null) {
            StatsAgent.logEvent(context, "auto_boost_close");
        }
    }

    /**
     * The parameters shift one place. The argument named category becomes the hit's action, and
     * the argument named action becomes its label, under the fixed category notification. For
     * example, ("daily", "shown") sends notification/daily/shown.
     */
    public static void reportNotification(String category, String action) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("notification").setAction(category).setLabel(action).build();
        tracker.send(signInEvents);
    }

    /**
     * state becomes the label of a user_action/setting hit.
     */
    public static void reportSetting(String state) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("setting").setLabel(state).build();
        tracker.send(signInEvents);
    }

    /**
     * boosted becomes the label of a user_action/uninstall hit.
     */
    public static void reportUninstall(String boosted) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("uninstall").setLabel(boosted).build();
        tracker.send(signInEvents);
    }


    /**
     * Each app_lock method writes a debug line through android.util.Log with tag StatisticManager
     * before sending. A null pkg is concatenated as the text "null" in that line, while the hit
     * still uses the raw value as its label.
     */
    public static void reportLockShow(String pkg) {
        Log.d("StatisticManager", "reportLockShow " + pkg);

        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("app_lock").setAction("lock_show").setLabel(pkg).build();
        tracker.send(signInEvents);
    }

    public static void reportUnlockSuccess(String pkg) {
        // Same log-then-send order as reportLockShow, with action unlock_success.
        Log.d("StatisticManager", "reportUnlockSuccess " + pkg);
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("app_lock").setAction("unlock_success").setLabel(pkg).build();
        tracker.send(signInEvents);
    }

    public static void reportForgetPassword(String pkg) {
        // Same log-then-send order, with action forget_password.
        Log.d("StatisticManager", "reportForgetPassword " + pkg);
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("app_lock").setAction("forget_password").setLabel(pkg).build();
        tracker.send(signInEvents);
    }

    public static void reportCreatePassword(String label) {
        // This debug line says reportCreatePwd, not the method's name, so a log search must use
        // that text.
        Log.d("StatisticManager", "reportCreatePwd " + label);
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("app_lock").setAction("create_password").setLabel(label).build();
        tracker.send(signInEvents);
    }

    /**
     * Uses its own category ForceStop_action and the fixed action dialog; label comes from the
     * caller.
     */
    public static void reportForceStopDialog(String label) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("ForceStop_action").setAction("dialog").setLabel(label).build();
        tracker.send(signInEvents);
    }

    /**
     * No label and no parameters; display_notification_entry is used in both backends.
     */
    public static void reportDisplayNotificationEntry(Context context) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("display_notification_entry").build();
        tracker.send(signInEvents);
        if (context != null) {
            StatsAgent.logEvent(context, "display_notification_entry");
        }
    }

    /**
     * entry_point pattern, with enter_notification_clean_prompt used in both backends.
     */
    public static void reportEnterNotificationCleanPrompt(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enter_notification_clean_prompt").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "enter_notification_clean_prompt", events);
        }
    }

    /**
     * entry_point pattern, with enter_notification_clean used in both backends.
     */
    public static void reportEnterNotificationClean(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enter_notification_clean").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "enter_notification_clean", events);
        }
    }

    /**
     * entry goes only into the hit label. StatsAgent gets a different, parameterless name,
     * enable_notification_clean, so the entry point is not recorded there.
     */
    public static void reportNotificationCleanEnable(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("notification_clean_enable").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "enable_notification_clean");
        }
    }

    /**
     * Context-based entry_point pattern, with click_notification_clean_enable used in both
     * backends.
     */
    public static void reportClickNotificationCleanEnable(Context context, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("click_notification_clean_enable").setLabel(entry).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(context, "click_notification_clean_enable", events);
        }
    }

    /**
     * Context-based entry_point pattern, with click_floating_window used in both backends.
     */
    public static void reportClickFloatingWindow(Context context, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("click_floating_window").setLabel(entry).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(context, "click_floating_window", events);
        }
    }

    /**
     * Context-based entry_point pattern, with enable_floating_window used in both backends.
     */
    public static void reportEnableFloatingWindow(Context context, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enable_floating_window").setLabel(entry).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(context, "enable_floating_window", events);
        }
    }

    /**
     * Context-based entry_point pattern, with disable_floating_window used in both backends.
     */
    public static void reportDisableFloatingWindow(Context context, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("disable_floating_window").setLabel(entry).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(context, "disable_floating_window", events);
        }
    }

    /**
     * No label and no parameters. The name enter_enable_notification_guide is the same in both
     * backends.
     */
    public static void reportEnterNotificationGuide(Context context) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enter_enable_notification_guide").build();
        tracker.send(signInEvents);
        if (context != null) {
            StatsAgent.logEvent(context, "enter_enable_notification_guide");
        }
    }

    /**
     * Context-based entry_point pattern, with ignore_notification_guide used in both backends.
     */
    public static void reportIgnoreNotificationGuide(Context context, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("ignore_notification_guide").setLabel(entry).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(context, "ignore_notification_guide", events);
        }
    }

    /**
     * Same split as reportNotificationCleanEnable. entry is only the hit label, and StatsAgent
     * gets disable_notification_clean with no parameters.
     */
    public static void reportNotificationCleanDisable(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("notification_clean_disable").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "disable_notification_clean");
        }
    }

    /**
     * entry_point pattern, with request_notification_access used in both backends.
     */
    public static void reportRequestNotificationAccess(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("request_notification_access").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "request_notification_access", events);
        }
    }

    /**
     * The hit action is notification_clean_gain_permission, while StatsAgent gets
     * grant_notification_access without entry.
     */
    public static void reportNotificationCleanGainPermission(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("notification_clean_gain_permission").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            StatsAgent.logEvent(activity, "grant_notification_access");
        }
    }

    /**
     * type becomes the action and command the label under category config; nothing is logged to
     * StatsAgent.
     */
    public static void reportConfig(String type, String command) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("config").setAction(type).setLabel(command).build();
        tracker.send(signInEvents);
    }

    /**
     * entry_point pattern, with enter_splash used in both backends.
     */
    public static void reportEnterSplash(Activity activity, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enter_splash").setLabel(entry).build();
        tracker.send(signInEvents);
        if (activity != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(activity, "enter_splash", events);
        }
    }

    /**
     * Context-based entry_point pattern, with create_app_shortcut used in both backends.
     */
    public static void reportCreateAppShortcut(Context context, String entry) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("create_app_shortcut").setLabel(entry).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entry);
            StatsAgent.logEventWithParams(context, "create_app_shortcut", events);
        }
    }

    /**
     * Unlabeled pattern taking a Context, with show_update_dialog used in both backends.
     */
    public static void reportShowUpdateDialog(Context context) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("show_update_dialog").build();
        tracker.send(signInEvents);
        if (context != null) {
            StatsAgent.logEvent(context, "show_update_dialog");
        }
    }

    /**
     * Unlabeled pattern, with goto_update used in both backends; pairs with show_update_dialog as
     * shown-then-acted.
     */
    public static void reportGotoUpdate(Context context) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("goto_update").build();
        tracker.send(signInEvents);
        if (context != null) {
            StatsAgent.logEvent(context, "goto_update");
        }
    }

    /**
     * entryPoint is written to Logger before anything is sent. The back-ad load and show methods
     * below do the same with their entry point.
     */
    public static void reportEnterGameActivity(Context context, String entryPoint) {
        // Because the log line is written before tracker.send, it still appears when the send
        // throws because init never ran.
        Logger.log("StatisticManager", "report game activity " + entryPoint);
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("enter_game_activity").setLabel(entryPoint).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entryPoint);
            StatsAgent.logEventWithParams(context, "enter_game_activity", events);
        }
    }

    /**
     * pkg reaches only StatsAgent, as game_pkg. The hit's label carries the entry point, so
     * per-game counts exist only in StatsAgent.
     */
    public static void reportGameClick(Context context, String entryPoint, String pkg) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("game_click").setLabel(entryPoint).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entryPoint);
            events.put("game_pkg", pkg);
            StatsAgent.logEventWithParams(context, "game_click", events);
        }
    }

    /**
     * Context-based entry_point pattern, with back_home_enter used in both backends.
     */
    public static void reportBackHomeEnter(Context context, String entryPoint) {
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("back_home_enter").setLabel(entryPoint).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entryPoint);
            StatsAgent.logEventWithParams(context, "back_home_enter", events);
        }
    }

    /**
     * The back-ad methods come in load and show pairs for adx, bat and fb. Load hits carry
     * entryPoint as their label; the show hits below do not.
     */
    public static void reportLoadBackAdx(Context context, String entryPoint) {
        Logger.log("StatisticManager", "reportLoadBackAdx " + entryPoint);
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("load_back_adx").setLabel(entryPoint).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entryPoint);
            StatsAgent.logEventWithParams(context, "load_back_adx", events);
        }
    }

    /**
     * There is no setLabel here, so the hit carries only category and action, while StatsAgent
     * still receives {entry_point=...}.
     */
    public static void reportShowBackAdx(Context context, String entryPoint) {
        Logger.log("StatisticManager", "reportShowBackAdx " + entryPoint);
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("show_back_adx").build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entryPoint);
            StatsAgent.logEventWithParams(context, "show_back_adx", events);
        }
    }

    /**
     * Load half of the bat pair; the label and entry_point parameter hold the same value.
     */
    public static void reportLoadBackBat(Context context, String entryPoint) {
        Logger.log("StatisticManager", "reportLoadBackBat " + entryPoint);
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("load_back_bat").setLabel(entryPoint).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entryPoint);
            StatsAgent.logEventWithParams(context, "load_back_bat", events);
        }
    }

    /**
     * Like reportShowBackAdx, the hit has no label and the entry point is kept only in StatsAgent.
     */
    public static void reportShowBackBat(Context context, String entryPoint) {
        Logger.log("StatisticManager", "reportShowBackBat " + entryPoint);
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("show_back_bat").build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entryPoint);
            StatsAgent.logEventWithParams(context, "show_back_bat", events);
        }
    }

    /**
     * Load half of the fb pair; entryPoint is logged, labeled and passed as a parameter.
     */
    public static void reportLoadBackFb(Context context, String entryPoint) {
        Logger.log("StatisticManager", "reportLoadBackFb " + entryPoint);
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("load_back_fb").setLabel(entryPoint).build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entryPoint);
            StatsAgent.logEventWithParams(context, "load_back_fb", events);
        }
    }

    /**
     * Unlabeled show hit; entryPoint survives only in the log line and the StatsAgent parameter.
     */
    public static void reportShowBackFb(Context context, String entryPoint) {
        Logger.log("StatisticManager", "reportShowBackFb " + entryPoint);
        Map<String, String> signInEvents = new HitBuilders.EventBuilder()
                .setCategory("user_action").setAction("show_back_fb").build();
        tracker.send(signInEvents);
        if (context != null) {
            HashMap<String, String> events = new HashMap<>();
            events.put("entry_point", entryPoint);
            StatsAgent.logEventWithParams(context, "show_back_fb", events);
        }
    }
}
