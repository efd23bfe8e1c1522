package com.teltator.cleaner.app.views.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Charge stage indicator of the charging lock screen. The stage being charged blinks, stages
 * already passed are shown lit and stages not reached yet are shown dimmed.
 */
public class BlinkImageView extends ImageView {

    private static final float DIMMED_ALPHA = 0.3f;

    private ObjectAnimator blinkAnimator;

    public BlinkImageView(Context context) {
        super(context);
    }

    public BlinkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlinkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Starts blinking: the active stage. Does nothing while already blinking. */
    public void startBlinking() {
        if (blinkAnimator != null) {
            return;
        }
        setActivated(true);
        blinkAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, DIMMED_ALPHA);
        blinkAnimator.setDuration(600);
        blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.start();
    }

    /** Stops blinking; the stage stays lit or dimmed as showPassed or showNotReached left it. */
    public void stopBlinking() {
        if (blinkAnimator != null) {
            blinkAnimator.cancel();
            blinkAnimator = null;
        }
        setAlpha(isActivated() ? 1f : DIMMED_ALPHA);
    }

    /** Shows the stage as passed: fully lit. */
    public void showPassed() {
        setActivated(true);
        setAlpha(1f);
    }

    /** Shows the stage as not reached: dimmed. */
    public void showNotReached() {
        setActivated(false);
        setAlpha(DIMMED_ALPHA);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopBlinking();
        super.onDetachedFromWindow();
    }
}
