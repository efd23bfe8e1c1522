/*
 * Drives the settings screen through Robolectric and checks what each entry stores, posts,
 * broadcasts or starts. Each test builds its own SettingActivity (one builds the home screen
 * first) and finds the preference fragment with settings(). It clicks preferences by key, then
 * reads AppDatabase, the shadow application's broadcast and started-activity queues, toasts and
 * the counts in Events. idle() drains the main looper after clicks whose effect is posted, and
 * denied() plays a system grant screen that returns without a grant. Only the tests that count
 * posts register Events on the default EventBus, and unregisterEvents removes it after every test
 * so counts never carry into the next one.
 */
package com.teltator.cleaner.app.activities;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.boost.HomepageFragment;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.utils.TemperatureFormatter;
import com.teltator.cleaner.values.Progress;
import com.teltator.cleaner.values.Task;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as the home page's toolbar opens it: each switch holds the value the app reads and posts
 * what the services listen for; About and the privacy policy open from their entries.
 */
public class SettingActivityTest extends AppTestCase {
    /**
     * The Robolectric application of the running test; its shadow records the broadcasts and
     * started activities that the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so both counts start at zero every time.
     */
    private final Events events = new Events();

    /** Counts the events the settings screen posts to StayService. */
    public static class Events {
        /**
         * Read by the tests right after a click or a looper drain, so a post counts only once it
         * has been delivered.
         */
        int progress;
        int task;

        /**
         * With no thread mode given, EventBus calls the method on the thread that posts, so a post
         * made during a click is counted before the click returns.
         */
        @Subscribe
        public void onEvent(Progress event) {
            progress++;
        }

        @Subscribe
        public void onEvent(Task event) {
            task++;
        }
    }

    @After
    public void unregisterEvents() {
        // Only two tests register. The check keeps the others from removing a subscriber that was
        // never added, and removing it matters because the default bus is static and outlives this
        // instance.
        if (EventBus.getDefault().isRegistered(events)) {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void homeToolbarSettingsItemOpensSettings() {
        // Stored before the home screen is built so the value is in place while it starts.
        new AppDatabase(app).setLaunchCount(1);
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
        idle();
        // Drains every activity the home screen started on its own, so the next started activity
        // read below can only come from the settings item.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        HomepageFragment homepage = null;
        // Keeps the last HomepageFragment the manager holds; if there is none, homepage stays null
        // and getView() below throws.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomepageFragment) {
                homepage = (HomepageFragment) fragment;
            }
        }
        Toolbar toolbar = homepage.getView().findViewById(R.id.toolbar);

        // Runs the menu item's action as a tap would, without opening an overflow or laying out
        // the toolbar.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesHoldWhatTheAppReads() {
        // Registered before the screen is built, so the single Progress expected below covers
        // setup as well as all five clicks.
        EventBus.getDefault().register(events);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragmentCompat settings = settings(activity);
        // Each key starts checked and one click unchecks it, so the loop checks the defaults and
        // also turns every switch off.
        String[] keys = {"enable_notification", "enable_screen_lock", "enable_auto_boost", "enable_floating_window",
                "enable_boost_charge"};
        for (String key : keys) {
            assertTrue(key, ((SwitchPreferenceCompat) settings.findPreference(key)).isChecked());
            settings.findPreference(key).performClick();
        }

        AppDatabase database = new AppDatabase(app);
        // The notification toolbar (StayService), charge lock (ScreenStateReceiver), auto boost (MemoryBoostManager),
        // floating window (FloatingWindowManager) and shortcut (HomeMainActivity) read these.
        assertFalse(database.isNotificationToolbarEnabled());
        assertFalse(database.isScreenLockEnabled());
        assertFalse(database.isAutoBoostEnabled());
        assertFalse(database.isFloatingWindowEnabled());
        assertFalse(database.isBoostChargeEnabled());
        // StayService starts or stops the toolbar on Progress; the shortcut is taken off the launcher.
        assertEquals(1, events.progress);
        // Only the last broadcast is read: the boost-charge switch is clicked last, so its removal
        // of the shortcut ends the queue.
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        // Reopened, the screen shows what is stored.
        settings = settings(Robolectric.buildActivity(SettingActivity.class).setup().get());
        for (String key : keys) {
            assertFalse(key, ((SwitchPreferenceCompat) settings.findPreference(key)).isChecked());
        }
    }

