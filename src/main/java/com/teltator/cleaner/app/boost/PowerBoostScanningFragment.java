/*
 * Shows running apps in a four-column grid while a scanning animation plays, then lets the user
 * start a boost. The "type_from" argument picks the data path. Type 0 reuses results already held
 * by RunningServicesScanner and fills the grid at once. Type 1 clears them and, if the last power
 * boost is over 15 minutes old, runs MemoryScanner through ScanHandler, which gathers apps into
 * pendingApps and, when scanning finishes, passes them with the main-thread handler to
 * RunningServicesScanner.startScan. The main handler adds grid items, shows the boost button or
 * finishes, and finishBoost ends each path by posting a Stats event.
 */
package com.teltator.cleaner.app.boost;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.utils.AccessibilityChecker;
import com.teltator.cleaner.app.adapters.RunningAppAdapter;
import com.teltator.cleaner.app.dialogs.AccessibilityReminderDialog;
import com.teltator.cleaner.app.dialogs.RateUsHelper;
import com.teltator.cleaner.app.views.widgets.ScanningAnimatorView;
import com.teltator.cleaner.app.views.widgets.SpringInterpolator;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.RunningServicesScanner;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.cleaner.values.Flag;
import com.teltator.cleaner.values.Stats;
import com.teltator.utils.AdUtils;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acting as the adapter's SelectionListener lets selection changes in the grid reach
 * updateSelection, but only between onResume and onPause.
 */
public class PowerBoostScanningFragment extends Fragment implements View.OnClickListener, RunningAppAdapter.SelectionListener {

    private RecyclerView recyclerView;
    private TextView autoStartAppsView;
    private TextView selectedSizeView;
    private View boostButton;
    private View scanningContainer;
    private ScanningAnimatorView scanningView;

    private RunningAppAdapter adapter;
    /**
     * Pixel size of R.dimen.item_space, read in onCreateView before the item decoration first uses
     * it.
     */
    private int itemSpace;

    /**
     * Apps reported by ScanHandler, waiting to be handed to RunningServicesScanner; stays null
     * until the first app arrives and is never emptied afterwards.
     */
    private List<RunningAppInfo> pendingApps;

