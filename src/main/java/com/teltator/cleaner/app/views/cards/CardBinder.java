/*
 * Binds the home screen's feature cards to their view holders: each static method fills a holder
 * with an icon, a colour, a title, a summary and an action label, then attaches a click listener.
 * The listeners do one of three things: open a feature screen with the caller's entry point as the
 * "entry_point" extra, store an enabled flag in a fresh AppDatabase and notify an ActionCallback,
 * or launch or look up an external app through the app store. The memory, storage and network
 * cards read their figures once, at bind time, so the values shown stay fixed until the card is
 * bound again.
 */
package com.teltator.cleaner.app.views.cards;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;

import com.awful.silence.R;
import com.lzx.lock.app.activities.LockDeleteSelfPasswordActivity;
import com.lzx.lock.app.activities.LockMasterActivity;
import com.lzx.lock.core.LockManager;
import com.teltator.cleaner.app.activities.CleanJunkActivity;
import com.teltator.cleaner.app.activities.CoolingActivity;
import com.teltator.cleaner.app.activities.DoBoostActivity;
import com.teltator.cleaner.app.activities.GameStoreActivity;
import com.teltator.cleaner.app.activities.HomeMainActivity;
import com.teltator.cleaner.app.activities.NotificationCleanActivity;
import com.teltator.cleaner.app.activities.NotificationCleanEnableActivity;
import com.teltator.cleaner.app.adapters.viewholders.BannerViewHolder;
import com.teltator.cleaner.app.views.cards.holders.AppLockViewHolder;
import com.teltator.cleaner.app.views.cards.holders.CardActionHolder;
import com.teltator.cleaner.app.views.cards.holders.CardHolder;
import com.teltator.cleaner.app.views.cards.holders.SummaryHolder;
import com.teltator.cleaner.utils.AppNameResolver;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.cleaner.utils.MemoryUtils;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.GameGuide;
import com.teltator.cleaner.models.NetworkSpeedMonitor;
import com.teltator.cleaner.models.StorageStats;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.utils.events.StatisticManager;

public class CardBinder {

