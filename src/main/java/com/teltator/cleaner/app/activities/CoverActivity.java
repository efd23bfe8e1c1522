/*
 * Shows the splash screen as three timed animations, then routes the user. The icon container
 * slides up over 1200 ms, the splash icon fades in from 1200 to 2400 ms, and a 3000 ms animator
 * starting at 2400 ms waits until navigation at about 5400 ms. Its end callback reads the launch
 * count from AppDatabase and may open one feature guide on every fourth launch. Otherwise it opens
 * the home screen, plus the full-screen ad activity if the splash native ad is cached. It then
 * stores the incremented count and finishes, and requesting the ad in onCreate gives it the
 * animation time to load.
 */
package com.teltator.cleaner.app.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.views.widgets.BubbleView;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;
import com.teltator.utils.remoteconf.config.AutoBoostConfigure;

public class CoverActivity extends BaseActivity {

    private TextView versionName;
    private BubbleView splashProgress;
    private LinearLayout appIconContainer;
    private ImageView splashIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover);

        StatisticManager.reportEnterSplash(this, "app_icon");
        NativeAdManager.getInstance("splash_native").loadNativeAd(this);

        versionName = (TextView) findViewById(R.id.version_name);
        versionName.setText("1.0.4");
        splashProgress = (BubbleView) findViewById(R.id.splash_progress);
        appIconContainer = (LinearLayout) findViewById(R.id.app_icon_container);
        splashIcon = (ImageView) findViewById(R.id.splash_icon);

        // If the display is null, the point stays at (0, 0), so the slide below starts and ends at
        // 0.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        if(display != null) {
            display.getSize(point);
        }
        int height = point.y;

        // height/10 is integer division done before widening to float: a 1920-pixel-tall display
        // starts the container 192 pixels lower and moves it up to 0.
        ObjectAnimator translateY = ObjectAnimator.ofFloat(appIconContainer, "translationY", new float[]{height/10, 0});
        translateY.setDuration(1200);
        translateY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                splashIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        translateY.start();

        ObjectAnimator alpha = ObjectAnimator.ofFloat(splashIcon, "alpha", new float[]{0f, 1f});
        alpha.setDuration(1200);
        // The delay equals the slide duration, so the fade begins as the slide ends, and the
        // progress view appears only after the fade completes.
        alpha.setStartDelay(1200);
        alpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                splashProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alpha.start();

        // No update listener is attached, so this animator works as a timer. Its 2400 ms delay
        // waits out the slide and fade, and its end callback fires 3000 ms later.
        ValueAnimator progressAnimator = ValueAnimator.ofFloat(50f, 100f);
        progressAnimator.setDuration(3000);
        progressAnimator.setStartDelay(2400);
        progressAnimator.addListener(new Animator.AnimatorListener() {


            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AppDatabase database = new AppDatabase(CoverActivity.this);

                // Read before the increment at the end of this callback, so the check uses this
                // launch's number. Example: count 8 gives 8 % 4 == 0, so a guide may open, and 9
                // is then stored.
                int count = database.getLaunchCount();
                // Every fourth launch may show one of the feature guides
                boolean change = (count % 4) == 0;
                Logger.info("CoverActivity", "count:" + count + ", showChange:" + change);

                // Guides are tried in a fixed order: fast boost, then notification clean, then
                // charge lock. Each is marked when opened and skipped once marked (the last two
                // also when dismissed), so one launch opens at most one guide and each guide is a
                // one-time screen. The fast boost guide also needs auto boost enabled in the
                // remote configuration and the auto-boost dialog not yet shown.
                if(change && AutoBoostConfigure.getCurrentConfigure().enable && !database.isFastBoostGuideShown() && !database.isAutoBoostDialogShown()){

                    startActivity(new Intent(CoverActivity.this, FastBoostGuideActivity.class));
                    database.markFastBoostGuideShown();

                }else if (change && database.isNotificationGuideNeeded() && !database.isNotificationGuideShown() && !database.isNotificationGuideDismissed()) {

                    startActivity(new Intent(CoverActivity.this, NotificationCleanGuideActivity.class));
                    database.markNotificationGuideShown();

                }else if(change && ConfContainerHolderSingleton.isChargeLockEnabled() && !database.isChargeLockGuideShown() && !database.isChargeLockGuideDismissed()){

                    startActivity(new Intent(CoverActivity.this, ChargingLockGuideActivity.class));
                    database.markChargeLockGuideShown();

                }else {
                    // Home is started first, so the ad activity started next sits above it and
                    // closing the ad reveals home.
                    startActivity(new Intent(CoverActivity.this, HomeMainActivity.class));
                    if(NativeAdManager.getInstance("splash_native").hasCachedAd()){
                        Logger.info("CoverActivity", "NativeModel POSITION_WELCOME_FULL_NATIVE loaded");
                        startActivity(new Intent(CoverActivity.this, CoverAdsActivity.class));
                    }

                }

                // Incremented on every path, including guide launches, so the every-fourth rule
                // counts every completed splash.
                database.setLaunchCount(count + 1);
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        progressAnimator.start();

    }
}
