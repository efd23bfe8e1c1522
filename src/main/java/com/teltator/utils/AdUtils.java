package com.teltator.utils;

import android.content.Context;

import java.util.Random;

/**
 * Percent draws for ad and config gates, and dp to pixel conversion.
 */
public class AdUtils {

    private static final Random random = new Random();

    /**
     * A random draw that passes in percent of the calls: 0 never passes, 100 always does.
     */
    public static boolean isInPercent(int percent) {
        return random.nextInt(100) < percent;
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
