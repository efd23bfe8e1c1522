/*
 * Runs the cooling screen. onCreate uses the last cool time and the current temperature to choose
 * the CoolingFragment mode, and tints the toolbar and status bar red when cooling is still needed.
 * It also preloads two native ads and an interstitial; onDestroy may show the interstitial and
 * then releases all three. While the activity is alive it is registered on the default EventBus,
 * where IntValue events recolor the bars, so the register in onCreate must stay paired with the
 * unregister in onDestroy.
 */
package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.awful.silence.R;
import com.teltator.cleaner.app.boost.CoolingFragment;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.TemperatureMonitor;
import com.teltator.cleaner.values.IntValue;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CoolingActivity extends BaseActivity {

    private Toolbar toolbar;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_cooling);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.activity_cooler_label);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // These ad slots are keyed by NativeAdManager constants, and onDestroy releases the same
        // three keys.
        NativeAdManager.getInstance(this, NativeAdManager.coolerResultNative1).loadNativeAd(this);
        NativeAdManager.getInstance(this, NativeAdManager.coolerResultNative2).loadNativeAd(this);
        NativeAdManager.getInstance(this, NativeAdManager.coolerBackHomeInterstitial).loadInterstitial(this);

        long lastCoolingTime = new AppDatabase(this).getLastCoolTime();
        long duration = System.currentTimeMillis() - lastCoolingTime;
        float currentTemperature = TemperatureMonitor.getInstance().getTemperature();

        // Cooled within the last 30 minutes and the temperature is below 50
        if (!(currentTemperature >= 50f) && lastCoolingTime != 0 && duration <= 1000 * 60 * 30) {
            // The negated form !(t >= 50f) also sends a NaN temperature into this branch. A stored
            // cool time of 0 means no cooling was recorded, so it always goes to the else branch.
            // Example: cooling 10 minutes ago gives a duration of 600,000 ms, which is within the
            // 1,800,000 ms limit, so the fragment gets true.
            CoolingFragment coolingFragment = CoolingFragment.newInstance(true);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_container, coolingFragment, "CoolingFragment")
                    .commit();
        }else{
            // In this branch the fragment gets false and both bars are painted hot red; onEvent
            // may repaint them later with another color.
            CoolingFragment coolingFragment = CoolingFragment.newInstance(false);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_container, coolingFragment, "CoolingFragment")
                    .commit();
            final int heatColor = getResources().getColor(R.color.temp_red_hot);
            if (toolbar != null) {
                toolbar.setBackgroundColor(heatColor);
            }
            // setStatusBarColor exists only from API 21, so older devices keep only the toolbar
            // tint.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(heatColor);
            }
        }

        Intent intent = getIntent();
        // The entry_point extra is optional; when it is absent, no entry statistic is reported.
        if (intent != null && intent.hasExtra("entry_point")) {
            StatisticManager.reportEnterCooler(this, intent.getStringExtra("entry_point"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        // The back-home interstitial is shown only if one has loaded, and this check runs before
        // the three slots are released below.
        if(NativeAdManager.getInstance(this, NativeAdManager.coolerBackHomeInterstitial).hasInterstitialAd()){
            NativeAdManager.getInstance(this, NativeAdManager.coolerBackHomeInterstitial).showInterstitial();
        }
        NativeAdManager.releaseInstance(this, NativeAdManager.coolerResultNative1);
        NativeAdManager.releaseInstance(this, NativeAdManager.coolerResultNative2);
        NativeAdManager.releaseInstance(this, NativeAdManager.coolerBackHomeInterstitial);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntValue event) {
        Logger.info("CoolingActivity", "CoolingDownEvent :" + event.value);
        if (toolbar != null) {
            toolbar.setBackgroundColor(event.value);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(event.value);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The toolbar's up arrow closes this screen; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
