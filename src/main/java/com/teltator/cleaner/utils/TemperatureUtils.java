/*
 * Converts Celsius to Fahrenheit as celsius * 9 / 5 + 32; for example, 100 gives 212.
 */
package com.teltator.cleaner.utils;

/**
 * Temperature unit conversion.
 */
public class TemperatureUtils {

    public static float toFahrenheit(float celsius) {
        return celsius * 9 / 5 + 32;
    }
}
