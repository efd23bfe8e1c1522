/*
 * Runs a one-tap memory boost screen with a rocket animation, then shows how much memory was freed
 * and a native ad. A pre-draw listener starts the entry scale animation. Its end starts the
 * looping rocket and star animations and then the memory scan. BoostHandler receives the scan and
 * clean messages on the main thread and calls back into the activity. The result appears only
 * after both the clean has finished and a fixed minimum delay has passed, whichever comes later.
 * The `finished` flag, set in finish(), makes late messages and the result step do nothing once
 * the screen is closing.
 */
package com.teltator.cleaner.app.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.awful.silence.R;
import com.batmobi.Ad;
import com.batmobi.BatNativeAd;
import com.bumptech.glide.Glide;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.teltator.cleaner.app.dialogs.DisableBoostDialog;
import com.teltator.cleaner.app.views.widgets.AspectRatioImageView;
import com.teltator.cleaner.app.views.widgets.StarCircleView;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.HeaderColorManager;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.utils.AdUtils;
import com.teltator.utils.ads.KaffNativeAd;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.ads.NativeAdWrapper;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.config.AutoBoostConfigure;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePalApplication;

/**
 *一键加速 Activity
 */
public class OneTapBoostActivity extends BaseActivity {

    private static final String TAG = "OneTapBoostActivity";
    private static final int MSG_ON_GET_STARTED = 0;
    private static final int MSG_ON_GET_APP = 1;
    private static final int MSG_ON_GET_FINISHED = 2;
    private static final int MSG_ON_BOOST_START = 3;
    private static final int MSG_ON_BOOST_IN_PROGRESS = 4;
    private static final int MSG_ON_BOOST_FINISHED = 5;
    /**
     * This is a message code for the delayed minimum-time message, not a duration. It is kept
     * apart from codes 0 to 5 so the switch can tell them apart.
     */
    private static final int MSG_ON_MIN_BOOST_DURATION = 1000;

    //图标上下移动的时间
    private static final long ROCKET_ANIM_DURATION = 1000;
    //初始缩放的时间
    private static final long ENTRY_ANM_DURATION = 400;
    //扫描到的任务
    private List<RunningAppInfo> runningApps;
    //火箭飞出的时间
    private static final long BOOST_ANM_DURATION = 400;
    //动画时间
    private static final long BOOST_SIZE_ALPHA_ANM_DURATION = 400;
    /**
     * Start delay in milliseconds for the result reveal animation.
     */
    private static final long BOOST_SIZE_ALPHA_ANM_OFFSET = 60;
    //最短的加速时间
    private static final long MIN_BOOST_AD_DURATION = 6000;

    /**
     * Set by the delayed MSG_ON_MIN_BOOST_DURATION message. tryShowAd needs both this and
     * boostFinished to be true.
     */
    private boolean minDurationReached;
    private boolean boostFinished;
    /**
     * Sum of memorySize over the selected scanned apps. It is computed in onScanFinished and shown
     * in showBoostResult.
     */
    private long totalSize;
    /**
     * Either "Shortcut" or the "entry_point" extra. It is passed to every statistics report and
     * decides whether the more-options button is shown.
     */
    private String entryPoint;
    private NativeAdWrapper nativeAd;

    /**
     * Holds the activity only through a WeakReference. A delayed message, such as the one posted
     * for 6000 ms, then does not keep a closed activity reachable.
     */
    private static final class BoostHandler extends Handler {
        private WeakReference<OneTapBoostActivity> activityRef;

        public BoostHandler(OneTapBoostActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OneTapBoostActivity activity = activityRef.get();
            // Drops any message that arrives after the activity was collected or finish() ran.
            // This keeps callbacks away from a screen that is closing.
            if (activity == null || activity.finished) {
                return;
            }

            switch (msg.what) {
                case MSG_ON_GET_STARTED:
                    Logger.debug(TAG, "MSG_ON_GET_STARTED");
                    activity.onGetStarted();
                    break;
                case MSG_ON_GET_APP:
                    Logger.debug(TAG, "MSG_ON_GET_APP");
                    activity.addRunningApp((RunningAppInfo) msg.obj);
                    break;
                case MSG_ON_GET_FINISHED:
                    Logger.debug(TAG, "MSG_ON_GET_FINISHED");
                    activity.onScanFinished();
                    break;
                case MSG_ON_BOOST_START:
                    Logger.debug(TAG, "MSG_ON_BOOST_START");
                    activity.onBoostStart();
                    break;
                case MSG_ON_BOOST_IN_PROGRESS:
                    // Only logged; progress messages change nothing on screen.
                    Logger.debug(TAG, "MSG_ON_BOOST_IN_PROGRESS");
                    break;
                case MSG_ON_BOOST_FINISHED:
                    Logger.debug(TAG, "MSG_ON_BOOST_FINISHED");
                    activity.boostFinished = true;
                    // Both completion messages call tryShowAd, and only the second of the two to
                    // arrive gets past its gate.
                    activity.tryShowAd();
                    break;
                //最短加速时间到
                case MSG_ON_MIN_BOOST_DURATION:
                    Logger.debug(TAG, "MSG_MIN_BOOST_DURATION");
                    activity.minDurationReached = true;
                    activity.tryShowAd();
                    break;
            }
        }
    }

