/*
 * Lists apps that are both running and drawing battery power, and lets the user pick which to hand
 * to BatteryOptimizer. When needOptimize is true, MemoryScanner reports running apps through
 * AnalyzeHandler messages and, once the scan finishes, a battery stats refresh is requested; the
 * stats arrive as a Token event and are filtered against those running apps. The list appears only
 * once both the stats are ready and a 6-second delay has passed, whichever comes later. When
 * needOptimize is false or no app qualifies, a Config event is posted with zero saved time and no
 * target apps; the saver button posts Config with the selected apps instead.
 */
package com.teltator.cleaner.app.boost;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.DrainageAppAdapter;
import com.teltator.cleaner.app.views.widgets.ScanningAnimatorView;
import com.teltator.cleaner.utils.AccessibilityChecker;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.BatteryOptimizer;
import com.teltator.cleaner.models.BatteryStatusMonitor;
import com.teltator.cleaner.models.BatteryUsageEntry;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.cleaner.services.ForceBoostService;
import com.teltator.cleaner.values.Config;
import com.teltator.cleaner.values.Flag;
import com.teltator.cleaner.values.Token;
import com.teltator.utils.AdUtils;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BatteryAnalyzeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "BatteryAnalyzeFragment";
    /**
     * Keyed by package name; filled by handler messages during the scan, then used both to filter
     * battery entries and to map selected entries back to RunningAppInfo.
     */
    private HashMap<String, RunningAppInfo> runningApps = new HashMap<>();
    private List<BatteryUsageEntry> batteryUsageList = new ArrayList<>();
    private AppCompatTextView saverButton;
    private View animLayer;

    private View permissionHint;
    private View enableButton;

    private RecyclerView recyclerView;

    private TextView runningAppLabel;
    private TextView saverMessageView;
    private ScanningAnimatorView scanningView;
    private AnalyzeHandler handler;
    private boolean needOptimize;

    private DrainageAppAdapter appAdapter;

    /**
     * Both flags must be true before maybeShowResults shows anything; they are reset in
     * onCreateView so a recreated view waits again.
     */
    private boolean statsReady = false;
    private boolean optimizeRequested = false;

    /**
     * The flag goes into the arguments Bundle so it is still available when the fragment is
     * recreated; onCreateView reads it back.
     */
    public static BatteryAnalyzeFragment newInstance(boolean needDoOptimize) {
        BatteryAnalyzeFragment fragment = new BatteryAnalyzeFragment();
        Bundle args = new Bundle();
        args.putBoolean("need_do_optimize", needDoOptimize);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Selected entries are turned back into RunningAppInfo through runningApps, and the
        // adapter's getSweepAngle value becomes the saved time. The Config event is the same one
        // the no-result paths post, here carrying the selected targets.
        if (v == saverButton) {
            List<BatteryUsageEntry> selectedBatteryUsageList = appAdapter.getSelectedApps();
            List<RunningAppInfo> list = new ArrayList<>();

            for (BatteryUsageEntry batteryUsage : selectedBatteryUsageList) {
                list.add(runningApps.get(batteryUsage.getPackageName()));
            }
            BatteryOptimizer.setTargetApps(list);
            BatteryOptimizer.setSavedTime(appAdapter.getSweepAngle());
            EventBus.getDefault().post(new Config());

            // Without a context only the report and the database mark are skipped; the optimizer
            // state and the Config event above are already set.
            if (getContext() != null) {
                StatisticManager.reportClickSaverButton(getActivity(), AccessibilityChecker.isEnabled(getContext()));
                new AppDatabase(getContext()).markBatterySaved();
            }
        } else if (v == enableButton) {
            // The service flag is set before leaving for settings; NO_HISTORY keeps the settings
            // screen off the back stack once the user leaves it.
            ForceBoostService.setWaitingForAccessibility(true);
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            startActivityForResult(intent, 2);
            AccessibilityChecker.showTip(v.getContext().getApplicationContext(), getString(R.string.accessibility_note, getString(R.string.app_name)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only rechecks while the hint is showing; once hidden it comes back only through a Flag
        // event or showAppList.
        if (permissionHint.getVisibility() == View.VISIBLE) {
            boolean enabled = AccessibilityChecker.isEnabled(getContext());
            permissionHint.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with unregister in onDestroyView, so events are received only while a view
        // exists.
        EventBus.getDefault().register(this);
        needOptimize = getArguments().getBoolean("need_do_optimize");
        final View rootView = inflater.inflate(R.layout.fragment_battery_analyze, container, false);
        animLayer = rootView.findViewById(R.id.anim_layer);

        saverButton = (AppCompatTextView) rootView.findViewById(R.id.btn_saver);
        saverButton.setOnClickListener(this);

        permissionHint = rootView.findViewById(R.id.enable_permission_hint);

        enableButton = rootView.findViewById(R.id.btn_enable);
        enableButton.setOnClickListener(this);

        runningAppLabel = (TextView) rootView.findViewById(R.id.running_app_label);
        saverMessageView = (TextView) rootView.findViewById(R.id.battery_saver_message);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Four columns; the item decoration below assumes the same 4 when working out rows.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // The first item gets double top spacing, and the last row gets extra bottom space
                // plus 60dp.
                int offset = getResources().getDimensionPixelSize(R.dimen.item_space);
                int position = parent.getChildAdapterPosition(view);
                int itemCount = parent.getAdapter().getItemCount();
                if (position == 0) {
                    outRect.top = offset * 2;
                } else {
                    outRect.top = offset;
                }

                // Example: 10 items give ceil(2.5) - 1 = 2 as the last row index; position 9 gives
                // 9 / 4 = 2 in integer division, so it is treated as the last row, as are 8 and
                // 10.
                int maxRow = (int) Math.ceil(itemCount / 4.0) - 1;

                if (Math.ceil(position / 4) == maxRow) {
                    // 最后一行
                    outRect.bottom = 2 * offset + AdUtils.dpToPx(getContext(), 60.0F);
                } else {
                    outRect.bottom = offset;
                }
                outRect.left = outRect.right = 2 * offset;
            }
        });

        scanningView = (ScanningAnimatorView) rootView.findViewById(R.id.scanningView);

        // The handler holds the fragment only weakly, so the pending 6-second message does not
        // keep a dead fragment alive.
        handler = new AnalyzeHandler(this);

        // The scanner is given this handler; the started, app and finished message codes it
        // handles clear, fill and then close out runningApps.
        if (needOptimize) {
            MemoryScanner.INSTANCE.scan(handler);
        }

        // the analysis result is shown no earlier than this delay
        handler.sendMessageDelayed(handler.obtainMessage(AnalyzeHandler.MSG_ANALYZE_DELAY_REACHED), 6000);

        // Scanning starts after the first layout pass, once the view has a size; the listener
        // removes itself so it runs only once. removeOnGlobalLayoutListener exists only from API
        // 16, hence the branch.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // BatteryMgrActivity passes this flag as "animate": no animation within 15 minutes of the last analysis
                if (needOptimize) {
                    scanningView.startScanning();
                }
            }
        });


        // Fields outlive the view, so both gates are reset here for the new view.
        optimizeRequested = false;
        statsReady = false;

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Flag event) {
        Logger.log(TAG, "onEvent ----ChangeAccessibility----" + event.enabled);
        // An enabled accessibility service hides the hint; a disabled one shows it again.
        permissionHint.setVisibility(event.enabled ? View.GONE : View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Token event) {
        Logger.log(TAG, "OnBatteryStatsUpdate ....");
        // Entries marked ignored and packages not seen in the scan are dropped, so if runningApps
        // is empty every entry is filtered out. Sorting uses BatteryUsageEntry's own ordering.
        List<BatteryUsageEntry> sippers = BatteryStatusMonitor.getInstance().getPowerConsumers();
        // keep only running apps that are not ignored
        batteryUsageList.clear();
        for (BatteryUsageEntry item : sippers) {
            if (!item.ignored && runningApps.containsKey(item.getPackageName())) {
                batteryUsageList.add(item);
            }
        }
        Collections.sort(batteryUsageList);
        for (BatteryUsageEntry item : batteryUsageList) {
            Logger.log(TAG, "sipper: " + item.getName() + ", pkg:" + item.getPackageName() + ", percent:" + item.getPercent());
        }
        // If the delay has not yet passed, maybeShowResults returns early and the delay message
        // triggers it later.
        statsReady = true;
        maybeShowResults();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        scanningView.stopScanning();
        // Pending delay and scan messages belong to this view; a new view sends its own.
        handler.removeCallbacksAndMessages(null);
    }

    private void clearRunningApps() {
        runningApps.clear();
    }

    private void refreshBatteryStats() {
        BatteryStatusMonitor.getInstance().requestMonitor();
    }

    private void addRunningApp(RunningAppInfo appInfo) {
        runningApps.put(appInfo.packageName, appInfo);
    }

    /**
     * Without optimization the result is posted as soon as the delay passes, without waiting for
     * battery stats.
     */
    private void handleAnalyzeDelay() {
        if (!needOptimize) {
            BatteryOptimizer.setSavedTime(0);
            BatteryOptimizer.clearTargetApps();
            EventBus.getDefault().post(new Config());
            return;
        }

        optimizeRequested = true;
        maybeShowResults();
    }

    /**
     * Example: stats at 2s and delay at 6s show the list at 6s; stats arriving at 8s show it at
     * 8s. An empty filtered list posts the same empty Config as handleAnalyzeDelay.
     */
    private void maybeShowResults() {
        if (getActivity() == null || !optimizeRequested || !statsReady) {
            return;
        }

        if (batteryUsageList.size() > 0) {
            showAppList(batteryUsageList);
        } else {
            BatteryOptimizer.setSavedTime(0);
            BatteryOptimizer.clearTargetApps();
            EventBus.getDefault().post(new Config());
        }
    }

    /**
     * A new adapter replaces any earlier one; its selection listener keeps the button and the
     * saver message in step with the selection.
     */
    private void showAppList(List<BatteryUsageEntry> sippers) {
        if (getActivity() == null) {
            return;
        }
        scanningView.stopScanning();
        animLayer.setVisibility(View.INVISIBLE);
        appAdapter = new DrainageAppAdapter(sippers);
        appAdapter.setSelectionListener(new DrainageAppAdapter.OnSelectionChangedListener() {
            @Override
            public void onSelectionCountChanged(int selectedCount) {
                Logger.log(TAG, "onSelectionChanged:" + selectedCount);

                if (saverButton != null) {
                    // Disabled when nothing is selected; the text passes the label, the count and
                    // an empty third argument to common_btn_text.
                    saverButton.setEnabled(selectedCount > 0);

                    saverButton.setText(
                            getString(R.string.common_btn_text,
                                    getString(R.string.battery_btn_text),
                                    String.valueOf(selectedCount),
                                    ""));
                }
                updateSaverMessage(selectedCount);
            }
        });
        recyclerView.setAdapter(appAdapter);

        int appCount = 0;
        if (sippers != null && !sippers.isEmpty()) {
            appCount = sippers.size();
        }
        // Label and button start with the total app count; the button text only follows the
        // selection after the first selection change.
        runningAppLabel.setText(getString(R.string.hibernate_apps_label, appCount));

        if (saverButton != null) {
            saverButton.setVisibility(View.VISIBLE);
            saverButton.setText(
                    getString(R.string.common_btn_text,
                            getString(R.string.battery_btn_text),
                            String.valueOf(appCount),
                            ""));
        }

        boolean enabled = AccessibilityChecker.isEnabled(getContext());
        permissionHint.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private void updateSaverMessage(int selectedCount) {
        if (getActivity() == null || appAdapter == null) {
            return;
        }
        // normalFont and timeUnitFont share a style but must be separate objects, because setting
        // an already attached span on a Spannable moves it rather than adding a second range.
        TextAppearanceSpan normalFont = new TextAppearanceSpan(getContext(), R.style.SaverMessageNormalStyle);
        TextAppearanceSpan numFont = new TextAppearanceSpan(getContext(), R.style.SaverMessageNumStyle);
        TextAppearanceSpan timeUnitFont = new TextAppearanceSpan(getContext(), R.style.SaverMessageNormalStyle);

        final SpannableStringBuilder message = new SpannableStringBuilder();
        if (selectedCount > 0) {
            int start = message.length();
            message.append(getString(R.string.battery_save_message_prefix));
            message.setSpan(normalFont, start, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            start = message.length();
            // Shows the same getSweepAngle value that the saver button passes to BatteryOptimizer
            // as saved time.
            message.append(String.valueOf(appAdapter.getSweepAngle()));
            message.setSpan(numFont, start, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            start = message.length();
            message.append(getString(R.string.battery_save_message_time_unit));
            message.setSpan(timeUnitFont, start, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            int start = message.length();
            message.append(getString(R.string.battery_save_message));
            message.setSpan(normalFont, start, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        saverMessageView.setText(message);
    }

    /**
     * MSG_ANALYZE_DELAY_REACHED is 1000, apart from the scan codes 0–2, so the delay message
     * cannot be taken for a scan message.
     */
    private static final class AnalyzeHandler extends Handler {
        private static final int MSG_ON_GET_STARTED = 0;
        private static final int MSG_ON_GET_APP = 1;
        private static final int MSG_ON_GET_FINISHED = 2;
        private static final int MSG_ANALYZE_DELAY_REACHED = 1000;
        private WeakReference<BatteryAnalyzeFragment> ownerRef;


        public AnalyzeHandler(BatteryAnalyzeFragment owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been garbage collected, the message is dropped.
            BatteryAnalyzeFragment owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            switch (msg.what) {
                case MSG_ON_GET_STARTED:
                    Logger.log(TAG, "MSG_ON_GET_STARTED");
                    owner.clearRunningApps();
                    break;
                case MSG_ON_GET_APP:
                    Logger.log(TAG, "MSG_ON_GET_APP");
                    // MSG_ON_GET_APP messages carry the RunningAppInfo in obj.
                    RunningAppInfo appInfo = (RunningAppInfo) msg.obj;
                    owner.addRunningApp(appInfo);
                    break;
                case MSG_ON_GET_FINISHED:
                    Logger.log(TAG, "MSG_ON_GET_FINISHED");
                    owner.refreshBatteryStats();
                    break;
                case MSG_ANALYZE_DELAY_REACHED:
                    Logger.log(TAG, "MSG_ANALYZE_DELAY_REACHED");
                    owner.handleAnalyzeDelay();
                    break;
                default:
                    break;
            }
        }
    }
}
