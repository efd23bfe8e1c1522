/*
 * Holds two header gradients, each a start and an end color, and animates between them, posting
 * every intermediate pair to EventBus as an IntPair of start and end color. init must run first:
 * it loads both palettes from resources, sets state 0 and keeps the context that the time checks
 * need to open AppDatabase. updateColors picks state 0 below 70 percent and state 1 from 70 up,
 * but only once more than five minutes have passed since the stored last boost time.
 * animateToState brings state 1 back to state 0 without that check.
 */
package com.teltator.cleaner.models;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;

import com.awful.silence.R;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.values.IntPair;

import org.greenrobot.eventbus.EventBus;

public class HeaderColorManager {
    /**
     * Index 0 holds the green colors and index 1 the orange ones, matching colorState; both arrays
     * stay null until init.
     */
    public int[] startColors;
    public int[] endColors;
    /**
     * The last colors posted; the update listeners write them on each frame, so a reader sees the
     * mid-animation color.
     */
    private int currentStartColor;
    private int currentEndColor;
    /**
     * Either 0 or 1, the palette index the header is at or heading to; it changes as soon as an
     * animation starts, not when it ends.
     */
    private int colorState = 0;
    private ValueAnimator startAnimator;
    private ValueAnimator endAnimator;
    private static HeaderColorManager instance;
    private Context context;

    public int getCurrentStartColor() {
        return currentStartColor;
    }

    public int getCurrentEndColor() {
        return currentEndColor;
    }

    /**
     * 是否需要刷新
     */
    public boolean isRefreshDue(int percent) {
        // True only when init has given a context, percent is at least 70 and more than 300000 ms
        // have passed since the last boost time; e.g. percent 85 with a boost six minutes ago
        // gives true, and the same boost four minutes ago gives false.
        if (null != context) {
            AppDatabase db = new AppDatabase(context);
            if (null != db && percent >= 70) {
                long currentTimeMills = System.currentTimeMillis();
                long lastCheckTime = db.getLastBoostTime();
                if (currentTimeMills - lastCheckTime > 5 * 60 * 1000) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lazily creates the single instance with no locking; the instance still needs init before its
     * color arrays exist.
     */
    public static HeaderColorManager getInstance() {
        if (instance == null) {
            instance = new HeaderColorManager();
        }
        return instance;
    }

    public void animateToState() {
        // Only state 1 leads anywhere; it then runs the same pair of one-second animations as
        // updateColors toward state 0.
        if (colorState == 1) {
            if (startAnimator != null) {
                // Cancelling the running animator first keeps two animators from writing
                // currentStartColor at once.
                startAnimator.cancel();
            }
            startAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColors[colorState], startColors[0]);
            startAnimator.setDuration(1000);
            startAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentStartColor = (Integer) animation.getAnimatedValue();
                    // Each frame posts both colors, taking the end color as the other animator
                    // last left it, so subscribers always get a full pair.
                    EventBus.getDefault().post(new IntPair(currentStartColor, currentEndColor));
                }
            });
            startAnimator.start();
            if (endAnimator != null) {
                endAnimator.cancel();
            }
            endAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), endColors[colorState], HeaderColorManager.getInstance().endColors[0]);
            endAnimator.setDuration(1000);
            endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentEndColor = (Integer) animation.getAnimatedValue();
                    EventBus.getDefault().post(new IntPair(currentStartColor, currentEndColor));
                }
            });
            endAnimator.start();
            // State 0 is stored at once, so a second call while the colors are still moving does
            // nothing.
            colorState = 0;
        }
    }

    public void updateColors(int percent) {
        if (null != context) {
            AppDatabase db = new AppDatabase(context);
            if (null != db) {
                long currentTimeMills = System.currentTimeMillis();
                long lastCheckTime = db.getLastBoostTime();
                // Example: from state 0, percent 70 gives state 1 and animates green to orange,
                // while percent 69 gives state 0 and starts nothing.
                if (currentTimeMills - lastCheckTime > 5 * 60 * 1000) {
                    // 动画过程样式
                    int state = percent < 70 ? 0 : 1;
                    if (state != colorState) {
                        if (startAnimator != null) {
                            startAnimator.cancel();
                        }
                        // The animation starts from the palette color of the old state, not from
                        // currentStartColor, so a transition cut short restarts from the palette
                        // color.
                        startAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColors[colorState], startColors[state]);
                        startAnimator.setDuration(1000);
                        startAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                currentStartColor = (Integer) animation.getAnimatedValue();
                                EventBus.getDefault().post(new IntPair(currentStartColor, currentEndColor));
                            }
                        });
                        startAnimator.start();
                        if (endAnimator != null) {
                            endAnimator.cancel();
                        }
                        endAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), endColors[colorState], HeaderColorManager.getInstance().endColors[state]);
                        endAnimator.setDuration(1000);
                        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                currentEndColor = (Integer) animation.getAnimatedValue();
                                EventBus.getDefault().post(new IntPair(currentStartColor, currentEndColor));
                            }
                        });
                        endAnimator.start();
                        // The new state is stored as soon as the animators start, so later calls
                        // in the same band during that second start nothing new.
                        colorState = state;
                    }
                }
            }
        }
    }

    /**
     * Reads the palettes through the given context and keeps that context for later AppDatabase
     * use; it also resets state to 0 without cancelling running animators.
     */
    public void init(Context context) {
        // 一开始style
        startColors = new int[]{context.getResources().getColor(R.color.green_start), context.getResources().getColor(R.color.orange_start)};
        endColors = new int[]{context.getResources().getColor(R.color.green_end), context.getResources().getColor(R.color.orange_end)};
        colorState = 0;
        currentStartColor = startColors[colorState];
        currentEndColor = endColors[colorState];
        this.context = context;
    }

    /**
     * Sets state and colors back to green at once without cancelling animators or posting an
     * event, so a running animation can still overwrite the colors; needs init first, since the
     * arrays are read.
     */
    public void reset() {
        colorState = 0;
        currentStartColor = startColors[colorState];
        currentEndColor = endColors[colorState];
    }
}
