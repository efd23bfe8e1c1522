/*
 * Three white bubbles swell and fade as a peak travels along the row. An endless linear animator
 * moves phase from 0 to 3 every 1.2 s, and onDraw scales each bubble by its distance from that
 * peak. The animator exists only while the view is attached and shown: attaching, detaching and
 * visibility changes all go through updateAnimation or stopAnimation.
 */
package com.teltator.cleaner.app.views.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Splash screen progress: a row of bubbles that swell one after the other while the view is
 * shown.
 */
public class BubbleView extends View {

    private static final int BUBBLE_COUNT = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /** Runs from 0 to BUBBLE_COUNT once per cycle; the bubble under it is the largest. */
    private float phase;

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    /** Animates only while attached and shown. */
    private void updateAnimation() {
        // A window token means the view is attached, and isShown also checks that every ancestor
        // is visible. The null check keeps repeated calls from starting a second animator.
        if (getWindowToken() != null && isShown()) {
            if (animator == null) {
                // Under the default restart mode phase jumps from 3 back to 0; the wrap-around
                // distance in onDraw keeps that jump invisible.
                animator = ValueAnimator.ofFloat(0, BUBBLE_COUNT);
                animator.setDuration(1200);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        phase = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.start();
            }
        } else {
            stopAnimation();
        }
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = (float) getWidth() / BUBBLE_COUNT;
        // The radius is 80% of half the smaller of cell width and height, so the largest bubble
        // fits inside its own cell.
        float maxRadius = Math.min(cellWidth, getHeight()) / 2f * 0.8f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < BUBBLE_COUNT; i++) {
            // Distance of this bubble from the travelling peak, 0..1.5 around the row.
            float distance = Math.abs(phase - (i + 0.5f));
            // Wrap-around: with phase 2.9, bubble 0 (centre 0.5) has a raw distance of 2.4, which
            // becomes min(2.4, 0.6) = 0.6.
            distance = Math.min(distance, BUBBLE_COUNT - distance);
            // Distance 0 gives scale 1, 0.5 gives 0.7, and 1 or more gives the floor of 0.4.
            float scale = Math.max(0.4f, 1f - distance * 0.6f);
            paint.setAlpha((int) (255 * scale));
            canvas.drawCircle(cellWidth * i + cellWidth / 2f, cy, maxRadius * scale, paint);
        }
    }
}
