/*
 * Provides the shared base for the app's screens. It starts an analytics session on each resume
 * and stops it on each pause. It shows a forced-update dialog when the remote config asks for one,
 * and turns Marker bus events into a delayed accessibility tip through a handler. When a result
 * for request code 2 comes back, onActivityResult reads the accessibility state again and posts it
 * as a Flag event.
 */
package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.awful.silence.R;
import com.teltator.cleaner.app.dialogs.UpdateDialogFragment;
import com.teltator.cleaner.utils.AccessibilityChecker;
import com.teltator.cleaner.util.TagReporter;
import com.teltator.cleaner.values.Flag;
import com.teltator.cleaner.values.Marker;
import com.teltator.utils.bus.ConfUpdatedEvent;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.config.ForceUpdateConfigure;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity {

    /**
     * Holds the simple class name of the runtime subclass, so log lines and tag reports name the
     * concrete screen, for example "CleanJunkActivity".
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Bound to the looper of the thread that constructs the activity, so handleMessage runs there.
     * What 0 shows the data-usage guide tip and what 3 the notification-access tip, each with the
     * app name filled in; any other code is ignored.
     */
    protected Handler handler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 0: {
                    AccessibilityChecker.showTip(getApplicationContext(),
                            getString(R.string.al_data_usage_guide_msg,
                                    getString(R.string.app_name)));
                }
                break;

                case 3: {
                    AccessibilityChecker.showTip(getApplicationContext(),
                            getString(R.string.notification_access_msg,
                                    getString(R.string.app_name)));
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns true whenever the config demands an update, meaning it is enabled and has a
     * non-empty package name, even when the activity is finishing and no dialog is added. The
     * result therefore says whether an update is required, not whether the dialog appeared.
     */
    protected  boolean checkForceUpdate() {
        // Shows the update dialog when the remote config asks for a forced update
        ForceUpdateConfigure configure = ForceUpdateConfigure.getCurrentConfigure();
        if (configure != null && configure.enable && !TextUtils.isEmpty(configure.packageName)) {
            FragmentManager fm;
            if (!isFinishing()) {
                StatisticManager.reportShowUpdateDialog(this);
                fm = getSupportFragmentManager();
                DialogFragment dialogFragment = UpdateDialogFragment.newInstance();
                // An update that arrives while the screen is stopped shows when it starts again.
                fm.beginTransaction().add(dialogFragment, "update_dialog").commitAllowingStateLoss();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticManager.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticManager.stopSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(Marker event) {
        if (handler != null) {
            // Drops any pending tip first. A burst of Marker events within 500 ms then yields a
            // single tip, shown 500 ms after the last one.
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            }

            handler.sendEmptyMessageDelayed(0, 500);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConfUpdatedEvent event) {
        // Runs on the main thread, which the dialog transaction in checkForceUpdate needs. The tag
        // report joins the screen name, e.g. "BatteryMgrActivity_TagManagerInit".
        Logger.log(tag, "TagManagerInit" + event);
        checkForceUpdate();
        TagReporter.report(this, tag + "_TagManagerInit");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.log(tag, "onActivityResult----usage permission " + requestCode);
        // Only request code 2 triggers the check. The accessibility state is read fresh on return
        // and broadcast as a Flag event carrying true when enabled.
        if (requestCode == 2) {
            boolean enabled = AccessibilityChecker.isEnabled(getApplicationContext());
            EventBus.getDefault().post(new Flag(enabled));
        }
    }
}
