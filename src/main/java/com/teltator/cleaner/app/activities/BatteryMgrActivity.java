/*
 * Runs the battery saver flow. It first shows an analysis fragment, animated only when the stored
 * last analysis time is missing or stale. It then swaps in the optimize fragment when a Config
 * event arrives on the bus. It registers with the bus in onCreate and unregisters in onDestroy,
 * and preloads two native ad slots that it releases on destroy.
 */
package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;

import com.awful.silence.R;
import com.teltator.cleaner.app.boost.BatteryAnalyzeFragment;
import com.teltator.cleaner.app.boost.BatteryOptimizeFragment;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.values.Config;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BatteryMgrActivity extends BaseActivity {

    private Toolbar toolbar;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls see it. onCreate does not run again
        // for that intent, so its entry point is not reported.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_mgr);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Registration here is undone in onDestroy. Between the two, any Config event on the bus
        // replaces the content with the optimize fragment.
        EventBus.getDefault().register(this);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(R.string.activity_battery_saver);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Animate the analysis if it never ran or last ran more than 15 minutes ago
        long lastAnalyzeTime = new AppDatabase(this).getLastAnalyzeTime();
        // Worked example: with a stored time of 10:00, opening at 10:10 gives 600000 ms, which is
        // not above 900000 ms, so there is no animation. Opening at 10:20 gives 1200000 ms, so the
        // animation plays. A stored 0 means the analysis never ran, and it always animates.
        boolean isAnimation = (lastAnalyzeTime == 0
                || System.currentTimeMillis() - lastAnalyzeTime > 15 * 60 * 1000);
        BatteryAnalyzeFragment fragment = BatteryAnalyzeFragment.newInstance(isAnimation);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container,
                fragment, "BatteryAnalyzeFragment").commit();

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("entry_point")) {
                // Reported only when the launching intent has an entry_point extra; an intent
                // without it reports nothing.
                StatisticManager.reportEnterSaver(this, intent.getStringExtra("entry_point"));
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            if (window != null) {
                // setStatusBarColor exists only from API 21, hence the version check above.
                window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
            }
        }

        // Both slots load up front and must be released under the same keys in onDestroy.
        NativeAdManager.getInstance(this, NativeAdManager.saverResultNative1).loadNativeAd(this);
        NativeAdManager.getInstance(this, NativeAdManager.saverResultNative2).loadNativeAd(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        NativeAdManager.releaseInstance(this, NativeAdManager.saverResultNative1);
        NativeAdManager.releaseInstance(this, NativeAdManager.saverResultNative2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Config event) {
        Logger.log("BatteryMgrActivity", "onEvent--PowerBoostEvent ---" + event);
        BatteryOptimizeFragment fragment = BatteryOptimizeFragment.newInstance();
        // commitAllowingStateLoss lets the swap go through even when the event arrives after the
        // state was saved. The cost is that the transaction is lost if the activity is then
        // restored from that state.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.content_container, fragment, "BatteryOptimizeFragment").commitAllowingStateLoss();
    }

}
