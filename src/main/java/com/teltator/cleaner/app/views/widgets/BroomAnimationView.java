/*
 * A broom drawn in code swings about a pivot near the top of the view and then swings out and
 * fades. startAnimation runs a repeating animator that writes the swing angle. finishAnimation
 * stops it and runs a one-shot animator that carries the angle toward 90 degrees while lowering
 * presence, and it calls the listener only if that run was not cancelled. Both animators only
 * write angle and presence and invalidate, and onDraw reads those two fields to paint the dust,
 * handle and bristles.
 */
package com.teltator.cleaner.app.views.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Broom sweeping to and fro while junk is cleaned. startAnimation() sweeps until
 * finishAnimation(), which plays the ending (the broom sweeps out and fades) and then tells the
 * OnAnimOverListener.
 */
public class BroomAnimationView extends View {

    public interface OnAnimOverListener {
        void onAnimOver();
    }

    /**
     * Half the swing: the sweep runs from -25 to +25 degrees and back.
     */
    private static final float SWING_DEGREES = 25f;

    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bristlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dustPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path bristles = new Path();

    private ValueAnimator sweepAnimator;
    private ValueAnimator endAnimator;
    private OnAnimOverListener animOverListener;
    /**
     * Degrees passed to canvas.rotate about the pivot; 0 is the broom hanging straight down and
     * positive values turn it clockwise.
     */
    private float angle;
    /** 1 while sweeping, falling to 0 during the ending. */
    private float presence = 1f;

    public BroomAnimationView(Context context) {
        this(context, null);
    }

    public BroomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handlePaint.setColor(0xFFB07A3C);
        handlePaint.setStrokeWidth(4 * density);
        handlePaint.setStrokeCap(Paint.Cap.ROUND);
        bristlePaint.setColor(0xFFF2C14E);
        dustPaint.setColor(Color.WHITE);
    }

    public void setOnAnimOverListener(OnAnimOverListener listener) {
        this.animOverListener = listener;
    }

    /** Starts the endless sweep. */
    public void startAnimation() {
        // Cancelling both animators first means a call made during the ending restarts the sweep,
        // and the cancelled ending does not report onAnimOver.
        cancelAnimators();
        // An earlier ending may have left presence at 0, which onDraw treats as nothing to draw.
        presence = 1f;
        sweepAnimator = ValueAnimator.ofFloat(-SWING_DEGREES, SWING_DEGREES);
        sweepAnimator.setDuration(500);
        // With REVERSE and INFINITE, one leg takes 500 ms, so a full swing from -25 to +25 and
        // back takes 1 s.
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.setRepeatMode(ValueAnimator.REVERSE);
        sweepAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        sweepAnimator.start();
    }

    /** Ends the sweep: the broom swings out and fades, then the listener is told. */
    public void finishAnimation() {
        if (sweepAnimator != null) {
            sweepAnimator.cancel();
            sweepAnimator = null;
        }
        // The angle where the sweep stopped, so the ending continues from there with no jump.
        final float startAngle = angle;
        endAnimator = ValueAnimator.ofFloat(0f, 1f);
        endAnimator.setDuration(600);
        endAnimator.setInterpolator(new AccelerateInterpolator());
        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                // Example: startAngle -10 and fraction 0.5 give -10 + 100 * 0.5 = 40 degrees;
                // fraction 1 gives 90, the broom lying flat.
                angle = startAngle + (90f - startAngle) * fraction;
                presence = 1f - fraction;
                invalidate();
            }
        });
        endAnimator.addListener(new AnimatorListenerAdapter() {
            // Each ending gets its own flag; cancel() calls onAnimationCancel before
            // onAnimationEnd, so the flag keeps a cancelled ending from reaching the listener.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field once this ending is over, so cancelAnimators has nothing left
                // to cancel.
                endAnimator = null;
                if (!canceled && animOverListener != null) {
                    animOverListener.onAnimOver();
                }
            }
        });
        endAnimator.start();
    }

    /** Stops everything and drops the listener; the view shows nothing more. */
    public void release() {
        // Nulled before cancelling, so no ending can call back into the old listener.
        animOverListener = null;
        cancelAnimators();
    }

    private void cancelAnimators() {
        if (sweepAnimator != null) {
            sweepAnimator.cancel();
            sweepAnimator = null;
        }
        if (endAnimator != null) {
            endAnimator.cancel();
            endAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing to draw before layout or once the ending has faded presence to 0.
        if (width == 0 || height == 0 || presence <= 0f) {
            return;
        }
        int alpha = (int) (255 * presence);
        handlePaint.setAlpha(alpha);
        bristlePaint.setAlpha(alpha);
        // The dust is drawn at half the broom's opacity.
        dustPaint.setAlpha(alpha / 2);

        // Geometry scales with the view: the pivot sits at 10% of the height, the handle ends at
        // 65%, the bristles at 90%, and the bristles are 18% of the width on each side.
        float pivotX = width / 2f;
        float pivotY = height * 0.1f;
        float handleEnd = height * 0.65f;
        float bristleEnd = height * 0.9f;
        float bristleHalf = width * 0.18f;

        // Dust kicked up under the broom, following the swing.
        float dustX = pivotX - (float) Math.sin(Math.toRadians(angle)) * bristleEnd;
        // The dust centre uses minus sine because a clockwise turn moves the bristle tip left.
        // Five dots sit 0.6 * bristleHalf apart; the middle one has radius 8 px, the outer ones 4
        // px, and each step out is raised 6 px.
        for (int i = -2; i <= 2; i++) {
            canvas.drawCircle(dustX + i * bristleHalf * 0.6f, height * 0.95f - Math.abs(i) * 6, 4 + (2 - Math.abs(i)) * 2, dustPaint);
        }

        // The rotation must apply only to the handle and bristles, so it is undone by restore
        // after them.
        canvas.save();
        canvas.rotate(angle, pivotX, pivotY);
        canvas.drawLine(pivotX, pivotY, pivotX, handleEnd, handlePaint);
        // The path is reused and rebuilt each frame as a trapezoid, 0.4 * bristleHalf wide on each
        // side where it meets the handle and bristleHalf at the tip.
        bristles.reset();
        bristles.moveTo(pivotX - bristleHalf * 0.4f, handleEnd);
        bristles.lineTo(pivotX + bristleHalf * 0.4f, handleEnd);
        bristles.lineTo(pivotX + bristleHalf, bristleEnd);
        bristles.lineTo(pivotX - bristleHalf, bristleEnd);
        bristles.close();
        canvas.drawPath(bristles, bristlePaint);
        canvas.restore();
    }
}
