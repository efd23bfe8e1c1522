/*
 * Shows the notification-clean switch and the list of apps the cleaner can act on. The switch
 * starts from the AppDatabase flag, and each toggle stores the flag and updates the ON/OFF text
 * and list visibility. Turning it on triggers a NotificationModel load; turning it off cancels the
 * notification posted under NotificationCleanService.NOTIFICATION_ID. LoadAppsTask builds the app
 * list on a pool thread from NotificationAppRepository, filters it through PackageManager, and
 * hands it to the adapter on the main thread. setupRecyclerView must run before loadApps, because
 * the task's completion writes into the adapter that setup creates.
 */
package com.teltator.cleaner.app.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.awful.silence.R;
import com.lzx.lock.core.LockManager;
import com.teltator.cleaner.app.adapters.NotificationAppAdapter;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.notification.NotificationAppRepository;
import com.teltator.cleaner.models.notification.NotificationModel;
import com.teltator.cleaner.models.notification.SCNotificationAppInfo;
import com.teltator.cleaner.services.NotificationCleanService;
import com.teltator.utils.events.StatisticManager;

import java.util.Iterator;
import java.util.List;

// Notification clean setting activity
public class NotificationCleanSettingActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private TextView statusText;
    private PackageManager packageManager;
    private LoadAppsTask loadTask;
    private NotificationAppAdapter adapter;
    private NotificationAppRepository appInfoProvider;
    private AppDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_clean_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_notification_clean);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        packageManager = getPackageManager();
        appInfoProvider = new NotificationAppRepository(this);
        database = new AppDatabase(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        statusText = (TextView) findViewById(R.id.notification_enable_text);

        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.notification_toggle);
        // The initial checked state is applied before the listener is attached. Restoring it
        // therefore does not write the flag, report an event or cancel a notification.
        if (database.isNotificationCleanEnabled()) {
            switchCompat.setChecked(true);
            updateStatus(true);
        } else {
            switchCompat.setChecked(false);
            updateStatus(false);
        }

        // enable button
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    database.setNotificationCleanEnabled(true);
                    updateStatus(true);
                    // Enabling also triggers a notification load through the NotificationModel
                    // singleton.
                    NotificationModel.getInstance(NotificationCleanSettingActivity.this).loadNotifications();
                    StatisticManager.reportNotificationCleanEnable(NotificationCleanSettingActivity.this, "NotificationCleanSettingActivity");
                } else {
                    // Turning off stores the flag, hides the list and cancels the notification
                    // posted under the service's fixed ID.
                    database.setNotificationCleanEnabled(false);
                    updateStatus(false);
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NotificationCleanService.NOTIFICATION_ID);
                    StatisticManager.reportNotificationCleanDisable(NotificationCleanSettingActivity.this, "NotificationCleanSettingActivity");
                }
            }
        });

        setupRecyclerView();
        loadApps();
    }

    /**
     * ON shows the app list. OFF hides it with GONE, so the list takes no layout space while the
     * cleaner is off.
     */
    private void updateStatus(boolean enable) {
        if (enable) {
            statusText.setText("ON");
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            statusText.setText("OFF");
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadApps() {
        loadTask = new LoadAppsTask();
        // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private class LoadAppsTask
            extends AsyncTask<Void, Void, List<SCNotificationAppInfo>> {

        @Override
        protected List<SCNotificationAppInfo> doInBackground(Void... params) {
            return loadAppInfos(params);
        }

        @Override
        protected void onPostExecute(List<SCNotificationAppInfo> result) {
            onAppsLoaded(result);
        }

        /**
         * Filters the repository list in place through its iterator. Entries with no application
         * info or no icon are removed, and so are entries whose package cannot be found. Each kept
         * entry gets its ApplicationInfo and a system-app flag taken from FLAG_SYSTEM.
         * MATCH_UNINSTALLED_PACKAGES lets the lookup also succeed for packages that were
         * uninstalled with their data kept.
         */
        protected List<SCNotificationAppInfo> loadAppInfos(Void... params) {
            List<SCNotificationAppInfo> appDataSet = appInfoProvider.loadAppInfos();
            Iterator<SCNotificationAppInfo> iterator = appDataSet.iterator();
            int number = 0;
            while (iterator.hasNext()) {
                SCNotificationAppInfo appInfo = iterator.next();
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(appInfo.getPackageName(),
                            PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    if (info == null || packageManager.getApplicationIcon(info) == null) {
                        iterator.remove();
                        continue;
                    }
                    appInfo.setAppInfo(info);
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        appInfo.setSysApp(true);
                    } else {
                        appInfo.setSysApp(false);
                    }
                    // Counts white entries among the kept ones. For example, with five entries
                    // where one package is gone and two of the rest are white, four entries are
                    // returned and 2 is stored.
                    if (appInfo.isWhite()) {
                        number++;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package is logged and its entry dropped, and the loop continues
                    // with the rest.
                    e.printStackTrace();
                    iterator.remove();
                }
            }
            // The count is written to LockManager under "lock_faviter_num" on every load,
            // replacing the previous value.
            LockManager.getInstance().putInt("lock_faviter_num", number);
            return appDataSet;
        }

        protected void onAppsLoaded(List<SCNotificationAppInfo> result) {
            // Runs on the main thread through onPostExecute. The super call is AsyncTask's empty
            // default, and the adapter then receives the filtered list.
            super.onPostExecute(result);
            adapter.setData(result);
        }
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created once and reused if setup runs again.
        if (adapter == null) {
            adapter = new NotificationAppAdapter(NotificationCleanSettingActivity.this);
        }
        recyclerView.setAdapter(adapter);
    }
}
