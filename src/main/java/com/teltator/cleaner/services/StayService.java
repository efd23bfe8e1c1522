/*
 * Keeps a long-running Android service that registers receivers for battery, screen and unlock
 * broadcasts, starts the temperature and memory monitors, and keeps a floating window in step with
 * the foreground app. Callers start it with an action string through pullService, startWithAction
 * or startWithIntent. onStartCommand sends each action either to one of four one-off notifications
 * (RAM use, CPU temperature, days since junk clean, restarted tasks) or to a refresh of the
 * ongoing toolbar notification. EventBus events delivered on the main thread refresh the toolbar,
 * switch foreground state or mark the floating window overheated. A main-looper handler reruns
 * checkForegroundApp every checkIntervalMs, and onDestroy releases what onCreate registered, so
 * the two must stay paired.
 */
package com.teltator.cleaner.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.widget.RemoteViews;

import com.awful.silence.R;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.teltator.cleaner.values.BatteryStatus;
import com.teltator.cleaner.values.DoubleValue;
import com.teltator.cleaner.values.Progress;
import com.teltator.cleaner.values.Result;
import com.teltator.cleaner.values.Status;
import com.teltator.cleaner.values.Task;
import com.teltator.cleaner.app.activities.HomeMainActivity;
import com.teltator.cleaner.utils.FloatingWindowManager;
import com.teltator.cleaner.utils.MemoryUtils;
import com.teltator.cleaner.utils.ServiceHelper;
import com.teltator.cleaner.utils.TemperatureFormatter;
import com.teltator.cleaner.utils.TemperatureUtils;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.config.ConfigDispatcher;
import com.teltator.cleaner.models.core.JunkCleanInfo;
import com.teltator.cleaner.models.BatteryStatusMonitor;
import com.teltator.cleaner.models.TemperatureMonitor;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.receivers.BatteryInfoReceiver;
import com.teltator.cleaner.receivers.FastBoostReceiver;
import com.teltator.cleaner.receivers.ScreenStateReceiver;
import com.teltator.utils.bus.ConfUpdatedEvent;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Only started, never bound. All state lives in instance fields, except the static pause flag and
 * polling interval, which are shared by every instance.
 */
public class StayService extends Service {
    private BatteryInfoReceiver batteryInfoReceiver;
    private ScreenStateReceiver screenStateReceiver;
    private FastBoostReceiver fastBoostReceiver;
    /**
     * Anonymous receiver created in onCreate. It reports each screen on/off action to
     * StatisticManager and swaps in a fresh AppDatabase.
     */
    private BroadcastReceiver screenEventReceiver;

    /**
     * Built once, on the first call to updateForegroundNotification, and reused afterwards.
     * notificationViews is updated in place on each refresh before startForeground posts it again
     * under id 4130.
     */
    private Notification notification;
    private RemoteViews notificationViews;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Singleton floating window. Each use checks it for null; when it is null the polling loop is
     * never started.
     */
    private FloatingWindowManager coolerController;
    /**
     * Replaced by a new AppDatabase on every screen event and on each Progress event, so later
     * reads go through the newest instance.
     */
    private AppDatabase appSettings;
    /**
     * Zero means "not loaded yet". onEvent(DoubleValue) fills it from remote config on first use
     * and falls back to 50.
     */
    private int cpuCoolerThreshold = 0;

    private ActivityManager activityManager;
    /**
     * Runs on the main looper, so showing and hiding the floating window happens on the UI thread.
     * Message what 1 is the only one handled, and it drives the foreground-app polling loop.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                checkForegroundApp();
            }
        }
    };
    /**
     * Static, so a pause set through setPaused applies to whichever instance is running.
     * checkForegroundApp reads it on each poll, so a change takes effect within one interval.
     */
    private static boolean paused = false;
    /**
     * Delay between two foreground-app checks. At 500 ms that is about two usage-event queries per
     * second while the service lives.
     */
    private static long checkIntervalMs = 500;


    private static final String logTag = StayService.class.getSimpleName();

    public static void setPaused(boolean paused) {
        StayService.paused = paused;
    }

