/*
 * Three dots, each centred in a third of the width; each dot whose index is at most step is drawn
 * in solid white and the rest in translucent white. Example: step 1 lights dots 0 and 1, and 2 or
 * more lights all three.
 */
package com.teltator.cleaner.app.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of three dots between two charge stages. setStep(n) lights the dots 0..n; -1 lights none.
 */
public class DotProgress extends View {

    private static final int DOT_COUNT = 3;

    private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int step = -1;

    public DotProgress(Context context) {
        this(context, null);
    }

    public DotProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        onPaint.setColor(Color.WHITE);
        offPaint.setColor(0x4DFFFFFF);
    }

    public void setStep(int step) {
        // A step equal to the current one causes no redraw.
        if (this.step != step) {
            this.step = step;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = (float) getWidth() / DOT_COUNT;
        // The radius is a quarter of the smaller of cell width and height, so each dot is half its
        // cell wide.
        float radius = Math.min(cellWidth, getHeight()) / 4f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < DOT_COUNT; i++) {
            canvas.drawCircle(cellWidth * i + cellWidth / 2f, cy, radius, i <= step ? onPaint : offPaint);
        }
    }
}
