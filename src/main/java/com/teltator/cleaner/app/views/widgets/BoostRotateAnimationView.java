package com.teltator.cleaner.app.views.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.teltator.cleaner.models.memory.RunningAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Boost result vortex: the icons of the boosted apps sit on a ring round the centre, and start()
 * spins them inwards while they shrink and fade, as if the boost swallowed them.
 */
public class BoostRotateAnimationView extends View {

    /** At most this many icons are drawn on the ring. */
    private static final int MAX_ICONS = 8;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Drawable> icons = new ArrayList<>();
    private ValueAnimator animator;
    /** 0 before start(), 1 once every icon has reached the centre. */
    private float progress;

    public BoostRotateAnimationView(Context context) {
        this(context, null);
    }

    public BoostRotateAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        ringPaint.setColor(0x55FFFFFF);
    }

    /** Takes the icons of the given apps; apps without an icon are left out. */
    public void setRunningApps(List<RunningAppInfo> apps) {
        icons.clear();
        for (RunningAppInfo app : apps) {
            if (app.icon != null && icons.size() < MAX_ICONS) {
                icons.add(app.icon.getConstantState() != null
                        ? app.icon.getConstantState().newDrawable().mutate() : app.icon);
            }
        }
        progress = 0f;
        invalidate();
    }

    public void start() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ringRadius = Math.min(cx, cy) * 0.75f;
        if (ringRadius <= 0) {
            return;
        }
        ringPaint.setAlpha((int) (0x55 * (1f - progress)));
        canvas.drawCircle(cx, cy, ringRadius, ringPaint);

        int count = icons.size();
        if (count == 0 || progress >= 1f) {
            return;
        }
        float iconSize = ringRadius * 0.4f * (1f - progress);
        float radius = ringRadius * (1f - progress);
        // Two full turns while moving in.
        double turn = progress * 4 * Math.PI;
        for (int i = 0; i < count; i++) {
            double a = turn + 2 * Math.PI * i / count;
            float x = cx + (float) Math.cos(a) * radius;
            float y = cy + (float) Math.sin(a) * radius;
            Drawable icon = icons.get(i);
            icon.setBounds((int) (x - iconSize / 2), (int) (y - iconSize / 2),
                    (int) (x + iconSize / 2), (int) (y + iconSize / 2));
            icon.setAlpha((int) (255 * (1f - progress)));
            icon.draw(canvas);
        }
    }
}
