package com.teltator.cleaner.app.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Round window of sky behind the boost rocket. Its stars are drawn shifted by the star offset,
 * wrapping around the view, so animating the offset makes the rocket look like it flies.
 */
public class StarCircleView extends View {

    private static final int STAR_COUNT = 24;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    /** Star positions as shares of the width and height, and their radii in pixels. */
    private final float[] starX = new float[STAR_COUNT];
    private final float[] starY = new float[STAR_COUNT];
    private final float[] starRadius = new float[STAR_COUNT];
    private float offsetX;
    private float offsetY;

    public StarCircleView(Context context) {
        this(context, null);
    }

    public StarCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(0x33FFFFFF);
        starPaint.setColor(Color.WHITE);
        // A fixed seed keeps the same sky on every screen.
        Random random = new Random(7);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < STAR_COUNT; i++) {
            starX[i] = random.nextFloat();
            starY[i] = random.nextFloat();
            starRadius[i] = (0.8f + random.nextFloat() * 1.5f) * density;
        }
    }

    /** Shifts the stars by x and y pixels; offsets past the view's size wrap around. */
    public void setStarOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float radius = Math.min(width, height) / 2f;
        clipPath.reset();
        clipPath.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawCircle(width / 2f, height / 2f, radius, circlePaint);
        for (int i = 0; i < STAR_COUNT; i++) {
            float x = wrap(starX[i] * width + offsetX, width);
            float y = wrap(starY[i] * height + offsetY, height);
            canvas.drawCircle(x, y, starRadius[i], starPaint);
        }
        canvas.restore();
    }

    private static float wrap(float value, float size) {
        float wrapped = value % size;
        return wrapped < 0 ? wrapped + size : wrapped;
    }
}
