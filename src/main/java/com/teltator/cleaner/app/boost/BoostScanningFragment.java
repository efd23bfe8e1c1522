/*
 * Shows the running apps found by a memory scan and lets the user start either a normal boost or a
 * power boost. MemoryScanner reports progress through ScanHandler messages: each found app is
 * added to the adapter, and when the scan finishes the app list is passed to
 * RunningServicesScanner together with the main-thread handler field. The boost button goes
 * straight to finishBoost. The power boost button first needs accessibility to be enabled; if it
 * is off, a reminder dialog opens and the boost waits for a Flag event from EventBus. That event
 * schedules finishBoost 500 ms later. The EventBus registration is tied to the view's lifetime.
 */
package com.teltator.cleaner.app.boost;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.activities.DoBoostActivity;
import com.teltator.cleaner.app.adapters.RunningAppListAdapter;
import com.teltator.cleaner.app.dialogs.AccessibilityReminderDialog;
import com.teltator.cleaner.app.dialogs.RateUsHelper;
import com.teltator.cleaner.utils.AccessibilityChecker;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.BoostHistory;
import com.teltator.cleaner.models.HeaderColorManager;
import com.teltator.cleaner.models.RunningServicesScanner;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.cleaner.values.Flag;
import com.teltator.cleaner.values.Item;
import com.teltator.cleaner.values.Session;
import com.teltator.utils.AdUtils;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BoostScanningFragment extends Fragment
        implements View.OnClickListener, RunningAppListAdapter.AppAdapterListener {

    private static final String TAG = "BoostScanningFragment";
    /**
     * Message codes for the main-thread handler field only; ScanHandler uses its own codes 0, 1
     * and 2 on a separate handler, so the values do not clash.
     */
    private static final int MSG_ACCESSIBILITY_CHANGED = 1;
    private static final int MSG_UPDATE_AUTO_START_NOTE = 102;

    private AppCompatTextView boostButton;
    private TextView powerBoostButton;
    private RelativeLayout scanningInfoContainer;
    private RelativeLayout powerBoostLayout;
    private TextView appsCountView;
    private TextView memoryScanningView;
    private TextView autoStartAppsView;
    private RunningAppListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Pixel size read once in onCreateView; the item decoration uses it as the base unit for every
     * margin.
     */
    private int itemSpace;

    public static BoostScanningFragment newInstance() {
        return new BoostScanningFragment();
    }

    /**
     * The adapter is created lazily by addRunningApp, so it may still be null here; once it
     * exists, its listener is attached only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.setListener(this);
        }
    }

    /**
     * Detaching stops the adapter from calling updateMemoryInfo on a paused fragment.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.setListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so Flag events are delivered only while the
        // view exists.
        EventBus.getDefault().register(this);
        View view = inflater.inflate(R.layout.fragment_boost_scanning, container, false);

        boostButton = (AppCompatTextView) view.findViewById(R.id.btn_boost);
        boostButton.setOnClickListener(this);

        itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Doubles the space at both ends of the list. With itemSpace = 8 px and three items, item
        // 0 gets top 16 and bottom 8, item 1 gets 8 and 8, and item 2 gets top 8 and bottom 16
        // plus 60 dp. Left and right are always 16.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                final int childAdapterPosition = parent.getChildAdapterPosition(view);
                final int itemCount = parent.getAdapter().getItemCount();
                outRect.top = childAdapterPosition == 0 ? itemSpace * 2 : itemSpace;
                outRect.bottom = childAdapterPosition == itemCount - 1 ?
                        itemSpace * 2 + AdUtils.dpToPx(getContext(), 60.0F) : itemSpace;
                outRect.left = outRect.right = itemSpace * 2;
            }
        });

        appsCountView = (TextView) view.findViewById(R.id.apps_count);
        memoryScanningView = (TextView) view.findViewById(R.id.memory_scanning);
        powerBoostLayout = (RelativeLayout) view.findViewById(R.id.power_boost_layout);
        // Stays hidden until updateAutoStartNote decides that a power boost should be offered.
        powerBoostLayout.setVisibility(View.GONE);
        autoStartAppsView = (TextView) view.findViewById(R.id.auto_start_apps);
        powerBoostButton = (TextView) view.findViewById(R.id.power_boost_btn);

        powerBoostButton.setOnClickListener(this);
        scanningInfoContainer = (RelativeLayout) view.findViewById(R.id.scanning_info_container);

        // The scan reports back through ScanHandler, which keeps only a weak reference, so pending
        // messages do not hold the fragment alive.
        MemoryScanner.INSTANCE.scan(new ScanHandler(this));

        appsCountView.setText(String.valueOf(0));
        // Sets the initial zero state; passing enabled = 0 also disables the boost button until
        // the adapter reports selected apps.
        updateMemoryInfo(0, 0, 0L);

        return view;
    }

    /**
     * Called once with zeros from onCreateView and afterwards through the adapter listener. Index
     * 0 of the formatted size is the number and index 1 the unit. Each part gets its own text
     * appearance span, followed by a newline and the freeable label. Nothing is updated while the
     * fragment is detached.
     */
    @Override
    public void updateMemoryInfo(int count, int enabled, long size) {
        String[] memoryInfo = SizeFormatter.formatSize(size);
        if (getContext() != null) {
            TextAppearanceSpan memorySizeNumberSpan = new TextAppearanceSpan(getContext(), R.style.MemSizeNumStyle);
            TextAppearanceSpan memorySizeUnitSpan = new TextAppearanceSpan(getContext(), R.style.MemSizeUnitStyle);
            TextAppearanceSpan memorySizePostfixSpan = new TextAppearanceSpan(getContext(), R.style.MemSizePostFixStyle);

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            int start = ssb.length();
            ssb.append(memoryInfo[0]);
            ssb.setSpan(memorySizeNumberSpan, start, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            start = ssb.length();
            ssb.append(memoryInfo[1] + "\n");
            ssb.setSpan(memorySizeUnitSpan, start, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            start = ssb.length();
            ssb.append(getContext().getString(R.string.label_freeable));
            ssb.setSpan(memorySizePostfixSpan, start, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            memoryScanningView.setText(ssb);
            if(boostButton != null) {
                // The boost button is enabled only when at least one app is counted as enabled.
                boostButton.setEnabled(enabled != 0);
                boostButton.setText(getString(R.string.common_btn_text, getString(R.string.card_action_mem), memoryInfo[0], memoryInfo[1]));
            }
        }
    }

    /**
     * Runs when ScanHandler receives code 2. The second scan is started with the application
     * context and only when at least one app was found.
     */
    private void onScanFinished() {
        if (getContext() != null && boostButton != null) {
            boostButton.setVisibility(View.VISIBLE);
        }
        if (getContext() != null && adapter != null) {
            List<RunningAppInfo> appList = adapter.getApps();
            if (appList != null && !appList.isEmpty()) {
                RunningServicesScanner.startScan(getContext().getApplicationContext(), appList, handler);
            }
        }
    }

    /**
     * A power boost returns early when accessibility is off; in that case finishBoost is reached
     * later through onEvent and the delayed handler message instead.
     */
    @Override
    public void onClick(View view) {
        boolean isAutoStartBoost = false;
        if (view == powerBoostButton) {
            StatisticManager.reportClickPowerBoostButton(getActivity());
            isAutoStartBoost = true;

            if (!AccessibilityChecker.isEnabled(getContext().getApplicationContext())) {
                StatisticManager.reportOpenAccess(getActivity(), "Scanning");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    FragmentManager fm = getChildFragmentManager();
                    DialogFragment dialogFragment =
                            AccessibilityReminderDialog.newInstance(2);
                    dialogFragment.show(fm, "accessibility_dialog");
                }

                return;
            }
        } else if (view == boostButton) {
            StatisticManager.reportClickBoostButton(getActivity());
        }

        finishBoost(isAutoStartBoost);
    }

    /**
     * Always animates the header, stores the last boost time and increments the rate counter.
     * Events are posted only if the adapter exists, meaning at least one app was found. A power
     * boost posts an Item, while a normal boost saves the app list to BoostHistory and posts a
     * Session.
     */
    private void finishBoost(boolean isPowerBoost) {
        if (getContext() != null) {
            HeaderColorManager.getInstance().animateToState();
            AppDatabase db = new AppDatabase(getContext());
            db.updateLastBoostTime();

            RateUsHelper.create(getContext()).incrementBoostOrCleanTimes();

            if (adapter != null) {
                ArrayList<RunningAppInfo> clickedApps = adapter.getApps();
                if (isPowerBoost) {
                    EventBus.getDefault().post(new Item());
                } else {
                    BoostHistory.getInstance().saveApps(clickedApps);
                    EventBus.getDefault().post(new Session());
                }
            }
        }
    }

    /**
     * The first app creates the adapter with this fragment as listener and attaches it to the
     * list. Later apps are added to the existing adapter, and the list scrolls back to the top.
     * The count text always mirrors the adapter's item count.
     */
    protected void addRunningApp(RunningAppInfo runApp) {
        if (adapter == null) {
            ArrayList<RunningAppInfo> recordingApps = new ArrayList<>();
            recordingApps.add(runApp);
            adapter = new RunningAppListAdapter(recordingApps, this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.addApp(runApp);
            recyclerView.scrollToPosition(0);
        }

        appsCountView.setText(String.valueOf(adapter.getItemCount()));
    }

    /**
     * Does nothing unless remote config allows the power boost on this screen. A stored time of 0
     * counts as never boosted.
     */
    private void updateAutoStartNote() {
        if (getContext() != null) {
            if (powerBoostLayout != null && ConfContainerHolderSingleton.showPowerBoostOnScanning()) {
                List<RunningAppInfo> apps = RunningServicesScanner.getScannedApps();
                int count = 0;
                AppDatabase database = new AppDatabase(getContext());
                long time = database.getLastPowerBoostTime();
                // Offer the power boost only if none was done in the last 15 minutes
                if (apps != null && !apps.isEmpty() && (time == 0 || System.currentTimeMillis() - time > 0.25 * 3600 * 1000)) {
                    powerBoostLayout.setVisibility(View.VISIBLE);
                    count = apps.size();
                } else {
                    RunningServicesScanner.clearScannedApps();
                }

                // The singular string is used for 0 or 1 app and the plural for anything more.
                if (count <= 1) {
                    autoStartAppsView.setText(Html.fromHtml(getString(R.string.autostart_note, count, getString(R.string.power_boost_app))));
                } else {
                    autoStartAppsView.setText(Html.fromHtml(getString(R.string.autostart_note, count, getString(R.string.power_boost_apps))));
                }
            }
        }
    }

    /**
     * An enabled event also opens DoBoostActivity with CLEAR_TOP. In both cases a delayed message
     * is queued: arg1 is 0 when accessibility is enabled, which leads to a power boost, and 1
     * otherwise, which leads to a normal boost.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Flag event) {
        Logger.log(TAG, "onEvent ----ChangeAssisbility----" + event.enabled);
        if (event.enabled) {
            StatisticManager.reportAccessGranted(getActivity(), "Scanning");
            Intent intent = new Intent(getContext(), DoBoostActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        if (handler != null) {
            // Dropping any pending message means that events arriving within 500 ms of each other
            // result in only one finishBoost, the one for the latest state.
            if (handler.hasMessages(MSG_ACCESSIBILITY_CHANGED)) {
                handler.removeMessages(MSG_ACCESSIBILITY_CHANGED);
            }
            Message msg = new Message();
            msg.what = MSG_ACCESSIBILITY_CHANGED;
            msg.arg1 = event.enabled ? 0 : 1;
            handler.sendMessageDelayed(msg, 500);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Built without an explicit Looper, so it uses the looper of the constructing thread, which is
     * the main thread in onCreateView. Messages arriving after the fragment has been collected are
     * ignored.
     */
    private static final class ScanHandler extends Handler {
        private WeakReference<BoostScanningFragment>
                ownerRef;

        public ScanHandler(BoostScanningFragment owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            BoostScanningFragment owner = ownerRef.get();
            if (owner != null) {
                switch (msg.what) {
                    case 0:
                        Logger.log(TAG, "MSG_ON_GET_STARTED");
                        break;
                    case 1:
                        Logger.log(TAG, "MSG_ON_GET_APP");
                        // For code 1, obj carries the RunningAppInfo that was found.
                        RunningAppInfo runApp = (RunningAppInfo) msg.obj;
                        owner.addRunningApp(runApp);
                        break;
                    case 2:
                        owner.onScanFinished();
                        Logger.log(TAG, "MSG_ON_GET_FINISHED");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Bound to the main looper and created with the fragment, so it is never null in practice. It
     * is also handed to RunningServicesScanner in onScanFinished.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ACCESSIBILITY_CHANGED:
                        // arg1 == 0 is set by onEvent when accessibility became enabled.
                        boolean isPowerBoost = msg.arg1 == 0;
                        finishBoost(isPowerBoost);
                    break;
                case MSG_UPDATE_AUTO_START_NOTE:
                    updateAutoStartNote();
                    break;

            }
        }
    };
}