    @Test
    public void boostChargeSwitchTakesOffTheShortcutItPuts() {
        // The switch starts on, so the first click turns it off and sends the uninstall broadcast,
        // and the second turns it on and sends the install one; they are the last two broadcasts,
        // in that order.
        PreferenceFragmentCompat settings = settings(Robolectric.buildActivity(SettingActivity.class).setup().get());
        settings.findPreference("enable_boost_charge").performClick();
        settings.findPreference("enable_boost_charge").performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent removed = sent.get(sent.size() - 2);
        Intent put = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", removed.getAction());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", put.getAction());
        // Intent does not override equals, so the two shortcut intents are compared by their URI
        // forms; equal forms mean the shortcut removed is the same one that is put back.
        assertEquals(put.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).toUri(0),
                removed.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).toUri(0));
    }

    @Test
    public void temperatureUnitChangesTheShownTemperature() {
        EventBus.getDefault().register(events);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // 45 is shown in Celsius before any change; after the second unit is chosen, 45 × 9 / 5 +
        // 32 = 113 is shown with the Fahrenheit sign.
        assertEquals("45\u2103", TemperatureFormatter.format(app, 45).toString());

        settings(activity).findPreference("temp_unit").performClick();
        // The unit dialog appears through the looper, so the looper must be drained before the
        // latest dialog is read.
        idle();
        ListView units = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Fires the list's item click listener for row 1, the second unit, with that row's view
        // and id.
        units.performItemClick(units.getChildAt(1), 1, units.getItemIdAtPosition(1));
        idle();

        assertEquals("113\u2109", TemperatureFormatter.format(app, 45).toString());
        // The unit change posts exactly one Task event.
        assertEquals(1, events.task);
    }

    @Test
    public void onlyOnHomeAsksForTheGrantsItNeeds() {
        // (Remote config shows the floating switches below Android 7.1 only; the fragment's rules are the same.)
        ShadowSettings.setCanDrawOverlays(true);
        // Drawing over other apps is allowed but usage access is denied, so only the usage grant
        // is missing at first.
        usageAccess(AppOpsManager.MODE_IGNORED);
        // Stored as on before the screen opens, so the assertions below show that the screen turns
        // it off when the grant is missing.
        new AppDatabase(app).setFloatingOnlyHomeEnabled(true);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragmentCompat settings = settings(activity);
        SwitchPreferenceCompat onlyHome = (SwitchPreferenceCompat) settings.findPreference("enable_floating_only_home");
        // Without usage access, home-only is turned off when the screen shows.
        assertFalse(onlyHome.isChecked());
        assertFalse(new AppDatabase(app).isFloatingOnlyHomeEnabled());

        // Usage access is asked for; denied, the switch goes back off.
        onlyHome.performClick();
        denied(activity, Settings.ACTION_USAGE_ACCESS_SETTINGS);
        assertFalse(onlyHome.isChecked());
        assertFalse(new AppDatabase(app).isFloatingOnlyHomeEnabled());

        // Granted later on the system screen: the settings screen is brought back; home-only then stays on and
        // turns the floating window back on.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The floating window starts on, so this click turns it off; turning home-only on must
        // then turn it back on.
        settings.findPreference("enable_floating_window").performClick();
        assertFalse(new AppDatabase(app).isFloatingWindowEnabled());
        // Both grants are now in place, so no grant screen is requested and the switch stays on.
        onlyHome.performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(new AppDatabase(app).isFloatingOnlyHomeEnabled());
        assertTrue(new AppDatabase(app).isFloatingWindowEnabled());

        // Where drawing over other apps is not allowed, that is asked for first; denied, off.
        onlyHome.performClick();
        ShadowSettings.setCanDrawOverlays(false);
        onlyHome.performClick();
        // Only the overlay request is played: it is asked for before usage access, which is still
        // granted here.
        denied(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertFalse(onlyHome.isChecked());
        assertFalse(new AppDatabase(app).isFloatingOnlyHomeEnabled());
    }

    @Test
    public void aGrantAfterTheScreenClosedIsNotWatched() {
        ShadowSettings.setCanDrawOverlays(true);
        usageAccess(AppOpsManager.MODE_IGNORED);
        // The controller is kept so the screen can be taken through pause, stop and destroy.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        settings(controller.get()).findPreference("enable_floating_only_home").performClick();
        denied(controller.get(), Settings.ACTION_USAGE_ACCESS_SETTINGS);
        controller.pause().stop().destroy();
        // Clears the queue so anything found after the grant must have been started by it.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        // Granted later, the closed screen is not brought back.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationCleanerEntryOpensItsScreen() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The entry is visible by default; the first click, with the cleaner still off, opens the
        // enable screen.
        assertTrue(settings(activity).findPreference("key_notification_cleaner").isVisible());
        settings(activity).findPreference("key_notification_cleaner").performClick();
        assertEquals(NotificationCleanEnableActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once the cleaner is on (what NotificationCleanService reads), the entry opens its list.
        new AppDatabase(app).setNotificationCleanEnabled(true);
        settings(activity).findPreference("key_notification_cleaner").performClick();
        assertEquals(NotificationCleanActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheTerms() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings(activity).findPreference("key_about_us").performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutInfoActivity.class.getName(), about.getComponent().getClassName());

        // Robolectric records a start without running it, so the recorded intent is used to build
        // AboutInfoActivity here.
        AboutInfoActivity aboutActivity = Robolectric.buildActivity(AboutInfoActivity.class, about).setup().get();
        assertEquals("1.0.4", ((TextView) aboutActivity.findViewById(R.id.version_text)).getText().toString());
        // The terms view must open the link held in R.string.term_link with ACTION_VIEW.
        aboutActivity.findViewById(R.id.terms).performClick();
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(app.getString(R.string.term_link), terms.getDataString());
    }

    @Test
    public void privacyEntryOpensThePolicyPage() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings(activity).findPreference("key_privacy").performClick();
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(PolicyInfoActivity.class.getName(), policy.getComponent().getClassName());

        PolicyInfoActivity policyActivity = Robolectric.buildActivity(PolicyInfoActivity.class, policy).setup().get();
        // The WebView shadow keeps the last URL passed to it, so the page never has to render.
        String url = shadowOf((WebView) policyActivity.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/privacy_policy.html", url);
        try (InputStream page = app.getAssets().open("privacy_policy.html")) {
            // The \A delimiter makes Scanner return the whole stream as one token; the check shows
            // that the asset the page loads is packaged and holds the policy text.
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("Privacy policy"));
        }
    }

    private static PreferenceFragmentCompat settings(SettingActivity activity) {
        // Expects the preference fragment in R.id.settings_container; if another fragment or none
        // is there, the cast fails or null is returned.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private void usageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the mode AppOpsManager reports for the usage-stats op for this app's uid and
        // package; MODE_ALLOWED grants it and MODE_IGNORED denies it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The system screen of this grant opened; the user comes back without granting. */
    private void denied(SettingActivity activity, String action) {
        // The grant screen is started through the looper, so the looper is drained before the
        // request is taken.
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // Answers the request as cancelled, as the system screen does when the user backs out; the
        // screen must then show the deny reminder toast.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(app.getString(R.string.permission_reminder_deny), ShadowToast.getTextOfLatestToast());
    }

    private static void idle() {
        // Runs the tasks that are due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
