/*
 * Draws three concentric rings and, while activated, a sweep gradient rotated by the current
 * angle. startScanning sets the activated flag and starts an endless animator. Each update stores
 * the angle and invalidates, so onDraw repaints the sweep every frame. stopScanning clears the
 * flag, cancels the animator and redraws the rings alone. onSizeChanged rebuilds the gradient
 * around the new centre, and detaching from the window stops the scan.
 */
package com.teltator.cleaner.app.views.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * Container drawing a radar sweep behind its children while a scan runs. It is activated while
 * scanning, which is what callers check before stopping it.
 */
public class ScanningAnimatorView extends FrameLayout {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator sweepAnimator;
    /**
     * Degrees from 0 to 360, written by the animator's update listener and read in onDraw.
     */
    private float sweepAngle;

    public ScanningAnimatorView(Context context) {
        this(context, null);
    }

    public ScanningAnimatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout normally skips onDraw, and without this call the rings would never be
        // painted.
        setWillNotDraw(false);
        ringPaint.setStyle(Paint.Style.STROKE);
        // A one-dp stroke; at density 2 it is 2 px wide.
        ringPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        ringPaint.setColor(0x66FFFFFF);
    }

    /** Starts the sweep. Does nothing while already scanning. */
    public void startScanning() {
        // The activated state doubles as the scanning flag, so a second call can't start another
        // animator beside the running one.
        if (isActivated()) {
            return;
        }
        setActivated(true);
        // One full turn every 1500 ms at constant speed, repeating until stopScanning cancels it.
        sweepAnimator = ValueAnimator.ofFloat(0f, 360f);
        sweepAnimator.setDuration(1500);
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.setInterpolator(new LinearInterpolator());
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        sweepAnimator.start();
    }

    public void stopScanning() {
        setActivated(false);
        // Null when no scan was started, so stopping twice or before any start only clears the
        // flag and redraws.
        if (sweepAnimator != null) {
            sweepAnimator.cancel();
            sweepAnimator = null;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Transparent for the first three quarters of the turn, then fading up to translucent
        // white, which forms the trailing beam; it is centred on the view, so it must be rebuilt
        // for each new size.
        Shader shader = new SweepGradient(w / 2f, h / 2f,
                new int[]{Color.TRANSPARENT, 0x00FFFFFF, 0x88FFFFFF}, new float[]{0f, 0.75f, 1f});
        sweepPaint.setShader(shader);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScanning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Inset by the stroke so the outer ring stays inside the view; a 200x300 view at density 2
        // gives cx 100, cy 150, radius 98.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        for (int i = 1; i <= 3; i++) {
            // Radii r/3, 2r/3 and r.
            canvas.drawCircle(cx, cy, radius * i / 3f, ringPaint);
        }
        if (isActivated()) {
            canvas.save();
            // Rotating the canvas about the centre turns the fixed gradient by sweepAngle; restore
            // undoes it so children drawn afterwards are not rotated.
            canvas.rotate(sweepAngle, cx, cy);
            canvas.drawCircle(cx, cy, radius, sweepPaint);
            canvas.restore();
        }
    }
}
