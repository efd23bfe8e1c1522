/*
 * Guides the user into granting notification-listener access for the notification cleaner, then
 * hands off to HomeMainActivity. onCreate wires two buttons and starts NotificationCleanService.
 * If access already exists, the enable button goes straight to the home screen. Otherwise it opens
 * the system listener settings with request code 0x1234. When that settings screen returns,
 * onActivityResult checks access again, so isNotificationListenerEnabled gates both paths before
 * the flag is stored and the activity finishes. Back is swallowed, so the screen can only be left
 * through one of the two buttons.
 */
package com.teltator.cleaner.app.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.awful.silence.R;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.services.NotificationCleanService;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

// Notification cleaner guide activity
public class NotificationCleanGuideActivity extends BaseActivity {
    private AppDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_clean_guide);
        StatisticManager.reportEnterNotificationGuide(this);
        database = new AppDatabase(this);
        // enable button
        Button enableButton = (Button) findViewById(R.id.enable_button);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored as enabled on every tap, before the access check runs. So it
                // is set even when the settings screen is opened next.
                database.setNotificationCleanEnabled(true);
                StatisticManager.reportClickNotificationCleanEnable(NotificationCleanGuideActivity.this, "NotificationCleanGuideActivity");
                if (isNotificationListenerEnabled()) {
                    StatisticManager.reportNotificationCleanEnable(NotificationCleanGuideActivity.this, "NotificationCleanGuideActivity");
                    Logger.debug("TRACE", "get the permission.......");
                    new AppDatabase(NotificationCleanGuideActivity.this).setNotificationCleanEnabled(true);
                    Intent intent = new Intent(NotificationCleanGuideActivity.this, HomeMainActivity.class);
                    intent.putExtra("entry_point", "NotificationCleanGuideActivity");
                    startActivity(intent);
                    finish();
                } else {
                    Logger.debug("TRACE", "no permission.......");
                    // start notification setting comfirm
                    NotificationCleanGuideActivity.this.openNotificationSettings();
                    // Any pending message 3 is removed before it is posted again. Repeated taps
                    // therefore leave only one delayed message in the queue, delivered 500 ms
                    // later.
                    if (handler != null) {
                        if (handler.hasMessages(3)) {
                            handler.removeMessages(3);
                        }

                        handler.sendEmptyMessageDelayed(3, 500);
                    }
                }
            }
        });

        View closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticManager.reportIgnoreNotificationGuide(NotificationCleanGuideActivity.this, "close_btn");
                // Unlike the enable path, this launch adds no entry_point extra.
                Intent intent = new Intent(NotificationCleanGuideActivity.this, HomeMainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // The service is started on every creation, whether or not listener access has been
        // granted yet.
        startCleanService();
    }

    private void openNotificationSettings() {
        StatisticManager.reportRequestNotificationAccess(this, "NotificationCleanGuideActivity");
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        startActivityForResult(intent, 0x1234);
    }

    /**
     * Reads the secure setting that lists enabled listeners as flattened component names joined by
     * colons. For "a.b/a.b.Svc:c.d/c.d.L" the split gives two names. The result is true as soon as
     * one of them unflattens to a component whose package equals this app's. A null or empty
     * setting, or entries that fail to unflatten, give false.
     */
    private boolean isNotificationListenerEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
        boolean permission = false;
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        permission = true;
                        return permission;
                    }
                }
            }
        }
        return permission;
    }

    /**
     * Left empty so the back key does nothing.
     */
    @Override
    public void onBackPressed() {
        // forbidden back operation
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored; 0x1234 is the code openNotificationSettings
        // passes.
        if (requestCode != 0x1234) {
            return;
        }
        // If access is still missing, the guide stays open and the user can tap enable again.
        if (isNotificationListenerEnabled()) {
            new AppDatabase(this).setNotificationCleanEnabled(true);
            StatisticManager.reportNotificationCleanEnable(this, "NotificationCleanGuideActivity");
            StatisticManager.reportNotificationCleanGainPermission(this, "NotificationCleanGuideActivity");
            Intent intent = new Intent(this, HomeMainActivity.class);
            intent.putExtra("entry_point", "NotificationCleanGuideActivity");
            startActivity(intent);
            finish();
        }
    }

    private void startCleanService() {
        Intent cleanService = new Intent(this, NotificationCleanService.class);
        startService(cleanService);
    }
}
