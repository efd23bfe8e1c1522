/*
 * Runs the CPU cooling screen as a chain of timed messages on CoolingHandler, then turns the
 * animated header into the top of a result list. onCreateView records the starting temperature and
 * waits for the first layout. That layout centers the check icon over the spinner, then either
 * starts MemoryScanner with the handler or, when the device is already at its best status, jumps
 * straight to the finishing animation. Scanned apps collect in runningApps and go to
 * MemoryCleaner; after the boost ends, the handler steps through a 5 s wait, a 4 s hot-to-primary
 * colour fade, the cooler-out animation, the header shrink and showResult. While the fragment is
 * resumed, temperature events lower minTemp, which feeds both the live label and the
 * dropped-degrees result.
 */
package com.teltator.cleaner.app.boost;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.CoolerResultAdapter;
import com.teltator.cleaner.app.dialogs.RateUsHelper;
import com.teltator.cleaner.app.views.widgets.ScanningAnimatorView;
import com.teltator.cleaner.app.views.widgets.SpringInterpolator;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.TemperatureMonitor;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.cleaner.utils.TemperatureFormatter;
import com.teltator.cleaner.values.DoubleValue;
import com.teltator.cleaner.values.IntValue;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the CPU cooling animation and its result.
 */

public class CoolingFragment extends Fragment {

    private static final String TAG = "CoolingFragment";

    private ImageView coolerIcon;
    private TextView coolingInfo;
    private View tempInfoContainer;
    private ScanningAnimatorView coolerView;
    /**
     * Apps reported through MSG_ON_GET_APP, handed as one list to MemoryCleaner when the scan
     * finishes; onCreateView creates it only if it is still null, so a recreated view keeps the
     * existing list.
     */
    private List<RunningAppInfo> runningApps;

    private CoolingHandler handler;
    /**
     * Pixel margin used as the icon's final top margin, the label's final bottom margin, the gap
     * between icon and label, and part of the shrunken header height.
     */
    private int verticalMargin;
    /**
     * Base spacing for the result list decoration: cardSpace on top, twice that on the sides of
     * every item after the first.
     */
    private int cardSpace;
    /**
     * True when the screen opens already at its best status; it skips the spinner, the scan and
     * the colour fade, and sets the header straight to primaryColor.
     */
    private boolean bestStatus;

    private int hotColor;
    private int primaryColor;

    private String containerTitle;
    /**
     * Icon width fixed at first layout; the final label position uses 35% of it, matching the
     * icon's shrunken size.
     */
    private int iconWidth;
    private CoolerResultAdapter adapter;
    /**
     * Set once animateCoolerOut runs; after that, updateTempLabel does nothing, so a late
     * temperature reading cannot overwrite the result text written by showDroppedTemp.
     */
    private boolean animationStarted = false;

    private RecyclerView recyclerView;

    public float startTemp;  // CPU temperature when the screen opened
    public float minTemp;  // Lowest CPU temperature read while cooling

