/*
 * Raises the open and boost-or-clean counts through fresh RateUsHelper instances and checks when
 * maybeShowRateDialog shows a dialog. Every step uses a new instance from create(), so the counts
 * have to persist outside a single helper and be shared between instances. Three opens with two
 * boosts show nothing, a third boost shows the dialog, and after it is dismissed the next check
 * shows nothing again.
 */
package com.teltator.cleaner.app.dialogs;

import com.teltator.cleaner.AppTestCase;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rate dialog shows once the app has been opened and a boost or clean run three times each.
 */
public class RateUsHelperTest extends AppTestCase {

    @Test
    public void showsOnceOpensAndBoostsReachThree() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            RateUsHelper.create(activity).incrementAppOpenTimes();
        }
        for (int i = 0; i < 2; i++) {
            RateUsHelper.create(activity).incrementBoostOrCleanTimes();
        }
        RateUsHelper early = RateUsHelper.create(activity);
        early.maybeShowRateDialog(activity);
        assertNull(early.getDialog());

        RateUsHelper.create(activity).incrementBoostOrCleanTimes();
        RateUsHelper due = RateUsHelper.create(activity);
        due.maybeShowRateDialog(activity);
        assertTrue(due.getDialog().isShowing());

        // Dismissing starts both counts again from zero.
        due.getDialog().dismiss();
        ShadowLooper.idleMainLooper();
        RateUsHelper after = RateUsHelper.create(activity);
        after.maybeShowRateDialog(activity);
        assertNull(after.getDialog());
    }
}
