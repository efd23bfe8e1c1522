/*
 * Five stars drawn in code whose lit count follows the finger. onTouchEvent maps the touch x to a
 * star number; while the finger is down or moving it only redraws when that number changes, and on
 * lift it stores the number, performs a click and reports it. onMeasure asks for a square of 40 dp
 * per star, and onDraw builds each star as a ten-point path in its own cell.
 */
package com.teltator.cleaner.app.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Row of five stars for the rating dialog. Touching a star lights it and the stars before it;
 * the listener is told the new count (1..5) when the finger lifts.
 */
public class CustomRatingBar extends View {

    public interface OnRatingChangeListener {
        void onRatingChange(int starCount);
    }

    private static final int STAR_COUNT = 5;

    private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private OnRatingChangeListener listener;
    /**
     * 0 until the first touch, so no star is lit; every touch sets it to 1..5.
     */
    private int starCount;

    public CustomRatingBar(Context context) {
        this(context, null);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        onPaint.setColor(0xFFFFC107);
        offPaint.setColor(0xFFDDDDDD);
        setClickable(true);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a width the position cannot be mapped to a star, which would divide by zero.
        if (getWidth() == 0) {
            return super.onTouchEvent(event);
        }
        // Example: width 500 and x 230 give 230 / 500 * 5 = 2.3, truncated to 2, plus 1 = 3 stars.
        int touched = (int) (event.getX() / getWidth() * STAR_COUNT) + 1;
        // Touches beyond the edges are clamped: x = -10 truncates to 0 and gives 1, and x = 500
        // gives 6, clamped to 5.
        touched = Math.max(1, Math.min(STAR_COUNT, touched));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (touched != starCount) {
                    starCount = touched;
                    invalidate();
                }
                // Returning true for the down event keeps the move and up events of this gesture
                // coming here.
                return true;
            case MotionEvent.ACTION_UP:
                starCount = touched;
                invalidate();
                performClick();
                if (listener != null) {
                    listener.onRatingChange(starCount);
                }
                return true;
            // On cancel the last value drawn stays, but the listener is not told.
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A 40 dp square per star; resolveSize takes these sizes only when the parent's spec
        // allows them.
        int defaultHeight = (int) (40 * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultHeight * STAR_COUNT, widthMeasureSpec);
        int height = resolveSize(defaultHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = (float) getWidth() / STAR_COUNT;
        // The outer radius is 85% of half the cell, and the inner vertices sit at 45% of it.
        float outer = Math.min(cellWidth, getHeight()) / 2f * 0.85f;
        float inner = outer * 0.45f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < STAR_COUNT; i++) {
            float cx = cellWidth * i + cellWidth / 2f;
            starPath.reset();
            // Ten vertices 36 degrees apart, starting straight up at -90 degrees and alternating
            // outer and inner radius.
            for (int p = 0; p < 10; p++) {
                double angle = -Math.PI / 2 + p * Math.PI / 5;
                float r = (p % 2 == 0) ? outer : inner;
                float x = cx + (float) Math.cos(angle) * r;
                float y = cy + (float) Math.sin(angle) * r;
                if (p == 0) {
                    starPath.moveTo(x, y);
                } else {
                    starPath.lineTo(x, y);
                }
            }
            starPath.close();
            canvas.drawPath(starPath, i < starCount ? onPaint : offPaint);
        }
    }
}