    /**
     * Set only in finish(). BoostHandler and showBoostResult check it so they do no work after the
     * screen starts closing.
     */
    private boolean finished;
    private int screenWidth;
    private int screenHeight;

    private View contentView;

    //广告容器
    private RelativeLayout adContainer;
    private RelativeLayout boostViewContainer;
    private TextView messageView;
    private ImageView rocketImage;
    private StarCircleView starView;
    private ObjectAnimator rocketAnimator;
    private ValueAnimator starAnimator;
    private BoostHandler boostHandler;
    private View boostMessageContainer;
    private View translucentBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        overridePendingTransition(-1, -1);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_one_tap_boost);

        //获取屏幕高度宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // The screen height in pixels sets how far the rocket flies up in showBoostResult. For
        // example, 1920 moves it by -1920.
        screenHeight = dm.heightPixels;
        contentView = findViewById(android.R.id.content);
        /**
         * 视图树Observer , 获视图树是否发生改变
         */
        contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the entry animation plays only once, on
                // the first draw. By then the views are measured, which startLoopAnimations needs
                // for the star height.
                contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                playEntryAnimation();
                return true;
            }
        });
        //广告容器
        adContainer = (RelativeLayout) findViewById(R.id.ad_container);
        messageView = (TextView) findViewById(R.id.message);
        translucentBackground = findViewById(R.id.translucent_background);
        rocketImage = (ImageView) findViewById(R.id.boost_rocket);
        boostViewContainer = (RelativeLayout) findViewById(R.id.boost_view_container);
        boostMessageContainer = findViewById(R.id.boost_message_container);
        // The message container stays hidden until the reveal animation's start callback makes it
        // visible.
        boostMessageContainer.setVisibility(View.INVISIBLE);
        // The empty listener makes the container clickable, so taps on it are used up here instead
        // of reaching views behind it.
        boostMessageContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

            }
        });
        starView = (StarCircleView) findViewById(R.id.boost_star);
        starView.setVisibility(View.INVISIBLE);
        // Starts loading the ad early, so tryShowAd can often get a ready ad when the result is
        // due. The same slot is released in onDestroy.
        NativeAdManager.getInstance(this,
            NativeAdManager.fastBoostNative).loadNativeAd(this);
        boostHandler = new BoostHandler(this);
        // Starts the minimum display timer: after 6000 ms MSG_ON_MIN_BOOST_DURATION sets
        // minDurationReached. If the clean finishes at 2 s, the result waits until 6 s; if it
        // finishes at 8 s, it shows at 8 s.
        boostHandler.sendMessageDelayed(boostHandler.obtainMessage(
            MSG_ON_MIN_BOOST_DURATION), MIN_BOOST_AD_DURATION);
        minDurationReached = false;
        boostFinished = false;
        finished = false;
        // The list is created here on a fresh instance. addRunningApp adds to it and
        // onScanFinished reads it.
        if (runningApps == null) {
            runningApps = new ArrayList<>();
        }

        AppDatabase appDatabase = new AppDatabase(LitePalApplication.getContext());
        appDatabase.updateLastBoostTime();
        HeaderColorManager.getInstance().animateToState();
        Intent intent = getIntent();

        // 入口
        if (intent == null || !intent.hasExtra("entry_point")) { // 快捷方式入口按钮
            entryPoint = "Shortcut";
            StatisticManager.reportFastBoost(this, entryPoint);
            // On a shortcut launch while auto boost is postponed, the last auto-boost time is set
            // back by half the configured interval, and the postponed flag is cleared. For
            // example, an interval of 14,400,000 sets the last time to 7,200,000 before now.
            if (appDatabase.isAutoBoostPostponed()) {
                StatisticManager.reportAutoBoostEvent("FBA Postpone");
                long interval = AutoBoostConfigure.getCurrentConfigure().interval / 2L;
                appDatabase.setLastAutoBoostTime(System.currentTimeMillis() - interval);
                appDatabase.setAutoBoostPostponed(false);
            }
        } else {
            entryPoint = intent.getStringExtra("entry_point");
            StatisticManager.reportFastBoost(this, entryPoint);
        }

        // Shortcut launches hide the more-options button. Other entry points get a popup menu
        // whose turn-off item opens DisableBoostDialog.
        if (entryPoint.equals("Shortcut")) {
            findViewById(R.id.btn_more).setVisibility(View.INVISIBLE);
        } else {
            //右侧弹出框
            findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(OneTapBoostActivity.this, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_turn_off) {
                                showDisableDialog();
                            }
                            return false;
                        }
                    });

                    popup.inflate(R.menu.smart_lock_menu);
                    popup.show();
                }
            });
        }
    }

    // 显示是否关闭弹框
    private void showDisableDialog() {
        // The dialog is not shown once the activity is finishing, because a fragment dialog needs
        // a live FragmentManager.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
                /* 是否关闭弹窗 dialog */
            DisableBoostDialog disableBoostDialog = DisableBoostDialog.newInstance();
            disableBoostDialog.show(fm, "disable_dialog");
        }
    }

    @Override public void finish() {
        super.finish();
        overridePendingTransition(-1, -1);
        // The flag is set after super.finish(), so both the handler and showBoostResult see it
        // from this point on.
        finished = true;
        Logger.debug(TAG, "finish() ........................");
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Pairs with the loadNativeAd call in onCreate for the same fastBoostNative slot. It also
        // destroys any ad that tryShowAd took.
        NativeAdManager.releaseInstance(
                this, NativeAdManager.fastBoostNative);
        if (nativeAd != null) nativeAd.destroy();
    }

    private void playEntryAnimation() {
        // The scale goes up from 0.6 to 1.15 and settles back at 1.0 over 400 ms. The rocket and
        // the bubble container scale together.
        ValueAnimator anm = ValueAnimator.ofFloat(0.6f, 1.15f, 1.0f);
        anm.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float) animation.getAnimatedValue();
                Logger.debug(TAG, "onAnimationUpdate:" + val);
                rocketImage.setScaleX(val);
                rocketImage.setScaleY(val);
                boostViewContainer.setScaleX(val);
                boostViewContainer.setScaleY(val);
            }
        });
        anm.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The chain goes on only after the entry animation ends. So the loop animations,
                // and with them the scan, start about 400 ms after the first draw.
                startLoopAnimations();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        anm.setInterpolator(new DecelerateInterpolator());
        anm.setDuration(ENTRY_ANM_DURATION);
        anm.start();
    }

    private void startLoopAnimations() {
        // Rocket Image
        final float TRANSLATION_START = 0;
        final float TRANSLATION_Y = 20;
        // The rocket bobs from 0 to 20 px down and back in each 1000 ms cycle. It repeats until
        // showBoostResult cancels it and replaces it.
        rocketAnimator = ObjectAnimator.ofFloat(rocketImage, View.TRANSLATION_Y,
                TRANSLATION_START, TRANSLATION_Y, TRANSLATION_START);
        rocketAnimator.setDuration(ROCKET_ANIM_DURATION);
        rocketAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rocketAnimator.start();

        // Star Image
        LinearInterpolator interpolator = new LinearInterpolator();
        starView.setVisibility(View.VISIBLE);
        // The star offset runs from 0 to the star view's measured height every 600 ms. This relies
        // on the view already being measured, which the pre-draw start ensures.
        starAnimator = ValueAnimator.ofFloat(0, starView.getMeasuredHeight());
        starAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float starTransY = (Float) animation.getAnimatedValue();
                starView.setStarOffset(0, starTransY);
            }
        });
        starAnimator.setInterpolator(interpolator);
        starAnimator.setDuration(600);
        starAnimator.setRepeatCount(ValueAnimator.INFINITE);
        starAnimator.start();

        // Start scanning
        MemoryScanner.INSTANCE.scan(boostHandler);
    }

    //获取开始
    private void onGetStarted() {
    }

    //扫描结束
    private void onScanFinished() {
        // Only apps marked selected count. For example, selected sizes of 200,000 and 312,000 give
        // 512,000, while unselected apps add nothing.
        totalSize = 0;
        for (RunningAppInfo info : runningApps) {
            if (info.selected) {
                totalSize += info.memorySize;
            }
        }
        // The same list and handler go to the cleaner. Its MSG_ON_BOOST_FINISHED sets
        // boostFinished in BoostHandler.
        MemoryScanner.MemoryCleaner.clean(runningApps, boostHandler);
    }

    private void addRunningApp(RunningAppInfo info) {
        runningApps.add(info);
    }

    //加速开始
    private void onBoostStart() {
    }

    private void tryShowAd() {
        // This is the join point of the two completion signals. It goes on only when both the
        // minimum time has passed and the clean has finished.
        if (!minDurationReached || !boostFinished) {
            return;
        }
        StatisticManager.reportShowFastBoostResult(this, entryPoint);
        //设置遮罩层事件
        translucentBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "click translucentBgView!");
                finish();
            }
        });
        // If the manager has no ad yet, it returns null and the callback may deliver one later.
        // That late ad is only put into adContainer, because the result was already shown by the
        // else branch below.
        nativeAd = NativeAdManager.getInstance(this, NativeAdManager.fastBoostNative).getNativeAd(
                new NativeAdManager.NativeAdCallback() {
            @Override public void onNativeAdLoaded(NativeAdWrapper ad) {
                nativeAd = ad;
                if (nativeAd == null || isFinishing()) {
                    return;
                }
                View adView = LayoutInflater.from(OneTapBoostActivity.this)
                        .inflate(R.layout.card_native_ad_medium_lock_screen, adContainer, false);
                if (nativeAd.type.equals("fb")) {
                    bindFacebookAd(adView, nativeAd);
                } else if (nativeAd.type.equals("admob")) {
                    // For "admob" the wrapped ad object is itself the view, and it replaces the
                    // inflated template. Unknown types add the unbound template.
                    adView = (View) nativeAd.ad;
                }else if(nativeAd.type.equals("bat")) {
                    bindBatAd(adView,nativeAd);
                }else if(nativeAd.type.equals("kaff")) {
                    bindKaffAd(adView,nativeAd);
                }
                adContainer.removeAllViews();
                adContainer.addView(adView);
                Logger.debug(TAG, "fb ad loaded!");
            }
        });
        if (nativeAd != null && !isFinishing()) {
            View adView = LayoutInflater.from(this)
                    .inflate(R.layout.card_native_ad_medium_lock_screen, adContainer, false);
            if (nativeAd.type.equals("fb")) {
                bindFacebookAd(adView, nativeAd);
            } else if (nativeAd.type.equals("admob")) {
                adView = (View) nativeAd.ad;
            }else if(nativeAd.type.equals("bat")) {
                bindBatAd(adView,nativeAd);
            }else if(nativeAd.type.equals("kaff")) {
                bindKaffAd(adView,nativeAd);
            }
            adContainer.removeAllViews();
            // The result animation waits for the layout pass that includes the new ad view. This
            // way the measured sizes read in showBoostResult are current.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    adContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    showBoostResult();
                }
            });
            adContainer.addView(adView);
            Logger.debug(TAG, "fb ad loaded!");
        } else {
            showBoostResult();
        }
    }

    // 显示加速结果
    private void showBoostResult() {
        if (finished) {
            return;
        }
        try {
            // 停止
            starAnimator.cancel();
            // message 显示
            Animator revealAnimator;
            //圆形展开动画
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //消息内容宽度
                int width = boostMessageContainer.getMeasuredWidth();
                // 消息内容 高度
                int height = boostMessageContainer.getMeasuredHeight();
                // 加速圈高度
                int boostBubbleHeight = boostViewContainer.getMeasuredHeight();
                // The reveal grows from a circle the size of the boost bubble, centered
                // horizontally and half a bubble above the bottom. For example, width 1080, height
                // 1200 and bubble 400 give center (540, 1000), start radius 200 and end radius
                // 1200.
                int yStart = height - (boostBubbleHeight / 2);
                int xStart = width / 2;
                int maxRadius = Math.max(width, height);
                revealAnimator = ViewAnimationUtils.createCircularReveal(boostMessageContainer,
                        xStart, yStart, boostBubbleHeight / 2, maxRadius);
            } else {
                // Before Lollipop there is no circular reveal, so the container fades in with
                // alpha going from 0 to 1.
                revealAnimator = ObjectAnimator.ofFloat(boostMessageContainer, View.ALPHA, 0f, 1f);
            }
            revealAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    boostMessageContainer.setPivotX(0);
                    // Visibility is switched on when the reveal starts, after the 60 ms start
                    // delay, so the container never flashes before it animates.
                    boostMessageContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(BOOST_SIZE_ALPHA_ANM_DURATION);
            revealAnimator.setStartDelay(BOOST_SIZE_ALPHA_ANM_OFFSET);
            revealAnimator.start();

            // The looping bob has to stop before a new animator is put in the same field, or the
            // two animations would both drive translationY.
            if (rocketAnimator.isRunning()) {
                rocketAnimator.cancel();
            }

            // 让火箭向上飞出屏幕
            rocketAnimator = ObjectAnimator.ofFloat(rocketImage, View.TRANSLATION_Y, 0f, -screenHeight);
            rocketAnimator.setInterpolator(new AccelerateInterpolator());
            rocketAnimator.setDuration(BOOST_ANM_DURATION);
            rocketAnimator.start();
            // The bubble is hidden at once while the rocket flies off and the message is revealed.
            boostViewContainer.setVisibility(View.INVISIBLE);
            // The freed size is multiplied by 1024 before formatting. For example, 512,000 becomes
            // 524,288,000.
            showBoostedSize(totalSize*1024);
        } catch (Exception ignored) {
        }
    }

    //显示释放的内存大小
    private void showBoostedSize(long size) {
        // The first two entries of SizeFormatter's result are joined as the styled size text. For
        // example, {"500", "MB"} becomes "500MB" with a span from 0 to 5, and the message string
        // follows with its own span.
        String[] arr = SizeFormatter.formatSize(size);
        TextAppearanceSpan sizeSpan = new TextAppearanceSpan(this, R.style.FastBoostSizeStyle);
        TextAppearanceSpan messageSpan = new TextAppearanceSpan(this, R.style.FastBoostMessageStyle);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int start = ssb.length();
        ssb.append(arr[0] + arr[1]);
        ssb.setSpan(sizeSpan, start, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        start = ssb.length();
        ssb.append(getResources().getString(R.string.fast_boost_message));
        ssb.setSpan(messageSpan, start, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        messageView.setText(ssb);
    }

    private void bindFacebookAd(View adView, NativeAdWrapper nativeAd) {
        NativeAd fbNativeAd = nativeAd.ad instanceof NativeAd ?
                (NativeAd) nativeAd.ad : null;
        // Nothing is bound unless the ad is a Facebook NativeAd and isAdLoaded() returns true.
        if (fbNativeAd == null || !fbNativeAd.isAdLoaded()) {
            return;
        }

        AspectRatioImageView coverImage = (AspectRatioImageView) adView.findViewById(R.id.coverImage);
        ImageView icon = (ImageView) adView.findViewById(R.id.icon);
        TextView title = (TextView) adView.findViewById(R.id.title);
        AppCompatButton actionButton = (AppCompatButton) adView.findViewById(R.id.action_btn);
        RelativeLayout adChoiceContainer = (RelativeLayout) adView.findViewById(R.id.ad_choice_container);
        TextView body = (TextView) adView.findViewById(R.id.detail);


        NativeAd.downloadAndDisplayImage(fbNativeAd.getAdIcon(), icon);
        NativeAd.Image cover = fbNativeAd.getAdCoverImage();
        try {
            Glide.with(this)
                    .load(cover.getUrl())
                    .centerCrop()
                    .into(coverImage);
        } catch (Exception ignored) {
        }

        // Add the AdChoices icon
        AdChoicesView adChoicesView = new AdChoicesView(this, fbNativeAd, true);
        // The AdChoices view goes in at index 0, the front of the container's child list.
        adChoiceContainer.addView(adChoicesView, 0);

        // Setting the Text
        title.setText(fbNativeAd.getAdTitle());
        body.setText(fbNativeAd.getAdBody());
        actionButton.setText(fbNativeAd.getAdCallToAction());

        // Whether the whole card or only the button is clickable depends on AdUtils.isInPercent
        // with the ad's ctr value. The outcome is also reported to statistics.
        boolean inClickPercent = AdUtils.isInPercent(nativeAd.ctr);
        StatisticManager.reportFastBoostNative(inClickPercent);
        // true -> 整个广告视图的各部分都可点击
        // false -> 只有按钮可点击
        if (inClickPercent && adView != null) {
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(title);
            clickableViews.add(coverImage);
            clickableViews.add(icon);
            clickableViews.add(body);
            clickableViews.add(actionButton);
            fbNativeAd.registerViewForInteraction(adView, clickableViews);
        } else {
            fbNativeAd.registerViewForInteraction(actionButton);
        }

        adView.setVisibility(View.VISIBLE);
    }

    private void bindBatAd(View adView, NativeAdWrapper nativeAd) {
        AspectRatioImageView coverImage = (AspectRatioImageView) adView.findViewById(R.id.coverImage);
        ImageView icon = (ImageView) adView.findViewById(R.id.icon);
        TextView title = (TextView) adView.findViewById(R.id.title);
        AppCompatButton actionButton = (AppCompatButton) adView.findViewById(R.id.action_btn);
        RelativeLayout adChoiceContainer = (RelativeLayout) adView.findViewById(R.id.ad_choice_container);
        TextView body = (TextView) adView.findViewById(R.id.detail);

        BatNativeAd batNativeAd = nativeAd.ad instanceof BatNativeAd ?
                (BatNativeAd) nativeAd.ad : null;
        // Nothing is bound if the wrapped object is not a loaded BatNativeAd or has no ads. The
        // template then stays with its layout defaults.
        if(batNativeAd == null || !batNativeAd.isAdLoaded()){
            return;
        }

        List ads = batNativeAd.getAds();
        Logger.info(TAG,"ads.size:"+(ads == null ? 0 : ads.size()));
        if(ads == null || ads.size() <= 0){
            return;
        }

        // Only the first ad in the list is shown and registered.
        Ad ad  = batNativeAd.getAds().get(0);
        String iconUrl = ad.getIcon();
        if(iconUrl != null && !iconUrl.equals("")){
            Glide.with(this).load(iconUrl).into(icon);
        }
        // 1200x627
        List<String> coverUrls = ad.getCreatives(Ad.AD_CREATIVE_SIZE_1200x627);
        // Only the first 1200x627 creative is used as the cover, and only when it is non-null.
        if(coverUrls != null && coverUrls.size() > 0 && coverUrls.get(0) != null){
            Glide.with(this).load(coverUrls.get(0)).into(coverImage);
        }
        // Setting the Text
        title.setText(ad.getName());
        // 应用的描述
        body.setText(ad.getDescription());

        // Falls back to "Install" when the recommend message is null or empty.
        String actionText = TextUtils.isEmpty(ad.getRecommendMessage())?"Install":ad.getRecommendMessage();
        actionButton.setText(actionText);
        batNativeAd.registerView(adView,ad);
    }

    private void bindKaffAd(View adView, NativeAdWrapper nativeAd) {
        AspectRatioImageView coverImage = (AspectRatioImageView) adView.findViewById(R.id.coverImage);
        ImageView icon = (ImageView) adView.findViewById(R.id.icon);
        TextView title = (TextView) adView.findViewById(R.id.title);
        AppCompatButton actionButton = (AppCompatButton) adView.findViewById(R.id.action_btn);
        RelativeLayout adChoiceContainer = (RelativeLayout) adView.findViewById(R.id.ad_choice_container);
        TextView body = (TextView) adView.findViewById(R.id.detail);
        KaffNativeAd kaffNativeAd = nativeAd.ad instanceof KaffNativeAd ?
                (KaffNativeAd) nativeAd.ad : null;
        // The icon and cover image loads are inside try. A failure there skips only the images,
        // not the text or the click registration below.
        try {
            Glide.with(this)
                .load(kaffNativeAd.item.getIconUrl())
                .crossFade()
                .into(icon);

            Glide.with(this)
                .load(kaffNativeAd.item.getCoverUrl())
                .crossFade()
                .into(coverImage);
        } catch (Exception ignored) {
        }

        // Setting the Text
        title.setText(kaffNativeAd.item.getTitle());
        body.setText(kaffNativeAd.item.getDescription());
        actionButton.setText("Install");

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(actionButton);
        clickableViews.add(coverImage);
        // Only the action button and the cover image are registered as click targets for this ad
        // type.
        kaffNativeAd.loader.registerViews(kaffNativeAd.item, clickableViews);
    }
}
