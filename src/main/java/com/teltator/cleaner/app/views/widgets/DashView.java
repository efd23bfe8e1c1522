/*
 * Fills the view with a vertical linear gradient from startColor at the top to endColor at the
 * bottom. The shader is tied to the current height, so it is rebuilt both when the size changes
 * and when setColors changes the colours; onDraw only paints one rectangle with it.
 */
package com.teltator.cleaner.app.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Background of the home dashboard: a top-to-bottom gradient in the header colours, which follow
 * the memory state (HeaderColorManager).
 */
public class DashView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Blue defaults, drawn until setColors is called.
     */
    private int startColor = 0xFF2196F3;
    private int endColor = 0xFF3F51B5;

    public DashView(Context context) {
        this(context, null);
    }

    public DashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        updateShader();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    private void updateShader() {
        // Before layout the height is 0, and a height of at least 1 keeps the gradient's two ends
        // apart until onSizeChanged rebuilds it.
        paint.setShader(new LinearGradient(0, 0, 0, Math.max(1, getHeight()),
                startColor, endColor, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
