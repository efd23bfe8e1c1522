package com.teltator.cleaner.database;

import com.teltator.cleaner.AppTestCase;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.teltator.cleaner.app.activities.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A switch turned off on the settings screen is what AppDatabase reads.
 */
public class AppDatabaseTest extends AppTestCase {

    @Test
    public void settingsSwitchIsTheStoredValue() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(new AppDatabase(activity).isBoostChargeEnabled());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
        SwitchPreferenceCompat shortcut = (SwitchPreferenceCompat) fragment.findPreference("enable_boost_charge");
        shortcut.performClick();

        assertFalse(new AppDatabase(activity).isBoostChargeEnabled());
    }
}
