package com.teltator.cleaner.utils;

import android.content.Context;

import com.teltator.cleaner.database.AppDatabase;

/**
 * Shows a Celsius temperature in the unit chosen in the settings ("\u2103" or "\u2109"), rounded
 * to whole degrees, e.g. 45 gives "45\u2103" or "113\u2109".
 */
public class TemperatureFormatter {

    public static CharSequence format(Context context, float celsius) {
        if (new AppDatabase(context).getTemperatureUnit().equals("\u2103")) {
            return Math.round(celsius) + "\u2103";
        }
        return Math.round(TemperatureUtils.toFahrenheit(celsius)) + "\u2109";
    }

    /**
     * Shows a difference of Celsius degrees in the chosen unit, e.g. a drop of 5 gives "5\u2103" or "9\u2109".
     */
    public static CharSequence formatDifference(Context context, float celsius) {
        if (new AppDatabase(context).getTemperatureUnit().equals("\u2103")) {
            return Math.round(celsius) + "\u2103";
        }
        return Math.round(celsius * 9 / 5) + "\u2109";
    }
}