    /**
     * Lets the caller react after a click has stored an enabled flag; every binder that takes one
     * checks it for null before calling, so passing null is allowed.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * The click opens the cooling screen and passes entryPoint along as the "entry_point" extra;
     * the card itself stores nothing.
     */
    public static void bindCpuCooler(final CardActionHolder holder, String entryPoint) {

        holder.bind(R.mipmap.ic_card_cooler,
                R.color.card_blue_light,
                R.string.card_title_cpu_cooler,
                R.string.card_summary_cpu_cooler,
                R.string.card_btn_check);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // This uses the clicked view's context, so the host activity checked below is
                // whichever activity currently shows the card.
                Intent cooler = new Intent(v.getContext(), CoolingActivity.class);
                cooler.putExtra("entry_point", entryPoint);
                // SINGLE_TOP delivers the intent to the cooling activity already on top of the
                // task rather than stacking a second copy.
                cooler.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(cooler);
                // The host activity is finished unless it is the home screen, so back from the
                // cooling screen skips other hosts but returns to home when home launched it.
                if (context instanceof Activity && !(context instanceof HomeMainActivity)) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    /**
     * The click only persists the charge lock flag as enabled and then calls back; no screen is
     * opened from here.
     */
    public static void bindChargeMeter(final CardActionHolder holder, final ActionCallback callback) {
        holder.bind(R.mipmap.ic_card_battery,
                R.color.card_green,
                R.string.card_title_charge_mater,
                R.string.card_summary_charge_mater,
                R.string.card_btn_enable);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new AppDatabase is built on each click from the view's context, and nothing is
                // kept between clicks.
                AppDatabase db = new AppDatabase(v.getContext());
                db.setChargeLockEnabled(true);

                if (callback != null) {
                    callback.onAction();
                }
            }
        });
    }


    /**
     * Works like bindChargeMeter, but the click is first reported with the entry point and then
     * the floating window flag is stored before the callback runs.
     */
    public static void bindFloatingWindow(final CardActionHolder holder, final String entryPoint, final ActionCallback callback) {

        holder.bind(
                R.mipmap.ic_card_floating,
                R.color.card_orange,
                R.string.setting_show_floating,
                R.string.floating_window_description,
                R.string.card_btn_enable);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                StatisticManager.reportClickFloatingWindow(context, entryPoint);
                AppDatabase db = new AppDatabase(context);
                db.setFloatingWindowEnabled(true);

                if (callback != null) {
                    callback.onAction();
                }
            }
        });

    }


    /**
     * The click opens one of two lock screens depending on the lock manager's stored state; it
     * never finishes the host activity.
     */
    public static void bindAppLock(final AppLockViewHolder holder) {
        holder.bind(R.mipmap.ic_card_applock,
                R.color.card_purple,
                R.string.card_title_app_lock,
                R.string.card_summary_app_lock,
                R.string.card_btn_protect);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticManager.reportCreatePassword("click_app_lock");
                final Context context = v.getContext();
                LockManager lockManager = LockManager.getInstance();
                // The stored flag is read with a default of true, so when nothing has been saved
                // yet the master screen opens; only an explicit false leads to the password
                // screen.
                if (lockManager.getBoolean(LockManager.KEY_IS_LOCK, true)) {
                    context.startActivity(new Intent(context, LockMasterActivity.class));
                } else {
                    // The two extras tell the password screen which package the request concerns
                    // and that it came from the main lock flow, using constants that screen
                    // defines.
                    Intent intent = new Intent(context, LockDeleteSelfPasswordActivity.class);
                    intent.putExtra(LockDeleteSelfPasswordActivity.EXTRA_PACKAGE_NAME, LockDeleteSelfPasswordActivity.LOCK_PACKAGE_NAME);
                    intent.putExtra(LockDeleteSelfPasswordActivity.EXTRA_FROM, LockDeleteSelfPasswordActivity.FROM_LOCK_MAIN_ACTIVITY);
                    context.startActivity(intent);
                }
            }
        });
    }


    public static void bindAutoBoost(final CardActionHolder holder, final ActionCallback callback) {
        holder.bind(R.mipmap.ic_card_boost,
                R.color.card_blue,
                R.string.card_title_auto_boost,
                R.string.card_summary_auto_boost,
                R.string.card_btn_enable);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDatabase db = new AppDatabase(v.getContext());
                db.setAutoBoostEnabled(true);
                if (callback != null) {
                    callback.onAction();
                }
            }
        });
    }


    /**
     * The click opens either the notification cleaning screen or the screen that enables it,
     * chosen by the stored setting.
     */
    public static void bindNotificationCleaner(final CardActionHolder holder, final String entryPoint) {
        holder.bind(R.mipmap.ic_card_notification,
                R.color.card_red,
                R.string.notification_cleaner,
                R.string.notification_card_description,
                R.string.clean_now);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // A click from a view with no context is ignored before anything is reported.
                if (context == null) {
                    return;
                }

                // Ignore clicks once the hosting activity has been destroyed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (context instanceof Activity) && ((Activity) context).isDestroyed()) {
                    return;
                }

                // This line runs only after both guards pass; the version check above exists
                // because isDestroyed is available only from API 17, so on older releases a
                // destroyed host is not filtered out.
                StatisticManager.reportClickCardNotificationCleaner(context, entryPoint);

                Intent intent = new Intent();

                AppDatabase appDatabase = new AppDatabase(context);
                // Both branches put the same entry_point extra; they differ only in the target
                // class, so the choice depends entirely on isNotificationCleanEnabled.
                if (appDatabase.isNotificationCleanEnabled()) {
                    intent.setClass(context, NotificationCleanActivity.class);
                    intent.putExtra("entry_point", entryPoint);
                    context.startActivity(intent);
                } else {
                    intent.setClass(context, NotificationCleanEnableActivity.class);
                    intent.putExtra("entry_point", entryPoint);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Unlike the action cards, this one sets the holder's views directly and puts the listener on
     * actionView, not on the whole itemView.
     */
    public static void bindMemoryCard(final CardHolder holder, final String entryPoint) {
        // The memory snapshot is taken once per bind; usage shown on the card does not update
        // until this method runs again.
        ActivityManager.MemoryInfo memoryInfo = MemoryScanner.MemoryCleaner.getMemoryInfo();
        // The listener below uses this bind-time context, so the activity that may be finished is
        // the one that hosted the card when it was bound.
        final Context context = holder.itemView.getContext();
        holder.setCardColor(R.color.card_cyan);
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent memIntent = new Intent(context, DoBoostActivity.class);
                memIntent.putExtra("entry_point", entryPoint);
                context.startActivity(memIntent);
                if (context instanceof Activity && !(context instanceof HomeMainActivity)) {
                    ((Activity) context).finish();
                }
            }
        });
        // The progress value comes from MemoryUtils and the summary text from SizeFormatter, both
        // computed from the same memoryInfo, so bar and text describe one reading.
        holder.progressBar.setProgress(MemoryUtils.getUsedPercent(memoryInfo));
        holder.titleView.setText(holder.itemView.getContext().getResources().getString(R.string.card_title_memory));
        holder.summaryView.setText(SizeFormatter.formatMemoryUsage(context, memoryInfo));
        holder.iconView.setImageResource(R.mipmap.ic_card_mem);
        holder.actionTextView.setText(R.string.card_action_mem);
        // The progress drawable is swapped after the value is set; the value already stored on the
        // bar stays as it is.
        holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.mem_custom_progressbar));
    }

    /**
     * Same layout and pattern as bindMemoryCard, but this reads storage figures and the click
     * opens the junk cleaning screen.
     */
    public static void bindStorageCard(final CardHolder holder, final String entryPoint) {
        // Free and total bytes are read once here and passed as a pair to both the percentage and
        // the text formatter, so the two always match.
        final long storageFree = StorageStats.INSTANCE.getAvailableBytes();
        final long storageTotal = StorageStats.INSTANCE.getTotalBytes();
        final Context context = holder.itemView.getContext();
        holder.setCardColor(R.color.card_deep_purple);
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This shadows the bind-time context with the clicked view's context, so the
                // finish check below applies to the current host.
                Context context = v.getContext();
                Intent intent = new Intent(context, CleanJunkActivity.class);
                intent.putExtra("entry_point", entryPoint);
                context.startActivity(intent);
                if (context instanceof Activity && !(context instanceof HomeMainActivity)) {
                    ((Activity) context).finish();
                }
            }
        });
        holder.progressBar.setProgress(SizeFormatter.getStorageUsagePercent(storageFree, storageTotal));
        holder.titleView.setText(holder.itemView.getContext().getResources().getString(R.string.card_title_storage));
        holder.summaryView.setText(SizeFormatter.formatStorageUsage(context, storageFree, storageTotal));
        holder.iconView.setImageResource(R.mipmap.ic_card_storage);
        holder.actionTextView.setText(R.string.card_action_storage);
        holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.storage_custom_progressbar));
    }

    /**
     * The speed texts are taken from the monitor singleton at bind time and shown as they are; the
     * click path is the same as in bindNetworkCardText.
     */
    public static void bindNetworkCard(final SummaryHolder holder) {
        NetworkSpeedMonitor monitor = NetworkSpeedMonitor.getInstance();
        String upSpeed = monitor.getUploadSpeedText();
        String downSpeed = monitor.getDownloadSpeedText();
        holder.iconView.setImageResource(R.mipmap.ic_card_network);
        holder.setCardColor(R.color.card_deep_blue);
        holder.titleView.setText(R.string.card_title_network);
        holder.actionTextView.setText(R.string.card_btn_protect);
        holder.upSpeedView.setText(upSpeed);
        holder.downSpeedView.setText(downSpeed);

        // The click has three outcomes: open the target app if it is installed, otherwise open its
        // store page in the store app if that is installed, otherwise open the store web page.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();

                final String referrer = "SCleaner";
                final String packageName = "com.netmaster.boost.wifi";

                // Launch the app if installed, otherwise open its store page
                if (AppNameResolver.isPackageInstalled(packageName, context.getPackageManager())) {
                    // getLaunchIntentForPackage returns null for a package with no launchable
                    // activity; in that case the click does nothing.
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                } else if (AppNameResolver.isPackageInstalled("com.android.vending", context.getPackageManager())) {
                    // The referrer parameter carries "utm_source=" plus the referrer, with '='
                    // percent-encoded as %3D so that it stays inside one query value.
                    Uri uri = Uri.parse(
                            "market://details?id="
                                    + packageName
                                    + "&referrer=utm_source%3D"
                                    + referrer);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store page out of the back stack, and MULTIPLE_TASK
                    // with NEW_DOCUMENT opens it as its own document task.
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        context.startActivity(marketIntent);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "http://play.google.com/store/apps/details?id="
                                        + packageName
                                        + "&referrer=utm_source%3D"
                                        + referrer)));
                    }
                } else {
                    // With no store app installed, the web page is the only option left, so it is
                    // opened directly.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id="
                                    + packageName
                                    + "&referrer=utm_source%3D"
                                    + referrer)));
                }
            }
        });
    }

    /**
     * Same as bindNetworkCard, except that the caller supplies the speed texts instead of this
     * method reading them from the monitor.
     */
    public static void bindNetworkCardText(final SummaryHolder holder, String upText, String downText) {

        holder.iconView.setImageResource(R.mipmap.ic_card_network);
        holder.setCardColor(R.color.card_deep_blue);
        holder.titleView.setText(R.string.card_title_network);
        holder.actionTextView.setText(R.string.card_btn_protect);
        holder.upSpeedView.setText(upText);
        holder.downSpeedView.setText(downText);

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The listener is attached to itemView, so this context is the same one the
                // clicked view would give.
                Context context = holder.itemView.getContext();

                final String referrer = "SCleaner";
                final String packageName = "com.netmaster.boost.wifi";

                if (AppNameResolver
                        .isPackageInstalled(packageName, context.getPackageManager())) {
                    Intent intent = context.getPackageManager().
                            getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                } else if (AppNameResolver
                        .isPackageInstalled("com.android.vending",
                                context.getPackageManager())) {
                    Uri uri = Uri.parse(
                            "market://details?id="
                                    + packageName
                                    + "&referrer=utm_source%3D"
                                    + referrer);
                    Intent marketIntent = new Intent(
                            Intent.ACTION_VIEW, uri);
                    marketIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        context.startActivity(marketIntent);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "http://play.google.com/store/apps/details?id="
                                                + packageName
                                                + "&referrer=utm_source%3D"
                                                + referrer)));
                    }
                } else {
                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "http://play.google.com/store/apps/details?id="
                                            + packageName
                                            + "&referrer=utm_source%3D"
                                            + referrer)));
                }
            }
        });

    }

    /**
     * The summary is a styled CharSequence built at bind time, so the game count it shows is the
     * size of the list at that moment.
     */
    public static void bindGameCard(final BannerViewHolder holder, final String entryPoint) {
        holder.bind(R.mipmap.ic_card_game,
                R.color.card_new_orange,
                R.string.card_title_game,
                buildGameCountText(holder.itemView.getContext()),
                R.string.card_btn_play);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the cooler, memory and storage cards, this click never finishes the host
                // activity.
                Intent intent = new Intent(v.getContext(), GameStoreActivity.class);
                intent.putExtra("entry_point", entryPoint);
                v.getContext().startActivity(intent);
            }
        });
    }


    /** Builds the game card summary with the styled game count in front. */
    private static SpannableStringBuilder buildGameCountText(Context context) {
        // The count is appended first and styled, then the plain summary string follows it.
        SpannableStringBuilder summary = new SpannableStringBuilder();
        TextAppearanceSpan numSpan = new TextAppearanceSpan(context, R.style.GameNumStyle);
        int start;

        start = summary.length();
        summary.append(String.valueOf(GameGuide.getInstance().getGames().size()));
        // EXCLUSIVE_EXCLUSIVE keeps later appends from taking the style: with 12 games, start is 0
        // and the span covers 0..2, so the summary text added after index 2 stays plain.
        summary.setSpan(numSpan, start, summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        summary.append(context.getString(R.string.card_summary_game));
        return summary;
    }


}
