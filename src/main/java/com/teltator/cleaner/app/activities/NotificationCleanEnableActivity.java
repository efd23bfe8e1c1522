/*
 * Asks the user to grant this app notification-listener access before the notification cleaner
 * opens. The enable button checks access: if granted, it stores the enabled flag, reports it and
 * replaces itself with NotificationCleanActivity; otherwise it opens the system listener settings
 * for a result. Coming back from those settings repeats the check in onActivityResult with the
 * same outcome. The clean service is started on every creation.
 */
package com.teltator.cleaner.app.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.awful.silence.R;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.services.NotificationCleanService;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

public class NotificationCleanEnableActivity extends BaseActivity {

    /**
     * Set in onCreate before the button can be clicked; holds the enabled flag HomeMainActivity
     * reads when routing.
     */
    private AppDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_clean_enable);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("entry_point")) {
            // Only launches that pass "entry_point" are reported.
            StatisticManager.reportEnterNotificationCleanPrompt(this, intent.getStringExtra("entry_point"));
        }

        database = new AppDatabase(this);
        Button enableBtn = (Button) findViewById(R.id.enable_button);
        enableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticManager.reportClickNotificationCleanEnable(NotificationCleanEnableActivity.this, "NotificationCleanEnableActivity");
                // Access may already be granted, in which case the settings screen is skipped
                // entirely.
                if (isNotificationListenerEnabled()) {
                    if (database != null) {
                        database.setNotificationCleanEnabled(true);
                    }
                    StatisticManager.reportNotificationCleanEnable(NotificationCleanEnableActivity.this, "NotificationCleanEnableActivity");
                    Logger.logTrace("TRACE", "get the permission.......");
                    Intent intent = new Intent(NotificationCleanEnableActivity.this, NotificationCleanActivity.class);
                    intent.putExtra("entry_point", "notification_clean_prompt");
                    startActivity(intent);
                    // Finishing keeps Back from returning to this prompt.
                    finish();
                } else {
                    Logger.logTrace("TRACE", "no permission.......");
                    requestNotificationAccess();
                    // handler is inherited; removing any pending message 3 before rescheduling it
                    // 500 ms ahead leaves exactly one pending message.
                    if (handler != null) {
                        if (handler.hasMessages(3)) {
                            handler.removeMessages(3);
                        }
                        handler.sendEmptyMessageDelayed(3, 500L);
                    }
                }
            }
        });

        startCleanService();

    }

    private void requestNotificationAccess() {
        StatisticManager.reportRequestNotificationAccess(this, "NotificationCleanEnableActivity");
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // The request code here is the one onActivityResult matches.
        startActivityForResult(intent, 0x1234);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Same check as in NotificationCleanActivity: true when any entry of the colon-separated
     * listener setting belongs to this package.
     */
    private boolean isNotificationListenerEnabled() {

        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // resultCode and data are ignored; only the re-read setting decides, so returning without
        // granting access leaves this screen open.
        if (requestCode == 0x1234 && isNotificationListenerEnabled()) {
            if (database != null) {
                database.setNotificationCleanEnabled(true);
            }
            StatisticManager.reportNotificationCleanEnable(this, "NotificationCleanEnableActivity");
            StatisticManager.reportNotificationCleanGainPermission(this, "NotificationCleanEnableActivity");
            Intent intent = new Intent(this, NotificationCleanActivity.class);
            // Marks the launch so the list screen reports the prompt as its entry point.
            intent.putExtra("entry_point", "notification_clean_prompt");
            startActivity(intent);
            finish();
        }
    }

    private void startCleanService() {
        Intent intent = new Intent(this, NotificationCleanService.class);
        // Started on every onCreate; starting a service that is already running does not create a
        // second instance.
        startService(intent);
    }
}
