/*
 * Acts as the notification listener for the cleaner and shares the singleton NotificationModel
 * with the rest of the app. onCreate registers for its change, remove and load callbacks, starts
 * loading the held entries, and syncs the per-app whitelist rows on a pool thread. Each posted
 * notification that passes the filters is cancelled from the bar and stored in the model as a
 * NotificationEntry. Each model callback rebuilds the count notification from the model's current
 * list. onDestroy drops the three registrations.
 */
package com.teltator.cleaner.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.awful.silence.R;
import com.teltator.cleaner.app.activities.HomeMainActivity;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.notification.NotificationAppRepository;
import com.teltator.cleaner.models.notification.NotificationEntry;
import com.teltator.cleaner.models.notification.NotificationModel;
import com.teltator.cleaner.models.notification.SCNotificationAppInfo;
import com.teltator.utils.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.litepal.crud.DataSupport;

/**
 * While notification cleaning is on, takes the posted notifications of apps that are not
 * whitelisted off the status bar into NotificationModel, and keeps the cleaner's own notification
 * (id 4140) showing how many it holds.
 */
public class NotificationCleanService extends NotificationListenerService
        implements NotificationModel.OnNotificationChangedListener,
        NotificationModel.OnNotificationRemovedListener, NotificationModel.OnLoadFinishedListener {

    private static final String TAG = "NotificationCleanService";
    public static final int NOTIFICATION_ID = 4140;

    /**
     * Shared with other code through NotificationModel.getInstance, so changes made elsewhere come
     * back here through the three listener callbacks.
     */
    private NotificationModel model;
    private NotificationAppRepository appRepository;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "onCreate");
        model = NotificationModel.getInstance(this);
        appRepository = new NotificationAppRepository(this);
        // Registering before loadNotifications lets the onLoaded of that load reach this service
        // and bring up the count notification.
        model.addChangeListener(this);
        model.addRemoveListener(this);
        model.addLoadListener(this);
        model.loadNotifications();
        // syncApps queries the package manager and reads every stored row, so it runs off the main
        // thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                syncApps();
            }
        });
    }

    /**
     * Stores the launchable apps not stored yet and drops the rows of apps no longer installed, so
     * that the cleaner's settings list every app with its whitelist switch.
     */
    private void syncApps() {
        // Only packages with a launcher activity count as installed, so a stored app that has lost
        // its launcher activity is treated as gone and its row deleted.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> installed = getPackageManager().queryIntentActivities(launcher, 0);
        Set<String> installedPackages = new HashSet<>();
        for (ResolveInfo info : installed) {
            installedPackages.add(info.activityInfo.packageName);
        }
        Set<String> storedPackages = new HashSet<>();
        List<SCNotificationAppInfo> gone = new ArrayList<>();
        // One pass over the stored rows both collects their package names and picks out those with
        // no launcher activity.
        for (SCNotificationAppInfo app : DataSupport.findAll(SCNotificationAppInfo.class)) {
            storedPackages.add(app.getPackageName());
            if (!installedPackages.contains(app.getPackageName())) {
                gone.add(app);
            }
        }
        List<ResolveInfo> added = new ArrayList<>();
        for (ResolveInfo info : installed) {
            if (!storedPackages.contains(info.activityInfo.packageName)) {
                added.add(info);
            }
        }
        appRepository.deleteApps(gone);
        // An app removed between the query and the save makes saveInstalledApps throw; the error
        // is only logged, and the next sync computes the missing rows again from the database.
        try {
            appRepository.saveInstalledApps(added);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(TAG, "app list changed while saving: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // The model is a long-lived singleton, so without removal it would keep calling
        // updateCountNotification on a destroyed service.
        model.removeChangeListener(this);
        model.removeRemoveListener(this);
        model.removeLoadListener(this);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pkg = sbn.getPackageName();
        // The setting is read again on every post, so turning cleaning off takes effect at once.
        // The cleaner's own package is skipped so its count notification is never swallowed.
        // Non-clearable notifications are left alone. The whitelist query runs last because it
        // hits the database.
        if (!new AppDatabase(this).isNotificationCleanEnabled()
                || getPackageName().equals(pkg) || !sbn.isClearable() || isWhite(pkg)) {
            return;
        }
        Logger.log(TAG, "clean notification of " + pkg + " id " + sbn.getId());
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        // Extras may be null; a missing title or text stays null instead of becoming the string
        // "null".
        CharSequence title = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TEXT);
        NotificationEntry entry = new NotificationEntry(sbn.getId(), pkg, sbn.getTag(), sbn.getPostTime(),
                title == null ? null : title.toString(), text == null ? null : text.toString());
        // Cancelling removes the notification from the bar, so its tap action is kept with the
        // entry.
        entry.contentIntent = notification.contentIntent;

        // From Lollipop the key identifies the notification; earlier releases cancel by package,
        // tag and id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(sbn.getKey());
        } else {
            cancelNotification(pkg, sbn.getTag(), sbn.getId());
        }
        // An app that re-posts under the same id replaces its held entry instead of adding a
        // second one.
        if (isHeld(entry)) {
            model.updateNotification(entry);
        } else {
            model.addNotification(entry);
        }
    }

    /**
     * A stored whitelist row decides; an app not stored yet follows the default whitelist.
     */
    private boolean isWhite(String pkg) {
        // When no row exists yet, for an app not synced so far, the default whitelist decides
        // instead of the stored switch.
        List<SCNotificationAppInfo> rows = DataSupport.where("packageName = ?", pkg).find(SCNotificationAppInfo.class);
        if (rows.isEmpty()) {
            return appRepository.isInWhiteList(pkg);
        }
        return appRepository.isWhite(pkg);
    }

    private boolean isHeld(NotificationEntry entry) {
        // Linear scan matching id and package only; the tag is not compared, so two notifications
        // with the same id but different tags count as one.
        for (NotificationEntry held : model.getNotifications()) {
            if (held.id == entry.id && held.packageName.equals(entry.packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onChanged(NotificationEntry entry) {
        updateCountNotification();
    }

    @Override
    public void onRemoved(NotificationEntry entry) {
        updateCountNotification();
    }

    @Override
    public void onLoaded() {
        updateCountNotification();
    }

    /**
     * Shows how many notifications the cleaner holds; tapping it opens the cleaner. With none held,
     * or with cleaning off, it is removed.
     */
    private void updateCountNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int count = model.getNotifications().size();
        // With cleaning turned off, the notification disappears at the next model callback even if
        // entries are still held.
        if (count == 0 || !new AppDatabase(this).isNotificationCleanEnabled()) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        Intent intent = new Intent(this, HomeMainActivity.class);
        intent.putExtra("intent_goto", "NotificationCleaner");
        intent.putExtra("entry_point", "Notification_Cleaner");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With the same request code and FLAG_UPDATE_CURRENT, each rebuild reuses one
        // PendingIntent and refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing, so the user cannot swipe it away. Posting under the fixed id replaces the
        // previous count instead of stacking notifications.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentTitle(getString(R.string.notification_cleaner))
                .setContentText(getResources().getQuantityString(R.plurals.notification_clean_count, count, count))
                .setNumber(count)
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
