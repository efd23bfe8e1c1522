/*
 * Drives the junk cleaning flow as three stages swapped into one container. A scanning fragment
 * shows at start, a scan result fragment once the scan is finished, and a clean result fragment
 * after the clean button is pressed. Bus events drive the transitions: a JunkTypeEvent checks
 * CleanModel for a finished scan, and an Option event refreshes the button label and enabled state
 * from the selected size. Ads preload in onCreate. On destroy, a ready interstitial is shown and
 * all three ad slots are released.
 */
package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.awful.silence.R;
import com.teltator.cleaner.app.boost.CleanResultFragment;
import com.teltator.cleaner.app.boost.CleanScanningFragment;
import com.teltator.cleaner.app.boost.CleanScanningResultFragment;
import com.teltator.cleaner.models.CleanModel;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.cleaner.values.Option;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CleanJunkActivity extends BaseActivity {

    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private AppCompatTextView cleanButton;

    /**
     * May run several times. Each time the scan is finished, the result fragment is replaced again
     * and the button is shown and relabelled with the current selected size.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CleanModel.JunkTypeEvent event) {
        Logger.log("CleanJunkActivity", "onEvent --> onScanningFinished!");
        if (CleanModel.getInstance().isScanFinished()) {
            showScanningResultFragment();
            if (cleanButton != null) {
                cleanButton.setVisibility(View.VISIBLE);
                // formatSize returns at least two parts, which fill the second and third format
                // arguments of common_btn_text after the clean_junk label.
                String sizes[] = SizeFormatter.formatSize(CleanModel.getInstance().getSelectedSize());
                cleanButton.setText(getString(R.string.common_btn_text, getString(R.string.clean_junk), sizes[0], sizes[1]));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls see it. onCreate does not run again
        // for that intent, so its entry point is not reported.
        setIntent(intent);
    }

    private void showScanningFragment() {
        CleanScanningFragment fragment = CleanScanningFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container,
                fragment, "CleanScanningFragment").commit();
    }

    private void showScanningResultFragment() {
        CleanScanningResultFragment fragment = CleanScanningResultFragment.newInstance();
        // Only this swap uses commitAllowingStateLoss, because a bus event drives it and can
        // arrive after the state was saved. The other two swaps run from onCreate and a click.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container,
                fragment, "CleanScanningResultFragment").commitAllowingStateLoss();
    }

    private void showCleanFragment() {
        CleanResultFragment fragment = CleanResultFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container,
                fragment, "CleanFragment").commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered at the start of onDestroy; between the two, both
        // onEvent handlers receive bus events.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_clean_junk);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("entry_point")) {
                StatisticManager.reportEnterJunkClean(this, intent.getStringExtra("entry_point"));
            }
        }

        cleanButton = (AppCompatTextView) findViewById(R.id.do_junk_clean);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden on click so it cannot start a second clean; it shows again only if
                // another finished-scan event arrives.
                cleanButton.setVisibility(View.GONE);
                StatisticManager.reportClickJunkClean(CleanJunkActivity.this);
                showCleanFragment();
            }
        });

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        showScanningFragment();
        NativeAdManager.getInstance(this, NativeAdManager.cleanResultNative1).loadNativeAd(this);
        NativeAdManager.getInstance(this, NativeAdManager.cleanResultNative2).loadNativeAd(this);
        NativeAdManager.getInstance(this, NativeAdManager.cleanBackHomeInterstitial).loadInterstitial(this);

    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no bus handler runs while the activity tears down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // The interstitial is shown as the screen is left, and only if one finished loading. Its
        // slot is then released along with the other two.
        if (NativeAdManager.getInstance(this, NativeAdManager.cleanBackHomeInterstitial).hasInterstitialAd()) {
            NativeAdManager.getInstance(this, NativeAdManager.cleanBackHomeInterstitial).showInterstitial();
        }
        NativeAdManager.releaseInstance(this, NativeAdManager.cleanResultNative1);
        NativeAdManager.releaseInstance(this, NativeAdManager.cleanResultNative2);
        NativeAdManager.releaseInstance(this, NativeAdManager.cleanBackHomeInterstitial);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Option option) {
        Logger.log("CleanJunkActivity", "onEvent --> UpdateSelectedSize!");
        final long selectedSize = CleanModel.getInstance().getSelectedSize();
        if (cleanButton != null) {
            String sizes[] = SizeFormatter.formatSize(selectedSize);
            // A selected size of 0 disables the button because there is nothing to clean; any
            // positive size enables it. For example, deselecting every item yields 0 and a
            // disabled button with the label still updated.
            cleanButton.setEnabled(selectedSize == 0 ? false : true);
            cleanButton.setText(getString(R.string.common_btn_text, getString(R.string.clean_junk), sizes[0], sizes[1]));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it behaves exactly like the back key rather than
            // calling finish directly.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
