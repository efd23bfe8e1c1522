package com.teltator.cleaner.app.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round close button with a ring that empties during a countdown. When the countdown ends the
 * OnCountDownListener is told, so the screen can close itself; a tap is handled by the ordinary
 * click listener.
 */
public class CountDownCloseButton extends View {

    public interface OnCountDownListener {
        void onCountDownFinished();
    }

    /** Length of the countdown. */
    private static final long COUNT_DOWN_MILLIS = 5000;
    private static final long TICK_MILLIS = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    private OnCountDownListener countDownListener;
    private long endTime;
    private boolean counting;
    /** Share of the countdown still to run, 1 at the start and 0 at the end. */
    private float remaining = 1f;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endTime - SystemClock.uptimeMillis();
            if (left <= 0) {
                counting = false;
                remaining = 0f;
                invalidate();
                if (countDownListener != null) {
                    countDownListener.onCountDownFinished();
                }
            } else {
                remaining = (float) left / COUNT_DOWN_MILLIS;
                invalidate();
                postDelayed(this, Math.min(TICK_MILLIS, left));
            }
        }
    };

    public CountDownCloseButton(Context context) {
        this(context, null);
    }

    public CountDownCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setColor(Color.WHITE);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(2 * density);
        crossPaint.setStrokeCap(Paint.Cap.ROUND);
        crossPaint.setColor(Color.WHITE);
        setClickable(true);
    }

    public void setOnCountDownListener(OnCountDownListener listener) {
        this.countDownListener = listener;
    }

    /** Starts the countdown from its full length; a countdown already running starts over. */
    public void startCountDown() {
        removeCallbacks(tick);
        endTime = SystemClock.uptimeMillis() + COUNT_DOWN_MILLIS;
        remaining = 1f;
        counting = true;
        postDelayed(tick, TICK_MILLIS);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A screen that is gone is not closed again.
        removeCallbacks(tick);
        counting = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = ringPaint.getStrokeWidth();
        ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (counting) {
            canvas.drawArc(ringBounds, -90, 360 * remaining, false, ringPaint);
        } else {
            canvas.drawOval(ringBounds, ringPaint);
        }
        float crossInset = getWidth() * 0.35f;
        canvas.drawLine(crossInset, crossInset, getWidth() - crossInset, getHeight() - crossInset, crossPaint);
        canvas.drawLine(getWidth() - crossInset, crossInset, crossInset, getHeight() - crossInset, crossPaint);
    }
}
