/*
 * Hosts the three-page home screen: a ViewPager of three fragments kept in sync with a bottom
 * navigation bar in both directions. The tools item carries a flag until page 1 has been visited.
 * onCreate registers with the EventBus and onDestroy unregisters. While registered, main-thread
 * events recolor the header from memory usage, tint the status bar and open the app-lock flow. A
 * launch intent with an "intent_goto" extra is forwarded to a feature activity, from onCreate on a
 * cold start and from onNewIntent afterwards. Creation also counts app opens for the rate-us
 * prompt and installs a launcher shortcut once.
 */
package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.awful.silence.R;
import com.lzx.lock.app.activities.LockDeleteSelfPasswordActivity;
import com.lzx.lock.app.activities.LockMasterActivity;
import com.lzx.lock.core.LockManager;
import com.teltator.cleaner.app.boost.AdvancedFragment;
import com.teltator.cleaner.app.boost.HomepageFragment;
import com.teltator.cleaner.app.boost.SumFragment;
import com.teltator.cleaner.app.dialogs.RateUsHelper;
import com.teltator.cleaner.app.views.widgets.BottomNavigationBar;
import com.teltator.cleaner.utils.MemoryUtils;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.HeaderColorManager;
import com.teltator.cleaner.models.MemoryMonitor.MemoryInfoEvent;
import com.teltator.cleaner.values.Event;
import com.teltator.cleaner.values.IntPair;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeMainActivity extends BaseActivity {

    private ViewPager viewPager;
    /**
     * Listens to page changes and also drives page selection through its item-selected listener;
     * its selected index is what onSaveInstanceState stores.
     */
    private BottomNavigationBar bottomNavigationBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before any UI so the @Subscribe handlers can receive events; it must
        // be balanced by unregister in onDestroy, or the bus keeps holding the destroyed activity.
        EventBus.getDefault().register(this);
        checkForceUpdate();

        HeaderColorManager.getInstance().reset();

        setContentView(R.layout.activity_home_main);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // This one instance answers both reads of the tools-visited flag during this onCreate.
        final AppDatabase appDatabase = new AppDatabase(this);
        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottomNavigation);
        bottomNavigationBar.setVisibility(View.VISIBLE);
        // Fragments are created only when a position is first needed; FragmentPagerAdapter keeps
        // them in the FragmentManager, so after recreation getItem is not called again for pages
        // it already holds.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Must match the length of the three arrays given to setItems and the positions
                // handled in getItem.
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return HomepageFragment.newInstance();
                } else if (position == 1) {
                    return AdvancedFragment.newInstance();
                } else if (position == 2) {
                    return SumFragment.newInstance();
                }
                // Not reached while getCount returns 3.
                return null;
            }
        });

        // With three pages, any limit of 2 or more keeps every page alive, so switching tabs never
        // destroys a fragment's view.
        viewPager.setOffscreenPageLimit(3);

        // Three parallel arrays indexed by page: normal icons, selected icons, and a flag that is
        // true only for item 1 while the tools tab is still unvisited.
        bottomNavigationBar.setItems(new int[]{
                        R.mipmap.ic_navi_home,
                        R.mipmap.ic_navi_tools,
                        R.mipmap.ic_navi_more
                },
                new int[]{
                        R.mipmap.ic_navi_home_selected,
                        R.mipmap.ic_navi_tools_selected,
                        R.mipmap.ic_navi_more_selected
                },
                new boolean[]{
                        false,
                        !appDatabase.isToolsTabVisited(),
                        false
                });

        // The bar itself is an OnPageChangeListener, so swipes move its selection; the
        // item-selected listener below covers the other direction.
        viewPager.addOnPageChangeListener(bottomNavigationBar);
        // Added only while the tab is unvisited, so later launches skip it; once added it stays
        // for this activity's lifetime and writes the flag on every selection of page 1.
        if (!appDatabase.isToolsTabVisited()) {
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (position == 1) {
                        new AppDatabase(HomeMainActivity.this).setToolsTabVisited(true);
                        bottomNavigationBar.setSelectedItem(position, false);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        bottomNavigationBar.setOnItemSelectedListener(new BottomNavigationBar.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Smooth-scrolls the pager; the page change then reaches the bar through its own
                // page-change listener.
                viewPager.setCurrentItem(position, true);
            }
        });

        // On recreation, restores the tab index saved under "selected_fragment_item", falling back
        // to 0 when the key is absent.
        if (savedInstanceState != null) {
            int selectedItem = savedInstanceState.getInt("selected_fragment_item", 0);
            bottomNavigationBar.setSelectedItem(selectedItem);
        }

        // Runs on every onCreate, so recreations such as rotation count as opens too.
        RateUsHelper.create(this).incrementAppOpenTimes();

        // Remote configuration can only force charge lock off; when it allows the feature, the
        // stored local choice stays untouched.
        if (!ConfContainerHolderSingleton.isChargeLockEnabled()){
            appDatabase.setChargeLockEnabled(false);
        }

        createShortcut();
        // Handles a cold start, not a recreation; onNewIntent handles launches into an existing
        // instance.
        if (savedInstanceState == null) {
            routeIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this launch instead of the one that first
        // created the activity.
        setIntent(intent);
        routeIntent(intent);
    }

    /**
     * Reuses the incoming intent with its extras and only retargets its class. Names match
     * case-insensitively. A missing, empty or unknown "intent_goto" starts nothing.
     */
    private void routeIntent(Intent intent) {
        String targetActivityName = null;

        // getStringExtra can still yield null, which the isEmpty check below treats like an empty
        // string.
        if (intent.hasExtra("intent_goto")) {
            targetActivityName = intent.getStringExtra("intent_goto");
            Logger.log("HomeMainActivity", "check go to:" + targetActivityName);
        }

        if (!TextUtils.isEmpty(targetActivityName)) {

            if (targetActivityName.equalsIgnoreCase("Boost")) {
                intent.setClass(this, DoBoostActivity.class);
            } else if (targetActivityName.equalsIgnoreCase("Clean")) {
                intent.setClass(this, CleanJunkActivity.class);
            } else if (targetActivityName.equalsIgnoreCase("Cooler")) {
                intent.setClass(this, CoolingActivity.class);
            } else if (targetActivityName.equalsIgnoreCase("PowerBoost")) {
                intent.setClass(this, PowerfulBoostActivity.class);
            } else if (targetActivityName.equalsIgnoreCase("BatterySaver")) {
                intent.setClass(this, BatteryMgrActivity.class);
            } else if (targetActivityName.equalsIgnoreCase("NotificationCleaner")) {
                // Goes straight to the list only when the feature is flagged enabled; otherwise to
                // the enable prompt, which sets that flag once listener access is granted.
                AppDatabase appDatabase = new AppDatabase(this);
                if (appDatabase.isNotificationCleanEnabled()) {
                    intent.setClass(this, NotificationCleanActivity.class);
                } else {
                    intent.setClass(this, NotificationCleanEnableActivity.class);
                }
            } else {
                // An unknown name would start this activity again with the same intent.
                return;
            }

            // The forwarded intent keeps all caller extras, including any "entry_point" that the
            // notification screens report as a statistic.
            startActivity(intent);
        }
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread regardless of which thread posted the memory
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MemoryInfoEvent memoryInfoEvent) {
        // Reduces the memory snapshot to a used percentage, from which HeaderColorManager picks
        // the header colors.
        int progress = MemoryUtils.getUsedPercent(memoryInfoEvent.memoryInfo);
        HeaderColorManager.getInstance().updateColors(progress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // Dismissing a still-showing dialog here keeps it from being left attached to the
        // destroyed window.
        AlertDialog shownDialog = RateUsHelper.create(this).getDialog();
        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate under the same key to reselect the tab.
        outState.putInt("selected_fragment_item", bottomNavigationBar.getSelectedItemIndex());
        super.onSaveInstanceState(outState);
    }

    /**
     * Every Event posted on the bus opens the app-lock flow; its content is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        Logger.log("HomeMainActivity", "EnterAppLock: enterAppLock" + event);
        StatisticManager.reportCreatePassword("click_app_lock");
        // KEY_IS_LOCK defaults to true when unset, so a missing value opens the lock screen; false
        // opens the password screen with the lock package name and this origin as extras.
        if (LockManager.getInstance().getBoolean(LockManager.KEY_IS_LOCK, true)) {
            openAppLock();
        } else {
            Intent intent = new Intent(this, LockDeleteSelfPasswordActivity.class);
            intent.putExtra(LockDeleteSelfPasswordActivity.EXTRA_PACKAGE_NAME, LockDeleteSelfPasswordActivity.LOCK_PACKAGE_NAME);
            intent.putExtra(LockDeleteSelfPasswordActivity.EXTRA_FROM, LockDeleteSelfPasswordActivity.FROM_LOCK_MAIN_ACTIVITY);
            startActivity(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntPair changeColor) {
        Logger.log("HomeMainActivity", "changeColor" + changeColor.first);
        // setStatusBarColor exists only from Lollipop (API 21), so older devices only log the
        // event; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for the color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(changeColor.first);
            }
        }

    }

    private void openAppLock() {
        Intent intent = new Intent(this, LockMasterActivity.class);
        startActivity(intent);
    }

    private void createShortcut() {
        AppDatabase appDatabase = new AppDatabase(this);
        // The created flag is set before the broadcast, so the shortcut is requested at most once
        // even if the launcher ignores it.
        if (appDatabase.isBoostChargeEnabled() && !appDatabase.isShortcutCreated()) {
            appDatabase.setShortcutCreated(true);

            Intent launcherIntent = new Intent(this, OneTapBoostActivity.class);
            // NEW_TASK is needed because the launcher starts this intent from outside the app's
            // task.
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            launcherIntent.setAction(Intent.ACTION_VIEW);

            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.shortcut_name));
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_shortcut));
            // Legacy launcher install broadcast; "duplicate" false asks the launcher not to add a
            // second icon of the same name.
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcutIntent.putExtra("duplicate", false);
            Logger.log("HomeMainActivity", "addShortcut");
            sendBroadcast(shortcutIntent);
        }

        // Reported on every call, whether or not a shortcut was requested.
        StatisticManager.reportCreateAppShortcut(this, "HomeMainActivity");
    }
}
