/*
 * Builds the advanced tools screen: a set of entries that each open a tool activity, "new" flags
 * that stay until an entry is first opened, and a game strip filled from the shared GameGuide
 * list. Several entries are shown or removed depending on the Android version, the local
 * AppDatabase and remote configuration. While its view exists the fragment is registered with
 * EventBus, so it can recolor its toolbar from IntPair events and fill the game icons once
 * GameGuide reports its games loaded.
 */
package com.teltator.cleaner.app.boost;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.awful.silence.R;
import com.bumptech.glide.Glide;
import com.teltator.cleaner.app.activities.AppsMgrActivity;
import com.teltator.cleaner.app.activities.BatteryMgrActivity;
import com.teltator.cleaner.app.activities.CoolingActivity;
import com.teltator.cleaner.app.activities.GameStoreActivity;
import com.teltator.cleaner.app.activities.NotificationCleanActivity;
import com.teltator.cleaner.app.activities.NotificationCleanEnableActivity;
import com.teltator.cleaner.app.activities.PowerfulBoostActivity;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.GameGuide;
import com.teltator.cleaner.values.Event;
import com.teltator.cleaner.values.IntPair;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdvancedFragment extends Fragment implements View.OnClickListener {
    private TextView batteryFlag;
    private TextView notificationFlag;
    private AppDatabase database;
    private Toolbar toolbar;
    private LinearLayout gameContainer;
    /**
     * Only the first two slots are assigned in onCreateView, and updateGameIcons reads only those
     * two.
     */
    private ImageView[] appIcons = new ImageView[5];
    /**
     * Local copy of the game list used for the icons; it is filled either from games already
     * loaded or from the load event.
     */
    private List<GameGuide.GameInfo> games = new ArrayList<>();

    public static AdvancedFragment newInstance() {
        return new AdvancedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advanced, container, false);
        appIcons[0] = rootView.findViewById(R.id.app_icon_2);
        appIcons[1] = rootView.findViewById(R.id.app_icon_1);
        gameContainer = rootView.findViewById(R.id.game_container);
        gameContainer.setOnClickListener(this);
        toolbar = rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The title is set only when the layout contains a toolbar.
            toolbar.setTitle(R.string.setting_cate_advanced);
        }
        View cpuCooler = rootView.findViewById(R.id.advanced_cpu_cooler);
        View powerBoost = rootView.findViewById(R.id.advanced_power_boost);
        View batterySaver = rootView.findViewById(R.id.advanced_battery_saver);
        View notificationCleaner = rootView.findViewById(R.id.advanced_notification_cleaner);
        View appManager = rootView.findViewById(R.id.advanced_app_manager);
        View appLock = rootView.findViewById(R.id.advanced_app_lock);

        batteryFlag = rootView.findViewById(R.id.advanced_battery_flag);
        notificationFlag = rootView.findViewById(R.id.advanced_notification_flag);
        database = new AppDatabase(getContext());

        // The battery saver entry is shown only up to Android 6.0 (API 23, M) and removed from the
        // layout on later versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            batterySaver.setVisibility(View.VISIBLE);
        } else {
            batterySaver.setVisibility(View.GONE);
        }

        // A flag stays visible until its entry has been opened once; INVISIBLE rather than GONE
        // keeps the row's layout unchanged.
        if (!database.isBatterySaverVisited()) {
            batteryFlag.setVisibility(View.VISIBLE);
        } else {
            batteryFlag.setVisibility(View.INVISIBLE);
        }

        if (!database.isNotificationCleanerVisited()) {
            notificationFlag.setVisibility(View.VISIBLE);
        } else {
            notificationFlag.setVisibility(View.INVISIBLE);
        }

        // Remote configuration decides whether the power boost entry appears at all.
        if (ConfContainerHolderSingleton.showPowerBoostOnScanning()) {
            powerBoost.setVisibility(View.VISIBLE);
        } else {
            powerBoost.setVisibility(View.GONE);
        }
        cpuCooler.setOnClickListener(this);
        powerBoost.setOnClickListener(this);
        batterySaver.setOnClickListener(this);

        if (!database.isNotificationCleanerAvailable()) {
            notificationCleaner.setVisibility(View.GONE);
        } else {
            notificationCleaner.setVisibility(View.VISIBLE);
        }
        notificationCleaner.setOnClickListener(this);
        appManager.setOnClickListener(this);
        appLock.setOnClickListener(this);

        // Registration comes before the request below, so a GamesLoadedEvent posted afterwards can
        // reach onEvent; onDestroyView pairs it with unregister.
        EventBus.getDefault().register(this);
        // With games already loaded the strip is shown at once; otherwise the strip is left as the
        // layout has it until onEvent receives the loaded games.
        if (GameGuide.getInstance().getGames().size() > 0) {
            games.addAll(GameGuide.getInstance().getGames());
            gameContainer.setVisibility(View.VISIBLE);
            updateGameIcons();
        } else {
            GameGuide.getInstance().requestGames(getContext());
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // With no context the fragment is detached and the getContext calls below would return
        // null, so the click is ignored.
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Each case that opens a screen passes "AdvancedFragment" as the entry_point extra.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.advanced_cpu_cooler:
                intent.setClass(getContext(), CoolingActivity.class);
                intent.putExtra("entry_point", "AdvancedFragment");
                // SINGLE_TOP reuses the cooling activity when it is already at the top of the task
                // instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getContext().startActivity(intent);
                break;
            case R.id.advanced_power_boost:
                intent.setClass(getContext(), PowerfulBoostActivity.class);
                intent.putExtra("entry_point", "AdvancedFragment");
                getContext().startActivity(intent);
                break;
            case R.id.advanced_battery_saver:
                // The first visit is saved to the database and the flag hidden right away, so it
                // also stays hidden when the view is rebuilt.
                if (database != null && !database.isBatterySaverVisited()) {
                    database.setBatterySaverVisited(true);
                    if (batteryFlag != null) {
                        batteryFlag.setVisibility(View.INVISIBLE);
                    }
                }
                intent.setClass(getContext(), BatteryMgrActivity.class);
                intent.putExtra("entry_point", "AdvancedFragment");
                getContext().startActivity(intent);
                break;
            case R.id.advanced_notification_cleaner:
                if (database != null && !database.isNotificationCleanerVisited()) {
                    database.setNotificationCleanerVisited(true);
                    if (notificationFlag != null) {
                        notificationFlag.setVisibility(View.INVISIBLE);
                    }
                }
                // This local instance shadows the field; it only reads whether notification
                // cleaning is enabled, which picks between the cleaner screen and its enable
                // screen.
                AppDatabase database = new AppDatabase(getContext());
                if (database.isNotificationCleanEnabled()) {
                    intent.setClass(getContext(), NotificationCleanActivity.class);
                    intent.putExtra("entry_point", "AdvancedFragment");
                    startActivity(intent);
                } else {
                    intent.setClass(getContext(), NotificationCleanEnableActivity.class);
                    intent.putExtra("entry_point", "AdvancedFragment");
                    startActivity(intent);
                }
                break;
            case R.id.advanced_app_manager:
                intent.setClass(getContext(), AppsMgrActivity.class);
                intent.putExtra("entry_point", "AdvancedFragment");
                getContext().startActivity(intent);
                break;
            // No activity starts here; the click is reported to statistics and a plain Event is
            // posted on the default bus.
            case R.id.advanced_app_lock:
                StatisticManager.reportCreatePassword("click_app_lock");
                EventBus.getDefault().post(new Event());
                break;

            case R.id.game_container:
                intent.setClass(getContext(), GameStoreActivity.class);
                intent.putExtra("entry_point", "AdvancedFragment");
                v.getContext().startActivity(intent);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntPair pair) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(pair.first);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }


    /**
     * Fills at most two icon slots in list order; a slot with no game is made INVISIBLE and is not
     * made visible again here.
     */
    void updateGameIcons() {
        for (int i = 0; i < 2; i++) {
            if (i < games.size()) {
                Glide.with(getContext())
                        .load(Uri.parse(games.get(i).getIconUrl()))
                        .crossFade()
                        .into(appIcons[i]);
            } else {
                appIcons[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GameGuide.GamesLoadedEvent event) {
        Logger.log("AdvancedFragment", "onEvent gameLoaded");
        games.addAll(GameGuide.getInstance().getGames());
        gameContainer.setVisibility(View.VISIBLE);
        updateGameIcons();
    }
}
