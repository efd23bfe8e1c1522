/*
 * Installs three packages, opens the app manager by tapping its entry on the home screen's tools
 * page, and checks the three tabs and the uninstall flow. openFromToolsPage waits until the first
 * tab lists Gamma. list() measures and lays out a tab's RecyclerView so that shown() and row() can
 * read its rows. Uninstalls are played by taking each uninstall request the activity starts for a
 * result, deleting the package in the shadow package manager and answering RESULT_OK. The activity
 * field holds the screen that every helper reads from.
 */
package com.teltator.cleaner.app.boost;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.activities.AppsMgrActivity;
import com.teltator.cleaner.app.activities.HomeMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app manager, opened from the tools page: its tabs list the installed apps by date, size and
 * name, and the checked apps are uninstalled one after another.
 */
public class AppsMgrFragmentTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppsMgrActivity activity;

    @Before
    public void openFromToolsPage() throws Exception {
        // Alpha is the oldest and largest, Beta the newest, Gamma the smallest.
        installApp("com.example.alpha", "Alpha", 5000, 100000L);
        installApp("com.example.beta", "Beta", 3000, 300000L);
        installApp("com.example.gamma", "Gamma", 1000, 200000L);

        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Selects the tools page and drains the looper so its views, including the app manager
        // entry, exist before the click.
        idle();
        home.findViewById(R.id.advanced_app_manager).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AppsMgrActivity.class.getName(), open.getComponent().getClassName());
        activity = Robolectric.buildActivity(AppsMgrActivity.class, open).setup().get();
        // Polls for up to 300 × 20 ms = 6 s, because the list fills in only after more than one
        // looper pass; the tests take the list as loaded once Gamma shows.
        for (int i = 0; i < 300 && !shown(0).contains("Gamma 1000B"); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void tabsSortByDateSizeAndName() {
        // Tab 0 orders by date, newest first (Beta 300000, Gamma 200000, Alpha 100000), tab 1 by
        // size, largest first, and tab 2 by name; with these three apps the last two orders
        // coincide.
        assertEquals("[Beta 2.9KB, Gamma 1000B, Alpha 4.9KB]", shown(0).toString());
        assertEquals("[Alpha 4.9KB, Beta 2.9KB, Gamma 1000B]", shown(1).toString());
        assertEquals("[Alpha 4.9KB, Beta 2.9KB, Gamma 1000B]", shown(2).toString());
    }

    @Test
    public void uninstallAsksForEachCheckedAppAndDropsItFromTheList() throws Exception {
        View uninstall = activity.findViewById(R.id.uninstall_btn);
        // The button is shown but stays disabled until at least one app is checked.
        assertEquals(View.VISIBLE, uninstall.getVisibility());
        assertFalse(uninstall.isEnabled());
        row(2, "Alpha").findViewById(R.id.check_mark).performClick();
        row(2, "Gamma").findViewById(R.id.check_mark).performClick();
        idle();
        assertTrue(uninstall.isEnabled());

        // One click leads to a request for each checked app, Alpha and then Gamma, and no third
        // uninstall request follows.
        uninstall.performClick();
        assertUninstallAsked("com.example.alpha");
        assertUninstallAsked("com.example.gamma");
        ShadowActivity.IntentForResult more = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(more == null || !Intent.ACTION_UNINSTALL_PACKAGE.equals(more.intent.getAction()));

        // Both removed apps have left the name tab, and with nothing checked the button is
        // disabled again.
        assertEquals("[Beta 2.9KB]", shown(2).toString());
        assertFalse(uninstall.isEnabled());
    }

    @Test
    public void uninstalledAppLeavesTheListsBeforeThePackageBroadcast() throws Exception {
        row(2, "Alpha").findViewById(R.id.check_mark).performClick();
        activity.findViewById(R.id.uninstall_btn).performClick();
        idle();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Unlike assertUninstallAsked, no PACKAGE_REMOVED broadcast is sent, so every tab must
        // update from the RESULT_OK answer alone.
        shadowOf(app.getPackageManager()).deletePackage("com.example.alpha");
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        idle();

        for (int tab = 0; tab < 3; tab++) {
            assertEquals("[Beta 2.9KB, Gamma 1000B]", shown(tab).toString());
        }
    }

    /**
     * Checks that the system uninstaller was asked for the package, then answers as it does when
     * the user accepts: the package goes and PACKAGE_REMOVED is sent.
     */
    private void assertUninstallAsked(String packageName) throws Exception {
        idle();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, asked.getAction());
        assertEquals("package:" + packageName, asked.getDataString());
        shadowOf(app.getPackageManager()).deletePackage(packageName);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        // Waits a fixed 50 × 20 ms = 1 s rather than for a condition, so whatever the result and
        // the broadcast set off, such as the next request, has time to run.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list(int page) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        // A RecyclerView creates rows only when it is laid out, so it is measured and placed at
        // 1080 × 1920; without this, getChildCount() stays at zero, and rows below that height are
        // never created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * The rows of a tab as "name size", top to bottom, for the apps installed here.
     */
    private List<String> shown(int page) {
        RecyclerView list = list(page);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.app_name)).getText().toString();
            // Rows for any other packages the list shows are skipped, so only the three installed
            // here are compared.
            if (name.matches("Alpha|Beta|Gamma")) {
                rows.add(name + " " + ((TextView) row.findViewById(R.id.app_size)).getText());
            }
        }
        return rows;
    }

    private View row(int page, String name) {
        RecyclerView list = list(page);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) {
                return row;
            }
        }
        // Fails the test instead of returning null, so a missing row is reported by its name.
        throw new AssertionError(name + " not shown");
    }
}