    /**
     * onStartCommand has no branch for this action. Starting with it only makes sure the service
     * is running and logs the action.
     */
    public static void pullService(Context context) {
        Intent i = new Intent(context, StayService.class);
        i.setAction("com.vela.cleaner.services.MainService_action_pull");
        context.startService(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(logTag, "onCreate");
        EventBus.getDefault().register(this);
        appSettings = new AppDatabase(getApplicationContext());
        batteryInfoReceiver = new BatteryInfoReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so batteryInfoReceiver gets the current
        // battery state as soon as it is registered.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        registerReceiver(batteryInfoReceiver, intentFilter);

        screenStateReceiver = new ScreenStateReceiver();
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, screenStateFilter);

        fastBoostReceiver = new FastBoostReceiver();
        IntentFilter intentFilterBoost = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(fastBoostReceiver, intentFilterBoost);

        // Same two actions as screenStateFilter, so every screen on/off broadcast reaches both
        // receivers.
        IntentFilter screenEventFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenEventFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StatisticManager.reportNotification("Screen Event", intent.getAction());
                appSettings = new AppDatabase(getApplicationContext());
            }
        };
        registerReceiver(screenEventReceiver, screenEventFilter);

        // The monitor is a process-wide singleton that outlives this service. Initialising it only
        // once keeps a service restart from initialising it again.
        if (!TemperatureMonitor.getInstance().isInitialized()) {
            TemperatureMonitor.getInstance().init(this);
        }
        TemperatureMonitor.getInstance().start();
        MemoryScanner.MemoryCleaner.startMonitor();

        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        coolerController = FloatingWindowManager.getInstance();
        if (null != coolerController) {
            coolerController.init(this);
            // This first call starts the polling loop: checkForegroundApp posts message 1, and
            // handleMessage calls it again after each delay.
            checkForegroundApp();
        }

        ConfigDispatcher.getInstance().init(this);
        ServiceHelper.onServiceCreate(this, logTag);
    }

    /**
     * Called on every poll and on each remote-config update. It does nothing once settings report
     * the floating window as initialised. A default-on setting enables the window; otherwise a
     * config that enables it turns the window on, records that config did so, and reports the
     * change.
     */
    private void checkFloatingTagInit() {
        if (null != appSettings && !appSettings.isFloatingWindowInitialized()) {
            Logger.log(logTag, "checkFloatingTagInit");
            if (appSettings.isFloatingWindowDefaultOn()) {
                appSettings.setFloatingWindowEnabled(true);
            } else if (null != coolerController && coolerController.isEnabledByConf()) {
                appSettings.setFloatingWindowEnabled(true);
                appSettings.setFloatingWindowEnabledByConf(true);
                StatisticManager.reportEnableFloatingWindow(this, "tagmanager");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(logTag, "onDestroy");
        EventBus.getDefault().unregister(this);
        unregisterReceiver(batteryInfoReceiver);
        unregisterReceiver(screenStateReceiver);
        unregisterReceiver(fastBoostReceiver);
        unregisterReceiver(screenEventReceiver);
        TemperatureMonitor.getInstance().stop();
        MemoryScanner.MemoryCleaner.stopMonitor();
        handler.removeMessages(1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        Logger.log(logTag, "onStartCommand action:" + action);
        if (null != action) {
            // A separate if rather than part of the else-if chain below. The connected flag is
            // only logged, and the toolbar is refreshed either way.
            if (action.equals("MonitorService:action_connection_changed")) {
                boolean isConnected = intent.getBooleanExtra("extra_connected", false);
                Log.d(logTag, "onStartCommand connected:" + isConnected);
                updateForegroundNotification();
            }

            if (action.equals("action_phone_boost_notify")) {
                Logger.log(logTag, "onStartCommand ACTION_PHONE_BOOST_NOTIFY");
                updateBoostNotification();
            } else if (action.equals("action_cpu_cooler_notify")) {
                Logger.log(logTag, "onStartCommand ACTION_CPU_COOLER_NOTIFY");
                updateCoolerNotification(TemperatureMonitor.getInstance().getTemperature());
            } else if (action.equals("action_junk_clean_notify")) {
                Logger.log(logTag, "onStartCommand ACTION_JUNK_CLEAN_NOTIFY");
                updateJunkNotification(JunkCleanInfo.daysSinceClean);
            } else if (action.equals("action_auto_restart_notify")) {
                Logger.log(logTag, "onStartCommand ACTION_AUTO_RESTART_NOTIFY");
                // A missing extra defaults to 0, and zero posts nothing, so only a positive or
                // negative count produces a notification.
                final int restartNum = intent.getIntExtra("restart_num", 0);
                if (restartNum != 0) {
                    updateAutoRestartNotification(restartNum);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posts the RAM-usage notification with notification id 0 and request code 0. The four one-off
     * notifications use ids 0, 1, 2 and 4, so they can show side by side and each one replaces
     * only its own earlier copy.
     */
    private void updateBoostNotification() {
        if (null == notificationManager) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Logger.log(logTag, "updateBoostNotification ...");
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_boost_layout);
        notificationView.setTextViewText(R.id.message, buildBoostMessage());

        Intent i = new Intent(this, HomeMainActivity.class);
        i.putExtra("intent_goto", "Boost");
        i.putExtra("entry_point", "Conf_Notification_Boost");
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A distinct request code per notification keeps PendingIntents for the same activity
        // apart. With FLAG_UPDATE_CURRENT, a shared code would overwrite the intent_goto extras of
        // another notification's intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.notification_boost_small_icon : R.mipmap.ic_notification_boost)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContent(notificationView)
                .setWhen(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Long.MAX_VALUE : System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX);
        // VISIBILITY_SECRET keeps the notification off a secure lock screen.
        mBuilder.setVisibility(Notification.VISIBILITY_SECRET);
        notificationManager.notify(0, mBuilder.build());
    }

    /**
     * Called with TemperatureMonitor's current reading. It posts under id 1 with request code 1,
     * and a tap opens the Cooler screen.
     */
    private void updateCoolerNotification(float temperature) {
        if (null == notificationManager) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Logger.log(logTag, "updateCoolerNotification ...");
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_cooling_layout);
        notificationView.setTextViewText(R.id.message, buildCoolerMessage(temperature));

        Intent i = new Intent(this, HomeMainActivity.class);
        i.putExtra("intent_goto", "Cooler");
        i.putExtra("entry_point", "Conf_Notification_Cooler");
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.notification_cooler_small_icon : R.mipmap.ic_notification_cooler)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContent(notificationView)
                .setWhen(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Long.MAX_VALUE : System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX);
        mBuilder.setVisibility(Notification.VISIBILITY_SECRET);
        notificationManager.notify(1, mBuilder.build());
    }

    /**
     * Posts under id 2 with request code 2, and a tap opens the PowerBoost screen. restartNum is
     * already known to be non-zero here.
     */
    private void updateAutoRestartNotification(int restartNum) {
        if (null == notificationManager) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Logger.log(logTag, "updateAutoRestartNotification ...");
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_restart_layout);
        notificationView.setTextViewText(R.id.message, buildRestartMessage(restartNum));

        Intent i = new Intent(this, HomeMainActivity.class);
        i.putExtra("intent_goto", "PowerBoost");
        i.putExtra("entry_point", "Conf_Notification_Restart");
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, i, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.statusbar_auto_restart : R.mipmap.ic_notification_auto_restart)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContent(notificationView)
                .setWhen(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Long.MAX_VALUE : System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX);
        mBuilder.setVisibility(Notification.VISIBILITY_SECRET);
        if (Build.VERSION.SDK_INT >= 21) {
            mBuilder.setVibrate(new long[10]);
        }
        notificationManager.notify(2, mBuilder.build());
    }

    /**
     * days comes from JunkCleanInfo.daysSinceClean. For 3 the middle text is " 3days ", shown in
     * red between the two string resources. Posts under id 4.
     */
    private void updateJunkNotification(long days) {
        if (null == notificationManager) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Logger.log(logTag, "updateJunkNotification ...");
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_junk_clean_layout);
        notificationView.setTextViewText(R.id.message, buildHighlightedText(R.string.junk_clean_notify_msg_before, " " + days + "days ", R.string.junk_clean_notify_msg_after));

        Intent i = new Intent(this, HomeMainActivity.class);
        i.putExtra("intent_goto", "Clean");
        i.putExtra("entry_point", "Conf_Notification_Junk");
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 4, i, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.notification_junk_small_icon : R.mipmap.ic_notification_junk_clean)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContent(notificationView)
                .setWhen(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Long.MAX_VALUE : System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX);
        mBuilder.setVisibility(Notification.VISIBILITY_SECRET);
        notificationManager.notify(4, mBuilder.build());
    }

    /**
     * Uses the Celsius format when the stored unit equals the Celsius sign; any other unit value
     * converts to Fahrenheit through TemperatureUtils. The reading is styled as critical and the
     * cool-down hint after it as normal.
     */
    private SpannableStringBuilder buildCoolerMessage(float cpuTemperature) {
        TextAppearanceSpan normalSpan = new TextAppearanceSpan(this, R.style.NotificationNormalInfo);
        TextAppearanceSpan criticalSpan = new TextAppearanceSpan(this, R.style.NotificationCriticalInfo);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Always 0 here, because the builder is still empty, so the critical span starts at the
        // first character.
        int index = builder.length();
        final String temperatureText;
        if ((new AppDatabase(this)).getTemperatureUnit().equals("\u2103")) {
            temperatureText = this.getString(R.string.notification_cpu_overheat_fmt, cpuTemperature);
        } else {
            temperatureText = this.getString(R.string.notification_cpu_overheat_f_fmt, TemperatureUtils.toFahrenheit(cpuTemperature));
        }

        builder.append(temperatureText);
        // The temperature text gets the NotificationCriticalInfo style and the hint after it gets
        // NotificationNormalInfo.
        builder.setSpan(criticalSpan, index, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Moves the start to the end of the temperature text, so the normal span covers only the
        // hint.
        index = builder.length();
        builder.append(getResources().getString(R.string.notification_cool_down_hint));
        builder.setSpan(normalSpan, index, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Only the middle text is coloured red. The resource strings before and after it carry no
     * span.
     */
    private SpannableStringBuilder buildHighlightedText(int stringId, String normalEndText, int endingId) {
        Resources resources = this.getResources();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        CharSequence firstTxt = this.getString(stringId);
        builder.append(firstTxt);
        SpannableString normalSpan = new SpannableString(normalEndText);
        normalSpan.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_red)), 0, normalEndText.length(), 0);
        builder.append(normalSpan);
        CharSequence secondTxt = this.getString(endingId);
        builder.append(secondTxt);
        return builder;
    }

    /**
     * For 3 it returns "3" followed by the auto_restart_mid text in primaryTextColor and then the
     * auto_restart_end text. Only the middle part carries a span.
     */
    private SpannableStringBuilder buildRestartMessage(int restartTaskNum) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        CharSequence firstTxt = String.valueOf(restartTaskNum);
        builder.append(firstTxt);

        SpannableString normalSpan = new SpannableString(this.getString(R.string.auto_restart_mid));
        normalSpan.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.primaryTextColor)),
                0,
                getString(R.string.auto_restart_mid).length(),
                0);
        builder.append(normalSpan);

        CharSequence secondTxt = this.getString(R.string.auto_restart_end);
        builder.append(secondTxt);
        return builder;
    }

    /**
     * Same two-span layout as buildCoolerMessage. The used-RAM percent comes from MemoryScanner's
     * memory info through MemoryUtils and is styled as critical.
     */
    private SpannableStringBuilder buildBoostMessage() {
        TextAppearanceSpan normalSpan = new TextAppearanceSpan(this, R.style.NotificationNormalInfo);
        TextAppearanceSpan criticalSpan = new TextAppearanceSpan(this, R.style.NotificationCriticalInfo);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int index = builder.length();
        ActivityManager.MemoryInfo memoryInfo = MemoryScanner.MemoryCleaner.getMemoryInfo();
        int percent = MemoryUtils.getUsedPercent(memoryInfo);
        builder.append(getResources().getString(R.string.notification_ram_percent, percent));
        builder.setSpan(criticalSpan, index, builder.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        index = builder.length();
        builder.append(getResources().getString(R.string.notification_boost_hint));
        builder.setSpan(normalSpan, index, builder.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * The first call builds the notification, its three button intents (request codes 5 to 7) and
     * its main intent (code 8). Every call then redraws the battery and temperature fields. The
     * result is posted only when the toolbar setting is on; otherwise the view changes wait for a
     * later post.
     */
    private void updateForegroundNotification() {
        if (null == notification) {
            if (null == notificationManager) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            notificationViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
            Intent boostIntent = new Intent(this, HomeMainActivity.class);
            boostIntent.putExtra("intent_goto", "Clean");
            boostIntent.putExtra("entry_point", "Notification");
            boostIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent boostPendingIntent = PendingIntent.getActivity(this, 5, boostIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationViews.setOnClickPendingIntent(R.id.btn_junk_clean,
                    boostPendingIntent);


            Intent clearBoostIntent = new Intent(this, HomeMainActivity.class);
            clearBoostIntent.putExtra("intent_goto", "Boost");
            clearBoostIntent.putExtra("entry_point", "Notification");
            clearBoostIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent clearBoostPendingIntent = PendingIntent.getActivity(this, 6, clearBoostIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationViews.setOnClickPendingIntent(R.id.btn_boost,
                    clearBoostPendingIntent);

            //cooler:
            Intent coolerIntent = new Intent(this, HomeMainActivity.class);
            coolerIntent.putExtra("intent_goto", "Cooler");
            coolerIntent.putExtra("entry_point", "Notification");
            coolerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent coolerPendingIntent = PendingIntent.getActivity(this, 7, coolerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationViews.setOnClickPendingIntent(R.id.btn_cooler,
                    coolerPendingIntent);

            notificationBuilder = new NotificationCompat.Builder(this);
            Intent mainIntent = new Intent(this, HomeMainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 8, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(mainPendingIntent);
            notificationBuilder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    R.mipmap.notification_icon : R.mipmap.ic_launcher);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setContent(notificationViews);
            notificationBuilder.setOngoing(true);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                notificationBuilder.setWhen(Long.MAX_VALUE);
            } else {
                notificationBuilder.setWhen(System.currentTimeMillis());
            }
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
            notification = notificationBuilder.build();
        }
        BatteryStatusMonitor batteryStatusMonitor = BatteryStatusMonitor.getInstance();
        int percent = batteryStatusMonitor.getPercent();
        // Maps the percent to an icon. For example, 12 gives ic_battery_15 and 60 gives
        // ic_battery_70. Any value that matches none of the ranges, which includes anything above
        // 95, uses ic_battery_100.
        int statusDrawable = percent == 0 ? R.mipmap.ic_battery_0 :
                (percent > 0 && percent <=10) ? R.mipmap.ic_battery_5 :
                        (percent > 10 && percent <=15) ? R.mipmap.ic_battery_15 :
                                (percent > 15 && percent <= 25) ? R.mipmap.ic_battery_20 :
                                        (percent > 25 && percent <= 35) ? R.mipmap.ic_battery_30 :
                                                (percent > 35 && percent <= 55) ? R.mipmap.ic_battery_50 :
                                                        (percent > 55 && percent <= 95) ? R.mipmap.ic_battery_70 :
                                                                R.mipmap.ic_battery_100;
        notificationViews.setImageViewResource(R.id.battery_level, statusDrawable);
        notificationViews.setTextViewText(R.id.battery_level_text, getString(R.string.notification_capacity_percent_fmt, percent));
        // Integer division truncates: 379 gives 37, which shows the cool icon, and 385 gives 38,
        // which is above 37 and shows the high icon.
        final int degreeTemperature = batteryStatusMonitor.getBatteryTemperature() / 10;
        notificationViews.setImageViewResource(R.id.temperature, degreeTemperature > 37 ?
                R.mipmap.ic_temperature_high : R.mipmap.ic_temperature_cool);
        notificationViews.setTextViewText(R.id.temperature_text,
                TemperatureFormatter.format(this, degreeTemperature));

        if (appSettings.isNotificationToolbarEnabled()) {
            // Calling startForeground again with the same id 4130 replaces the visible
            // notification with the updated views.
            startForeground(4130, notification);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BatteryStatus batteryStatus) {
        updateForegroundNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Status status) {
        Log.d(logTag, "onEvent batteryLow");
        updateForegroundNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Result result) {
        Log.d(logTag, "onEvent batteryOkay");
        updateForegroundNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Task tempUnitChangeEvent) {
        Log.d(logTag, "onEvent TempUnitChangeEvent");
        updateForegroundNotification();
    }

    /**
     * Reloads settings before reading the toggle. It reuses the notification built by
     * updateForegroundNotification, so that must have run first. stopForeground(true) also removes
     * the notification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Progress notificationToggled) {
        Log.d(logTag, "onEvent batteryCancel");
        appSettings = new AppDatabase(getApplicationContext());
        if (appSettings.isNotificationToolbarEnabled()) {
            startForeground(4130, notification);
        } else {
            stopForeground(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DoubleValue temperatureEvent) {
        // This local shadows the appSettings field, so the field is left unchanged.
        AppDatabase appSettings = new AppDatabase(this);
        final long lastCoolTime = appSettings.getLastCoolTime();
        appSettings.getLastCleanTime();
        // The threshold is loaded only while it is 0. A missing container, a missing key or a
        // configured 0 all lead to the fallback of 50 below.
        if (cpuCoolerThreshold == 0) {
            ContainerHolder containerHolder = ConfContainerHolderSingleton.getContainerHolder();
            Container container = null;
            if (null != containerHolder) { container = containerHolder.getContainer(); }
            if (null != container) {
                cpuCoolerThreshold = (int) container.getLong("cpu_cooler_condition");
            }
        }
        if (cpuCoolerThreshold == 0) {
            cpuCoolerThreshold = 50;
        }
        // Warn about overheating at most once every 30 minutes
        if (null != coolerController && coolerController.isShowing()) {
            // Example: last cooled 40 minutes ago, value 55, threshold 50 gives overheated. Last
            // cooled 10 minutes ago gives not overheated. More than 30 minutes with a value of 50
            // or below, or exactly 30 minutes, leaves the state unchanged.
            if ((System.currentTimeMillis() - appSettings.getLastCoolTime() > 30 * 60 * 1000) &&
                    temperatureEvent.value > cpuCoolerThreshold) {
                coolerController.setOverheated(true);
            } else if ((System.currentTimeMillis() - appSettings.getLastCoolTime() < 30 * 60 * 1000)) {
                coolerController.setOverheated(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConfUpdatedEvent event) {
        Logger.log(logTag, "TagManagerInit" + event);
        checkFloatingTagInit();
    }

    // Shows or hides the floating window depending on the foreground app, then schedules the next check
    private void checkForegroundApp() {
        // && binds tighter than ||. The window is shown when it is not showing, not paused, and
        // either home-only is off or the foreground class name contains "launcher", a
        // case-sensitive match. With home-only on and an empty name, neither the show nor the hide
        // branch applies, so the window keeps its current state.
        checkFloatingTagInit();
        String foregroundActivity = getTopActivityClass(this, activityManager);
        if (null != coolerController && !coolerController.isShowing() &&
                !paused &&
                (appSettings.isFloatingOnlyHomeEnabled() &&
                        !TextUtils.isEmpty(foregroundActivity) &&
                        foregroundActivity.contains("launcher") || !appSettings.isFloatingOnlyHomeEnabled())) {
            coolerController.show();
        } else if (null != coolerController && coolerController.isShowing() && paused) {
            coolerController.hide();
        } else if (null != coolerController && coolerController.isShowing() &&
                appSettings.isFloatingOnlyHomeEnabled() &&
                !TextUtils.isEmpty(foregroundActivity) &&
                !foregroundActivity.contains("launcher")) {
            coolerController.hide();
        }
        // Removing a pending message 1 before posting a new one means calls from onCreate and from
        // handleMessage never leave two loops running side by side.
        if (null != handler) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            handler.sendEmptyMessageDelayed(1,
                    checkIntervalMs);
        }
    }

    /**
     * Before Lollipop it reads the top task's activity class. From Lollipop on, it scans the last
     * 10 seconds of usage events, and the last MOVE_TO_FOREGROUND event wins. It returns "" when
     * there are no tasks or no such event, for example when no app came to the foreground in that
     * window.
     */
    public String getTopActivityClass(Context context, ActivityManager activityManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks == null || tasks.isEmpty()) {
                return "";
            }
            Logger.log(logTag, "class:" + tasks.get(0).topActivity.getClassName());
            return tasks.get(0).topActivity.getClassName();
        } else {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long endTime = System.currentTimeMillis();
            UsageEvents.Event event = new UsageEvents.Event();
            // init strValue to empty string, or NULL will be returned
            String strValue = "";
            final long interval = 1000 * 10;
            UsageEvents usageEvents = mUsageStatsManager.queryEvents(endTime - interval, endTime);
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    strValue = event.getClassName();
                }
            }
            if (!TextUtils.isEmpty(strValue)) {
                return strValue;
            }
        }

        return "";
    }

    /**
     * The target is always this service, and the given action decides which branch of
     * onStartCommand runs.
     */
    public static void startWithAction(Context context, String action) {
        Intent intent = new Intent(context, StayService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Sets the action on the caller's own intent and starts whatever component that intent names.
     * A null intent is ignored.
     */
    public static void startWithIntent(Context context, String action, Intent serviceIntent) {
        if (null != serviceIntent) {
            serviceIntent.setAction(action);
            context.startService(serviceIntent);
        }
    }
}