    /**
     * The flag travels in the arguments bundle so it survives fragment recreation; onCreateView
     * reads getArguments() directly, so the fragment must be built here.
     */
    public static CoolingFragment newInstance(boolean best) {
        CoolingFragment fragment = new CoolingFragment();
        Bundle args = new Bundle();
        args.putBoolean("best_status", best);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Temperature events reach onEvent only between onResume and onPause; readings taken while
        // paused are never applied to minTemp.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        bestStatus = getArguments().getBoolean("best_status");
        verticalMargin = getContext().getResources().getDimensionPixelSize(R.dimen.boost_info_container_vertical_margin);
        hotColor = getContext().getResources().getColor(R.color.temp_red_hot);
        primaryColor = getContext().getResources().getColor(R.color.colorPrimary);
        View rootView = inflater.inflate(R.layout.fragment_cooling, container, false);
        coolerIcon = rootView.findViewById(R.id.yes);
        coolingInfo = rootView.findViewById(R.id.cooling_info);
        tempInfoContainer = rootView.findViewById(R.id.temp_info_container);
        coolerView = rootView.findViewById(R.id.cooler_viewgroup);
        //如果已经是最佳状态，隐藏转圈动画
        if (bestStatus) {
            coolerView.setVisibility(View.INVISIBLE);
        }

        // minTemp starts equal to startTemp, so the drop shown at the end is never negative and is
        // zero when no lower reading arrives.
        startTemp = TemperatureMonitor.getInstance().getTemperature();
        minTemp = startTemp;
        updateTempLabel();

        // The same list must exist before MemoryScanner can post apps to addRunningApp.
        if (runningApps == null) {
            runningApps = new ArrayList<>();
        }
        tempInfoContainer.setBackgroundColor(bestStatus ? primaryColor : hotColor);

        cardSpace = getResources().getDimensionPixelSize(R.dimen.card_space);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The first item gets no offsets; every other item gets cardSpace on top and 2×cardSpace
        // left and right. The last item gets 2×cardSpace below and the rest get cardSpace; with
        // cardSpace = 8 px, a middle card is inset 16 px on each side with 8 px above and below.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pos = parent.getChildAdapterPosition(view);
                int count = parent.getAdapter().getItemCount();
                outRect.top = pos == 0 ? 0 : cardSpace;
                outRect.right = pos == 0 ? 0 : cardSpace * 2;
                outRect.left = pos == 0 ? 0 : cardSpace * 2;
                outRect.bottom = pos == count - 1 ? cardSpace * 2 : cardSpace;
            }
        });

        handler = new CoolingHandler(this);

        containerTitle = getString(R.string.temp_info_container);

        // Sizes and positions are only known after the first layout pass, so icon placement and
        // the start of the scan wait for it; the listener removes itself first so the work runs
        // once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // API 16 renamed the removal method; the older call covers earlier releases.
                if (Build.VERSION.SDK_INT >= 16) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                //Start cooler animation
                if (!bestStatus && coolerView != null) {
                    coolerView.startScanning();
                }
                //Adjust position between cooler and icon
                int offsetY = (coolerView.getHeight() - coolerIcon.getHeight()) / 2;
                int offsetX = (coolerView.getWidth() - coolerIcon.getWidth()) / 2;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(coolerIcon.getWidth(),
                        coolerIcon.getHeight());
                layoutParams.setMargins(offsetX + coolerView.getLeft(), offsetY + coolerView.getTop(), 0, 0);
                coolerIcon.setLayoutParams(layoutParams);
                iconWidth = layoutParams.width;

                // Re-anchors the label to the container bottom with a margin equal to the
                // container height minus its current bottom edge, so it stays where it was;
                // revealResult later animates this bottom margin.
                float bottom = tempInfoContainer.getHeight() - coolingInfo.getBottom();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, (int) bottom);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                coolingInfo.setLayoutParams(lp);

                //Start clean
                if (!bestStatus) {
                    // The handler receives scan progress and later the cleaner's messages, which
                    // start the timed finishing chain.
                    MemoryScanner.INSTANCE.scan(handler);
                } else {
                    // Best status skips scanning and cleaning, so the cooler-out animation starts
                    // at once and the result appears about 1.8 s later.
                    handler.sendMessage(handler.obtainMessage(CoolingHandler.MSG_COOLER_FINISHED));
                }
            }
        });

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DoubleValue event) {
        Logger.debug(TAG, "OnGetCpuTemperature:" + event.value);
        // The event's own value is only logged; the reading comes from TemperatureMonitor. minTemp
        // only moves down: start 45.0, readings 43.5 then 44.0 give 43.5, and only the first
        // reading redraws the label.
        if(!bestStatus) {
            float cpuTemperature = TemperatureMonitor.getInstance().getTemperature();
            if(cpuTemperature < minTemp){
                minTemp = cpuTemperature;
                updateTempLabel();
            }
        }
    }

    /**
     * Builds "label + temperature" as one spannable, styling the label text and the number text
     * with separate TextAppearanceSpans; it is skipped when detached or once the result animation
     * has begun.
     */
    private void updateTempLabel() {
        Context context = getContext();
        if(context != null && !animationStarted) {
            TextAppearanceSpan tempLabelStyle = new TextAppearanceSpan(getContext(), R.style.TempLabelStyle);
            TextAppearanceSpan tempNumStyle = new TextAppearanceSpan(getContext(), R.style.TempNumStyleWhite);
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            // Each span covers exactly the text appended after the recorded length, from the old
            // end to the new end.
            int length = spannable.length();
            spannable.append(context.getString(R.string.cooling_down_label));
            spannable.setSpan(tempLabelStyle, length, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            length = spannable.length();
            spannable.append(TemperatureFormatter.format(context, minTemp));
            spannable.setSpan(tempNumStyle, length, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            coolingInfo.setText(spannable);
        }
    }

    private void onScanStarted() {
    }

    private void onScanFinished() {
        // The cleaner gets its own handler bound to this fragment, so its boost messages run
        // through the same switch and lead to MSG_ON_BOOST_FINISHED.
        MemoryScanner.MemoryCleaner.clean(runningApps, new CoolingHandler(this));
    }

    private void addRunningApp(RunningAppInfo info) {
        runningApps.add(info);
    }

    private void onBoostStarted() {
    }

    //Animate cooler out and the check icon in.
    private void animateCoolerOut() {
        if (!bestStatus) {
            if (coolerView != null) {
                if (coolerView.isActivated()) {
                    coolerView.stopScanning();
                }
                coolerView.clearAnimation();
            }
            // The spinner shrinks to 20% and fades out over 400 ms, well before the icon's 600 ms
            // start delay, so the two never overlap visibly.
            ObjectAnimator coolerScaleXAnimator = ObjectAnimator.ofFloat(coolerView, "scaleX", 1.0f, 0.2f);
            ObjectAnimator coolerScaleYAnimator = ObjectAnimator.ofFloat(coolerView, "scaleY", 1.0f, 0.2f);
            ObjectAnimator coolerAlphaAnimator = ObjectAnimator.ofFloat(coolerView, "alpha", 1.0f, 0.0f);
            coolerScaleXAnimator.setInterpolator(new DecelerateInterpolator());
            coolerScaleYAnimator.setInterpolator(new DecelerateInterpolator());
            coolerScaleXAnimator.setDuration(400);
            coolerScaleYAnimator.setDuration(400);
            coolerAlphaAnimator.setDuration(400);
            coolerScaleXAnimator.start();
            coolerScaleYAnimator.start();
            coolerAlphaAnimator.start();
        }
        // The check icon grows from 20% with a spring overshoot and fades in, running from 600 ms
        // to 1200 ms; the handler waits those same 1200 ms before revealResult.
        ObjectAnimator iconScaleXAnimator = ObjectAnimator.ofFloat(coolerIcon, "scaleX", 0.2f, 1.0f);
        ObjectAnimator iconScaleYAnimator = ObjectAnimator.ofFloat(coolerIcon, "scaleY", 0.2f, 1.0f);
        ObjectAnimator iconAlphaAnimator = ObjectAnimator.ofFloat(coolerIcon, "alpha", 0.0f, 1.0f);
        iconScaleXAnimator.setInterpolator(new SpringInterpolator(0.2, 12));
        iconScaleYAnimator.setInterpolator(new SpringInterpolator(0.2, 12));
        iconScaleXAnimator.setStartDelay(600);
        iconScaleYAnimator.setStartDelay(600);
        iconAlphaAnimator.setStartDelay(600);
        iconScaleXAnimator.setDuration(600);
        iconScaleYAnimator.setDuration(600);
        iconAlphaAnimator.setDuration(600);
        iconScaleXAnimator.start();
        iconScaleYAnimator.start();
        iconAlphaAnimator.start();
        animationStarted = true;
    }

    //Animate result out
    private void revealResult() {
        // Shrinks the header to two margins plus the shrunken icon: with verticalMargin 24 and a
        // 200 px icon, the height goes to 48 + 70 = 118 px over 600 ms.
        ValueAnimator containerAnimator = ValueAnimator.ofFloat(
                tempInfoContainer.getHeight(),
                verticalMargin * 2 + coolerIcon.getHeight() * 0.35f);
        containerAnimator.setInterpolator(new DecelerateInterpolator());
        containerAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.LayoutParams layoutParams = tempInfoContainer.getLayoutParams();
                        layoutParams.height = Math.round((float) animation.getAnimatedValue());
                        tempInfoContainer.setLayoutParams(layoutParams);
                    }
                });
        containerAnimator.setDuration(600);
        containerAnimator.start();


        // Start values are captured before any animator changes the icon, because every update
        // listener rewrites its layout params.
        final int srcWidth = coolerIcon.getWidth();
        final int srcPadding = coolerIcon.getPaddingLeft();
        final int srcMarginTop = coolerIcon.getTop();
        final int srcMarginLeft = coolerIcon.getLeft();
        // Scales the icon through its layout size and padding rather than scaleX/Y, so the layout
        // really shrinks: 200 px with 20 px padding ends at 70 px with 7 px padding, kept square.
        ValueAnimator yesAnimator = ValueAnimator.ofFloat(1, 0.35f);
        yesAnimator.setInterpolator(new DecelerateInterpolator());
        yesAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float animatedValue = (Float) animation.getAnimatedValue();
                        int animatedWidth = (int) (srcWidth * animatedValue);
                        int animatedPadding = (int) (srcPadding * animatedValue);
                        ViewGroup.LayoutParams layoutParams = coolerIcon.getLayoutParams();
                        layoutParams.width = animatedWidth;
                        layoutParams.height = animatedWidth;
                        coolerIcon.setLayoutParams(layoutParams);
                        coolerIcon.setPadding(animatedPadding, animatedPadding, animatedPadding, animatedPadding);
                    }
                });
        yesAnimator.setDuration(600);
        yesAnimator.start();

        coolingInfo.setVisibility(View.INVISIBLE);
        // The label stays hidden while it moves and is replaced by the end listener below, so the
        // old bottom-anchored layout is never seen with the new text.
        ValueAnimator yesYAnimator = ValueAnimator.ofInt(
                srcMarginTop, verticalMargin);
        yesYAnimator.setInterpolator(new DecelerateInterpolator());
        yesYAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animateTop = (int) animation.getAnimatedValue();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coolerIcon.getLayoutParams();
                        layoutParams.topMargin = animateTop;
                        coolerIcon.setLayoutParams(layoutParams);
                    }
                });
        yesYAnimator.setDuration(600);
        yesYAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                coolingInfo.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Places the label after the shrunken icon and a verticalMargin gap, centering
                // icon, gap and label as one group: container 1000, label 400, icon 200→70, margin
                // 24 leave 506 free, so the icon starts at 253 and the label at 70 + 253 + 24 =
                // 347.
                layoutParams.leftMargin = (int) (iconWidth * 0.35 +
                        (tempInfoContainer.getWidth() -
                                coolingInfo.getMeasuredWidth() - iconWidth * 0.35 - verticalMargin) / 2 + verticalMargin);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                coolingInfo.setLayoutParams(layoutParams);

                ObjectAnimator infoAlphaAnimator = ObjectAnimator.ofFloat(coolingInfo, "alpha", 0f, 1f);
                infoAlphaAnimator.setInterpolator(new DecelerateInterpolator());
                infoAlphaAnimator.setDuration(300);
                infoAlphaAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // The result text must be set before the measure below, so the measured width is that of
        // the final text.
        showDroppedTemp();

        // Measuring with unspecified specs gives the label's natural single-pass width, which both
        // icon and label positions depend on.
        coolingInfo.measure(0, 0);
        // Targets the same centered-group left edge used in the end listener: (container − label −
        // 35% icon − margin) / 2.
        ValueAnimator yesXAnimator = ValueAnimator.ofFloat(srcMarginLeft,
                (tempInfoContainer.getWidth() -
                        coolingInfo.getMeasuredWidth() - coolerIcon.getWidth() * 0.35f - verticalMargin) / 2);
        yesXAnimator.setInterpolator(new DecelerateInterpolator());
        yesXAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int left = Math.round((float) (animation.getAnimatedValue()));
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coolerIcon.getLayoutParams();
                        layoutParams.leftMargin = left;
                        Logger.debug(TAG, "yes leftMargin = " + layoutParams.leftMargin);
                        coolerIcon.setLayoutParams(layoutParams);
                    }
                });
        yesXAnimator.setDuration(600);
        yesXAnimator.start();

        yesYAnimator.start();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coolingInfo.getLayoutParams();
        // Moves the label from its first-layout bottom margin down to verticalMargin while it is
        // invisible.
        ValueAnimator infoYAnimator = ValueAnimator.ofInt(layoutParams.bottomMargin, verticalMargin);
        infoYAnimator.setInterpolator(new DecelerateInterpolator());
        infoYAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coolingInfo.getLayoutParams();
                        layoutParams.bottomMargin = (int) animation.getAnimatedValue();
                        coolingInfo.setLayoutParams(layoutParams);
                    }
                });
        infoYAnimator.setDuration(600);
        infoYAnimator.start();
    }

    /**
     * Marks cooling as done even if the activity is finishing; the list, rate dialog and
     * statistics are shown only for a live activity.
     */
    private void showResult() {
        Context context = getContext();
        if(context != null) {
            AppDatabase appDatabase = new AppDatabase(context);
            appDatabase.markCoolingDone();
        }
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()){
            // A view can have only one parent, so the header is detached before
            // CoolerResultAdapter receives it for use in the list.
            if(tempInfoContainer != null && tempInfoContainer.getParent() != null) {
                ViewGroup parent = (ViewGroup) tempInfoContainer.getParent();
                if (parent != null) {
                    parent.removeView(tempInfoContainer);
                }
            }
            adapter = new CoolerResultAdapter(getActivity(), tempInfoContainer, recyclerView);
            recyclerView.setAdapter(adapter);
            RateUsHelper.create(getContext()).maybeShowRateDialog(getContext());
            StatisticManager.reportShowCoolerResult(getActivity());
        }
    }

    /**
     * Fades from hotColor to primaryColor over 4000 ms, matching the handler's 4000 ms wait before
     * the cooler-out step; every frame colour is also posted on the EventBus as an IntValue.
     */
    private void animateBackgroundColor() {
        if(getContext() != null) {
            ValueAnimator anim = new ValueAnimator();
            anim.setIntValues(hotColor, primaryColor);
            anim.setEvaluator(new ArgbEvaluator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Frames that arrive after the fragment is detached are ignored, so no colour
                    // is posted and the container is not touched.
                    if(getActivity() != null) {
                        int color = (Integer) animator.getAnimatedValue();
                        EventBus.getDefault().post(new IntValue(color));
                        tempInfoContainer.setBackgroundColor(color);
                    }
                }

            });
            anim.setDuration(4000);
            anim.start();
        }
    }

    private void showDroppedTemp(){
        if(getContext() != null) {
            // Because minTemp never rises above startTemp, dropTemp is zero or positive: 45.0 −
            // 43.5 = 1.5 shows the dropped label with 1.5, while 0 shows only the result message.
            float dropTemp = startTemp - minTemp;
            TextAppearanceSpan tempLabelStyle = new TextAppearanceSpan(getContext(), R.style.DroppedTempLabelStyle);
            TextAppearanceSpan tempNumStyle = new TextAppearanceSpan(getContext(), R.style.DroppedTempNumStyle);
            if (dropTemp > 0) {
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                int length = spannable.length();
                spannable.append(getString(R.string.dropped_label));
                spannable.setSpan(tempLabelStyle, length, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                length = spannable.length();
                spannable.append(TemperatureFormatter.formatDifference(getContext(), dropTemp));
                spannable.setSpan(tempNumStyle, length, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                coolingInfo.setText(spannable);
            } else {
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                int length = spannable.length();
                spannable.append(getString(R.string.cooler_result_message));
                spannable.setSpan(tempLabelStyle, length, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                coolingInfo.setText(spannable);
            }
        }
    }


    /**
     * Releases the result adapter and stops the spinner. Pending handler messages are not removed
     * here; they depend on the handler's weak reference.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null){
            adapter.release();
        }
        if (coolerView != null) {
            if (coolerView.isActivated()) {
                coolerView.stopScanning();
            }
            coolerView.clearAnimation();
        }
    }


    /**
     * Static nested class with a weak reference, so queued delayed messages do not keep the
     * fragment alive; codes 0–5 are scan and boost progress, and 1000–1003 are the timed animation
     * steps.
     */
    private static final class CoolingHandler extends Handler {
        private static final int MSG_ON_GET_STARTED = 0;
        private static final int MSG_ON_GET_APP = 1;
        private static final int MSG_ON_GET_FINISHED = 2;
        private static final int MSG_ON_BOOST_START = 3;
        private static final int MSG_ON_BOOST_IN_PROGRESS = 4;
        private static final int MSG_ON_BOOST_FINISHED = 5;
        private static final int MSG_COOLER_DELAY = 1000;
        private static final int MSG_COOLER_FINISHED = 1001;
        private static final int MSG_START_REVEAL_RESULT_ANIM = 1002;
        private static final int MSG_START_SHOW_RESULT = 1003;

        private WeakReference<CoolingFragment> fragmentRef;

        public CoolingHandler(CoolingFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been collected, every message is dropped and the chain stops
            // there.
            CoolingFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_ON_GET_STARTED:
                        Logger.debug(TAG, "MSG_ON_GET_STARTED");
                        fragment.onScanStarted();
                        break;
                    case MSG_ON_GET_APP:
                        Logger.debug(TAG, "MSG_ON_GET_APP");
                        fragment.addRunningApp((RunningAppInfo) msg.obj);
                        break;
                    case MSG_ON_GET_FINISHED:
                        Logger.debug(TAG, "MSG_ON_GET_FINISHED");
                        fragment.onScanFinished();
                        break;
                    case MSG_ON_BOOST_START:
                        Logger.debug(TAG, "MSG_ON_BOOST_START");
                        fragment.onBoostStarted();
                        break;
                    case MSG_ON_BOOST_IN_PROGRESS:
                        Logger.debug(TAG, "MSG_ON_BOOST_IN_PROGRESS");
                        break;
                    case MSG_ON_BOOST_FINISHED:
                        Logger.debug(TAG, "MSG_ON_BOOST_FINISHED");
                        // After the boost ends, the chain waits 5000 ms, fades the colour (4000
                        // ms), animates the cooler out (1200 ms), reveals the result (600 ms),
                        // then builds the list, about 10.8 s in total.
                        sendMessageDelayed(obtainMessage(MSG_COOLER_DELAY), 5000);
                        break;
                    case MSG_COOLER_DELAY:
                        Logger.debug(TAG, "MSG_COOLER_DELAY");
                        fragment.animateBackgroundColor();
                        sendMessageDelayed(obtainMessage(MSG_COOLER_FINISHED), 4000);
                        break;
                    case MSG_COOLER_FINISHED:
                        Logger.debug(TAG, "MSG_COOLER_FINISHED");
                        fragment.animateCoolerOut();
                        sendMessageDelayed(obtainMessage(MSG_START_REVEAL_RESULT_ANIM), 1200);
                        break;
                    case MSG_START_REVEAL_RESULT_ANIM:
                        Logger.debug(TAG, "MSG_START_REVEAL_RESULT_ANIM");
                        fragment.revealResult();
                        sendMessageDelayed(obtainMessage(MSG_START_SHOW_RESULT), 600);
                        break;
                    case MSG_START_SHOW_RESULT:
                        Logger.debug(TAG, "MSG_START_SHOW_RESULT");
                        fragment.showResult();
                        break;
                }
            }
        }
    }
}
