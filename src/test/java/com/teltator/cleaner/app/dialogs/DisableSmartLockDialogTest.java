/*
 * Turns the charging lock off from its own menu and checks that it stays off. While StayService
 * runs, a battery broadcast reports charging at 60 % over USB, and then ChargingLockActivity is
 * built. Its overflow menu is a separate window, which findMenuList and findList locate among the
 * window roots; the menu leads to a confirmation dialog. After the positive button, the screen
 * must be finishing, AppDatabase must hold the lock as off, and a later SCREEN_ON broadcast must
 * start no ChargingLockActivity.
 */
package com.teltator.cleaner.app.dialogs;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.awful.silence.R;
import com.teltator.cleaner.app.activities.ChargingLockActivity;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.services.StayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DisableSmartLockDialogTest extends AppTestCase {

    @Test
    public void turningItOffInTheDialogKeepsItOff() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<StayService> service = Robolectric.buildService(StayService.class).create();
        Intent charging = new Intent(Intent.ACTION_BATTERY_CHANGED);
        charging.putExtra(BatteryManager.EXTRA_LEVEL, 60);
        charging.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        // Sent after the service is created and before the screen is built, so the charging state
        // is known when the screen opens.
        app.sendBroadcast(charging);
        ChargingLockActivity activity = Robolectric.buildActivity(ChargingLockActivity.class).setup().get();

        // ⋮ opens the menu; "Turn off" opens the dialog; its positive button turns the lock off.
        activity.findViewById(R.id.btn_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = findMenuList();
        assertNotNull(menu);
        // Row 0 of the menu is the turn-off entry; performItemClick fires the list's click
        // listener as a tap on it would.
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertFalse(new AppDatabase(app).isScreenLockEnabled());
        // Drains the starts made so far, so only starts caused by the SCREEN_ON below are checked.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Passes when nothing is started at all; it fails only if the lock screen is among the
        // starts.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(ChargingLockActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        service.destroy();
    }

    /** The popup menu is a window of its own: its list is found among the window roots. */
    private static ListView findMenuList() {
        // Reads WindowManagerGlobal's private list of root views by reflection, since a popup
        // window is not part of the activity's view tree.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Walks from the last root backwards, so the most recently added window is searched first.
        for (int i = roots.size() - 1; i >= 0; i--) {
            ListView list = findList(roots.get(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Depth-first: returns the first ListView found under the view, or null when the tree holds
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
