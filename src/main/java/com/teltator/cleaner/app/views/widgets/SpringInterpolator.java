package com.teltator.cleaner.app.views.widgets;

import android.animation.TimeInterpolator;

/**
 * Spring interpolator: overshoots the end value and settles on it in damped swings. The factor
 * sets the swing period as a share of the animation and the tension how fast the swings die out.
 */
public class SpringInterpolator implements TimeInterpolator {

    private final double factor;
    private final double tension;

    public SpringInterpolator(double factor, double tension) {
        this.factor = factor;
        this.tension = tension;
    }

    @Override
    public float getInterpolation(float input) {
        // 1 - e^(-tension*t) * cos(2*pi*t/factor): 0 at t = 0, close to 1 at t = 1.
        return (float) (1 - Math.pow(Math.E, -tension * input) * Math.cos(2 * Math.PI * input / factor));
    }
}
