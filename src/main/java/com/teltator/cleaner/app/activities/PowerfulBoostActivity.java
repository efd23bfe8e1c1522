/*
 * Hosts the power boost flow in a single container: first a scanning fragment, then a result
 * fragment. When a Stats event arrives on the main thread through EventBus, a power boost is
 * recorded in AppDatabase and the result fragment replaces the scanning one. Two native ad slots
 * for the result screen are loaded when the activity is created and released when it is destroyed.
 * EventBus registration and ad loading happen in onCreate and are undone in onDestroy.
 */
package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.awful.silence.R;
import com.teltator.cleaner.app.boost.PowerBoostScanningFragment;
import com.teltator.cleaner.app.boost.PowerfulBoostResultFragment;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.values.Stats;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PowerfulBoostActivity extends BaseActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, so later getIntent() calls return it instead of the launching
        // one.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_powerful_boost);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.power_boost);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Registers before the scanning fragment is added, so a Stats event posted during the scan
        // can reach onEvent.
        EventBus.getDefault().register(this);
        if (!isFinishing()) {
            PowerBoostScanningFragment fragment = PowerBoostScanningFragment.newInstance(1);
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_container, fragment, "RestartAppsScanningFragment")
                .commitAllowingStateLoss();
        }
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("entry_point")) {
            String entryPoint = intent.getStringExtra("entry_point");
            StatisticManager.reportEnterPowerBoostActivity(this, entryPoint);
        }

        // Both result-screen ad slots start loading during the scan. Each is released in
        // onDestroy.
        NativeAdManager.getInstance(this,
                NativeAdManager.boostResultNative1).loadNativeAd(this);
        NativeAdManager.getInstance(this,
                NativeAdManager.boostResultNative2).loadNativeAd(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);

        NativeAdManager.releaseInstance(
                this, NativeAdManager.boostResultNative1);
        NativeAdManager.releaseInstance(
                this, NativeAdManager.boostResultNative2);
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
    public void onEvent(Stats stats) {
        Logger.debug("PowerfulBoostActivity", "onEvent--PowerBoostEvent ---" + stats);
        // The boost is recorded before the finishing check, so each event received is recorded
        // even if no result fragment is shown.
        new AppDatabase(this).recordPowerBoost();
        if (!isFinishing()) {
            PowerfulBoostResultFragment fragment = PowerfulBoostResultFragment.newInstance();
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_container, fragment, "PowerfulBoostResultFragment")
                .commitAllowingStateLoss();
        }
    }
}
