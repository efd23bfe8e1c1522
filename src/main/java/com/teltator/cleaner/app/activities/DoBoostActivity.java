/*
 * Runs the boost flow as a series of fragments in one container, swapped in response to EventBus
 * events. The flow starts with BoostScanningFragment. An Item event retitles the bar and switches
 * to PowerBoostScanningFragment, a Session event shows BoostResultFragment, and a Stats event
 * records a power boost and shows PowerfulBoostResultFragment. onCreate also handles a pending
 * auto-boost postpone and preloads two native ads and an interstitial; onDestroy shows the
 * interstitial if it is ready and releases all three.
 */
package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.awful.silence.R;
import com.teltator.cleaner.app.boost.BoostResultFragment;
import com.teltator.cleaner.app.boost.BoostScanningFragment;
import com.teltator.cleaner.app.boost.PowerBoostScanningFragment;
import com.teltator.cleaner.app.boost.PowerfulBoostResultFragment;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.values.Item;
import com.teltator.cleaner.values.Session;
import com.teltator.cleaner.values.Stats;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.config.AutoBoostConfigure;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DoBoostActivity extends BaseActivity {

    private ActionBar actionBar;

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that later getIntent() calls see it instead of the one that
        // created this activity.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate, and again in onPause, so opening and leaving this screen
        // use no transition animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_boost);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.activity_boost_label);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Registered before the first fragment is added; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

        // Fragment commits are skipped once the activity is finishing. commitAllowingStateLoss
        // lets a commit proceed even after the state has been saved, but such a transaction can be
        // lost on restore.
        if (!isFinishing()) {
            BoostScanningFragment boostScanningFragment = BoostScanningFragment.newInstance();

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_container, boostScanningFragment, "BoostScanningFragment")
                    .commitAllowingStateLoss();
        }

        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("entry_point")) {
            StatisticManager.reportEnterBoost(this, intent.getStringExtra("entry_point"));
        }

        AppDatabase database = new AppDatabase(this);
        if(database.isAutoBoostPostponed()){
            // Report auto-boost postpone event
            StatisticManager.reportAutoBoostEvent("BA Postpone");
            // Move the last auto-boost time back by half the configured interval
            final long interval = AutoBoostConfigure.getCurrentConfigure().interval;
            // Example: an interval of 3,600,000 ms gives a delay of 1,800,000 ms, so the stored
            // last auto-boost time becomes half an hour before now. The flag is cleared next so
            // that the backdating happens once per postpone.
            long delay = interval/2;
            database.setLastAutoBoostTime(System.currentTimeMillis() - delay);

            database.setAutoBoostPostponed(false);

        }

        NativeAdManager.getInstance(this, NativeAdManager.boostResultNative1).loadNativeAd(this);
        NativeAdManager.getInstance(this, NativeAdManager.boostResultNative2).loadNativeAd(this);
        NativeAdManager.getInstance(this, NativeAdManager.boostBackHomeInterstitial).loadInterstitial(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        // The interstitial is shown only if loaded, and this check comes before the three slots
        // are released below.
        if(NativeAdManager.getInstance(this, NativeAdManager.boostBackHomeInterstitial).hasInterstitialAd()){
            NativeAdManager.getInstance(this, NativeAdManager.boostBackHomeInterstitial).showInterstitial();
        }

        NativeAdManager.releaseInstance(this, NativeAdManager.boostResultNative1);
        NativeAdManager.releaseInstance(this, NativeAdManager.boostResultNative2);
        NativeAdManager.releaseInstance(this, NativeAdManager.boostBackHomeInterstitial);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the call in onCreate to suppress the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Session event) {
        Logger.info("DoBoostActivity", "onEvent--BoostEvent ---" + event);

        if (!isFinishing()) {
            BoostResultFragment fragment = BoostResultFragment.newInstance();

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_container, fragment, null)
                    .commitAllowingStateLoss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Stats event) {
        Logger.info("DoBoostActivity", "onEvent--PowerBoostEvent ---" + event);

        AppDatabase database = new AppDatabase(this);
        // Recorded before the finishing check, so the power boost counts even if no result is shown.
        database.recordPowerBoost();

        if (!isFinishing()) {
            PowerfulBoostResultFragment fragment = PowerfulBoostResultFragment.newInstance();

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_container, fragment, "PowerfulBoostResultFragment")
                    .commitAllowingStateLoss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Item event) {

        if(actionBar != null) {
            actionBar.setTitle(R.string.power_boost);
        }
        Logger.info("DoBoostActivity", "onEvent--PowerBoostEvent ---" + event);

        if (!isFinishing()) {
            PowerBoostScanningFragment powerBoostScanningFragment = PowerBoostScanningFragment.newInstance(0);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_container, powerBoostScanningFragment, "RestartAppsScanningFragment")
                    .commitAllowingStateLoss();
        }
    }

}
