package com.teltator.cleaner.utils;

import com.teltator.cleaner.AppTestCase;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class TemperatureFormatterTest extends AppTestCase {

    @Test
    public void followsTheUnitChosenInSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // The settings screen stores the unit under "temp_unit" in the "settings" file.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("temp_unit", "\u2103").commit();
        assertEquals("45\u2103", TemperatureFormatter.format(context, 45).toString());
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("temp_unit", "\u2109").commit();
        assertEquals("113\u2109", TemperatureFormatter.format(context, 45).toString());
        assertEquals("99\u2109", TemperatureFormatter.format(context, 37.4f).toString());
    }
}