    /**
     * Bound to the main looper, so its work touches views on the UI thread; a message that arrives
     * once the fragment is no longer added is dropped, which makes the 3-second delayed messages
     * harmless after the fragment leaves. Codes 1 and 2 both lead to finishBoost.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            if (!isAdded()) {
                return;
            }
            super.handleMessage(message);
            switch (message.what) {
                case 102: {
                    showAppItem((RunningAppInfo) message.obj);
                    break;
                }
                case 1:
                case 2: {
                    finishBoost();
                    break;
                }
                case 103: {
                    showResultView();
                    break;
                }
            }
        }
    };

    /**
     * Reads the scanner's shared app list again, not the adapter. With apps present it stops the
     * scanning animation, hides its container and pops the boost button in; with none it schedules
     * a finish 3 seconds later.
     */
    private void showResultView() {
        if (getContext() != null) {
            List<RunningAppInfo> scannedApps = RunningServicesScanner.getScannedApps();
            if (scannedApps != null && !scannedApps.isEmpty()) {
                if (scanningView != null) {
                    if (scanningView.isActivated()) {
                        scanningView.stopScanning();
                    }
                    scanningView.clearAnimation();
                }
                if (scanningContainer != null) {
                    scanningContainer.setVisibility(View.GONE);
                }
                if (boostButton != null) {
                    boostButton.setVisibility(View.VISIBLE);
                    // Scales the button from 0 to 1 over 400 ms with a spring interpolator, so it
                    // grows in from nothing.
                    ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // The animation can keep running after the fragment detaches or its
                            // views are dropped, so each frame checks first.
                            if (getContext() == null || boostButton == null) {
                                return;
                            }
                            float fraction = (float) animation.getAnimatedValue();
                            boostButton.setScaleX(fraction);
                            boostButton.setScaleY(fraction);
                        }
                    });
                    anim.setInterpolator(new SpringInterpolator(0.2d, 12.0d));
                    anim.setDuration(400);
                    anim.start();
                }
            } else {
                handler.sendEmptyMessageDelayed(2, 3000);
            }
        }
    }

    /**
     * onCreateView handles only 0 and 1 for this value; any other value just inflates the layout
     * and starts the animation.
     */
    public static PowerBoostScanningFragment newInstance(int type) {
        PowerBoostScanningFragment fragment = new PowerBoostScanningFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type_from", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.setSelectionListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.setSelectionListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration here is paired with unregistering in onDestroyView.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_powerful_boost_scanning, container, false);
        itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The four columns here must match the division by 4 in the bottom-offset rule below.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                int itemCount = parent.getAdapter().getItemCount();

                // Only the first cell, not the whole first row, gets double top space.
                outRect.top = position == 0 ? 2 * itemSpace : itemSpace;
                // Both divisions are integer divisions, so Math.ceil changes nothing and this
                // compares row indexes of a 4-column grid. For example, with 6 items, positions 4
                // and 5 are in row 1, which equals (6 - 1) / 4 = 1, so those cells get
                // 2 * itemSpace plus 60dp of bottom space.
                outRect.bottom = Math.ceil(position / 4) == (int) Math.ceil((itemCount - 1) / 4) ? 2 * itemSpace + AdUtils.dpToPx(getContext(), 60.0F) : itemSpace;

                outRect.left = outRect.right = itemSpace * 2;
            }
        });

        selectedSizeView = (TextView) view.findViewById(R.id.selected_size);
        boostButton = view.findViewById(R.id.btn_powerboost);
        boostButton.setOnClickListener(this);
        autoStartAppsView = (TextView) view.findViewById(R.id.auto_start_apps);
        scanningContainer = view.findViewById(R.id.scanning_container);
        scanningView = (ScanningAnimatorView) view.findViewById(R.id.scanning_view);

        // Waits for the first layout so the scanning view has its size before animating; the
        // listener removes itself at once so scanning starts only once, using
        // removeOnGlobalLayoutListener where the platform has it (Jelly Bean and later) and the
        // older name otherwise.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                if (scanningView != null) {
                    scanningView.startScanning();
                }
            }
        });

        // getArguments() must be set, as newInstance does; without it this call throws.
        int type = getArguments().getInt("type_from");
        if (type == 0) {
            StatisticManager.reportEnterPowerBoostScanResult(getActivity(), "boost");
            // Every scanned app goes into the grid, but only those already marked selected count
            // toward the selected total, which enables the boost button only when it is non-zero.
            List<RunningAppInfo> scanned = RunningServicesScanner.getScannedApps();
            List<RunningAppInfo> selectedApps = new ArrayList<RunningAppInfo>();
            if (scanned != null && !scanned.isEmpty()) {
                for (RunningAppInfo info : scanned) {
                    if (info.selected) {
                        selectedApps.add(info);
                    }
                    showAppItem(info);
                }
            }
            if (scanned != null && !scanned.isEmpty()) {
                updateSelection(scanned.size(), selectedApps.size());
                handler.sendEmptyMessageDelayed(103, 3000);
            } else {
                updateSelection(0, 0);
                handler.sendEmptyMessageDelayed(2, 3000);
            }
        } else if (type == 1) {
            StatisticManager.reportEnterPowerBoostScanResult(getActivity(), "power_boost");
            // Earlier results are cleared so the new scan starts empty. The cooldown is 15 * 60 *
            // 1000 = 900000 ms; for example, a boost 10 minutes ago skips the scan, shows zero
            // apps and finishes after 3 seconds, while a stored time of 0 counts as due.
            RunningServicesScanner.clearScannedApps();
            AppDatabase db = new AppDatabase(getContext());
            long lastBoostTime = db.getLastPowerBoostTime();
            if (lastBoostTime == 0 || System.currentTimeMillis() - lastBoostTime > 15 * 60 * 1000) {//15min Boost
                MemoryScanner.INSTANCE.scan(new ScanHandler(this));
                updateSelection(0, 0);
            } else {
                updateSelection(0, 0);
                handler.sendEmptyMessageDelayed(2, 3000);
            }
        }
        return view;
    }

    @Override
    public void updateSelection(int appCount, int selectedCount) {
        if (boostButton != null) {
            boostButton.setEnabled(selectedCount != 0);
        }

        if (getContext() == null) {
            return;
        }

        if (appCount >= 0 && autoStartAppsView != null) {
            if (appCount <= 1) {
                autoStartAppsView.setText(Html.fromHtml(getString(R.string.autostart_note, appCount, getString(R.string.power_boost_app))));
            } else {
                autoStartAppsView.setText(Html.fromHtml(getString(R.string.autostart_note, appCount, getString(R.string.power_boost_apps))));
            }
        }

        TextAppearanceSpan selectedMemSizeNumStyle = new TextAppearanceSpan(getContext(), R.style.MemSizeNumStyle);
        TextAppearanceSpan memSizeUnitStyle = new TextAppearanceSpan(getContext(), R.style.MemSizeUnitStyle);
        TextAppearanceSpan selectedMemSizePostFixStyle = new TextAppearanceSpan(getContext(), R.style.MemSizePostFixStyle);

        String memString = "" + selectedCount;
        SpannableStringBuilder size = new SpannableStringBuilder();
        int start = size.length();
        size.append(memString);
        size.setSpan(selectedMemSizeNumStyle, start, size.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        start = size.length();
        if (selectedCount <= 1) {
            size.append(getString(R.string.power_boost_app) + "\n");
        } else {
            size.append(getString(R.string.power_boost_apps) + "\n");
        }
        size.setSpan(memSizeUnitStyle, start, size.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        start = size.length();
        size.append(getContext().getString(R.string.label_selected));
        size.setSpan(selectedMemSizePostFixStyle, start, size.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        selectedSizeView.setText(size);
    }

    /**
     * Runs when ScanHandler gets the finish code. Found apps go to RunningServicesScanner with the
     * main handler, whose message codes then drive the grid and the result view; with none found,
     * the fragment finishes after 3 seconds.
     */
    private void cleanPendingApps() {
        if (getContext() == null) {
            return;
        }
        if (pendingApps != null && !pendingApps.isEmpty()) {
            RunningServicesScanner.startScan(getContext().getApplicationContext(), pendingApps, handler);
        } else {
            handler.sendEmptyMessageDelayed(2, 3000);
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            StatisticManager.reportClickPowerBoostIcon(getActivity());
            if (!AccessibilityChecker.isEnabled(getContext().getApplicationContext())) {
                StatisticManager.reportOpenAccess(getActivity(), "Scanning");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    FragmentManager fm = getChildFragmentManager();
                    AccessibilityReminderDialog.newInstance(2)
                            .show(fm, "accessibility_dialog");
                }
            } else {
                finishBoost();
            }
        }
    }

    /**
     * Both the rate-us counter and the Stats event are skipped when the fragment has no context.
     */
    private void finishBoost() {
        if (getContext() != null) {
            RateUsHelper.create(getContext()).incrementBoostOrCleanTimes();
            EventBus.getDefault().post(new Stats());
        }
    }

    /**
     * Apps reported after detach are dropped; the list is created on first use.
     */
    protected void addPendingApp(RunningAppInfo info) {
        if (getContext() == null) {
            return;
        }
        if (pendingApps == null) {
            pendingApps = new ArrayList<>();
        }
        pendingApps.add(info);
    }

    /**
     * Re-reads the last boost time on every call. Inside the 15-minute cooldown nothing is added
     * and count stays 0, so the note reads zero apps. The first app creates the adapter around a
     * one-item list; later apps go through addItem and the list scrolls back to the top.
     */
    protected void showAppItem(RunningAppInfo info) {
        if (getContext() == null) {
            return;
        }
        int count = 0;
        AppDatabase db = new AppDatabase(getContext());
        long lastBoostTime = db.getLastPowerBoostTime();
        if (lastBoostTime == 0 || System.currentTimeMillis() - lastBoostTime > 15 * 60 * 1000) {//15min Boost
            if (adapter == null) {
                List<RunningAppInfo> scannedApps = new ArrayList<>();
                scannedApps.add(info);
                adapter = new RunningAppAdapter(scannedApps, this);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.addItem(info);
                recyclerView.scrollToPosition(0);
            }
            count = adapter.getItemCount();
        }

        // count is never negative here, so the note is always rewritten, with the singular label
        // for 0 or 1.
        if (count >= 0 && autoStartAppsView != null) {
            if (count <= 1) {
                autoStartAppsView.setText(Html.fromHtml(getString(R.string.autostart_note, count, getString(R.string.power_boost_app))));
            } else {
                autoStartAppsView.setText(Html.fromHtml(getString(R.string.autostart_note, count, getString(R.string.power_boost_apps))));
            }
        }
    }

    /**
     * Delivered on the main thread while registered between onCreateView and onDestroyView. A
     * disabled flag is ignored. An enabled flag brings the activity back with CLEAR_TOP and, after
     * removing any queued code 1, schedules exactly one code 1 for 500 ms later, which calls
     * finishBoost.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Flag flag) {
        Logger.log("RestartAppsScanningFragment", "onEvent ----ChangeAssisbility----" + flag.enabled);
        if (flag.enabled) {
            StatisticManager.reportAccessGranted(getActivity(), "Scanning");
            Intent intent = new Intent(getContext(), getActivity().getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            if (handler != null) {
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessageDelayed(msg, 500);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (scanningView != null) {
            scanningView.stopScanning();
        }
    }

    /**
     * Holds the fragment only weakly, so a scan still holding this handler does not keep the
     * fragment alive; once the fragment is collected, messages are ignored. It is built in
     * onCreateView on the main thread, so it runs on that thread's looper. Code 0 only logs, code
     * 1 collects an app and code 2 starts cleaning; the fragment methods it calls return early
     * when there is no context.
     */
    private static final class ScanHandler extends Handler {

        private WeakReference<PowerBoostScanningFragment> fragmentRef;

        public ScanHandler(PowerBoostScanningFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PowerBoostScanningFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    Logger.log("RestartAppsScanningFragment", "MSG_ON_GET_STARTED");
                    break;
                case 1:
                    Logger.log("RestartAppsScanningFragment", "MSG_ON_GET_APP");
                    RunningAppInfo appInfo = (RunningAppInfo) msg.obj;
                    fragment.addPendingApp(appInfo);
                    break;
                case 2:
                    fragment.cleanPendingApps();
                    Logger.log("RestartAppsScanningFragment", "MSG_ON_GET_FINISHED");
                    break;
            }
        }
    }
}
