/*
 * Runs a battery-saving pass over the apps BatteryOptimizer lists, then animates into a result
 * list. After the first layout pass, onCreateView picks a KillMode: with accessibility enabled,
 * PowerBoostManager force-stops the apps and reports back through the BoostListener methods;
 * otherwise MemoryScanner.MemoryCleaner is prepared with FragmentHandler and kills apps one at a
 * time; with no apps the result is shown straight away. Between apps, killHandler's message 0
 * schedules the next step one second later. The finishing paths call startRevealAnimation, whose
 * delayed WHAT_SHOW_RESULT message leads to showResult handing the header container to
 * SaverResultAdapter; killMode decides what refresh and onDestroyView stop.
 */
package com.teltator.cleaner.app.boost;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import com.teltator.cleaner.app.activities.BaseActivity;
import com.teltator.cleaner.app.adapters.SaverResultAdapter;
import com.teltator.cleaner.app.dialogs.RateUsHelper;
import com.teltator.cleaner.utils.AccessibilityChecker;
import com.teltator.cleaner.helpers.BoostTracker;
import com.teltator.cleaner.models.BatteryOptimizer;
import com.teltator.cleaner.models.PowerBoostManager;
import com.teltator.cleaner.models.Refreshable;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

public class BatteryOptimizeFragment extends Fragment implements PowerBoostManager.BoostListener, Refreshable {

    private RecyclerView recyclerView;
    private SaverResultAdapter resultAdapter;
    private TextView messageView;
    private ImageView icon;
    private RelativeLayout container;

    /**
     * Read in onCreateView and used again in startRevealAnimation, where the collapsed container
     * height is verticalMargin * 2 plus the shrunk icon height.
     */
    private int verticalMargin;
    private int horizontalMargin;
    /**
     * Width of the message text measured in the first layout pass, before its params are replaced;
     * startRevealAnimation needs it to centre the icon and message row.
     */
    private int messageWidth;

    /**
     * Base spacing unit for the result cards; item offsets use one or two times this value.
     */
    private int cardSpace;

    private BoostTracker boostTracker;

    private FragmentHandler handler;
    private static final int WHAT_SHOW_RESULT = 2002;

    private static final int WHAT_FORCE_STOP_APP_FINISHED = 7;
    private static final int WHAT_KILL_APP_MEM_FINISHED = 8;

    /**
     * Stays null until the first layout pass chooses a mode, so refresh and onDestroyView do
     * nothing if they run before that.
     */
    private KillMode killMode;

    /**
     * Paces the kills: message 0 advances to the next app in the current mode, and message 1
     * cancels the force-stop run.
     */
    private Handler killHandler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (killMode == KillMode.FORCE_STOP) {
                        PowerBoostManager.boostNext();
                    } else if (killMode == KillMode.NORMAL_KILL) {
                        // In normal-kill mode the chain only continues while boostTracker is
                        // showing; otherwise no further killNext is issued from here.
                        if (boostTracker.isShowing()) {
                            MemoryScanner.MemoryCleaner.killNext();
                        }
                    }
                    break;
                case 1:
                    PowerBoostManager.cancel();
                    break;
            }
        }
    };

    public static BatteryOptimizeFragment newInstance() {
        return new BatteryOptimizeFragment();
    }

    @Override
    public void refresh() {
        if (killMode == KillMode.FORCE_STOP) {
            PowerBoostManager.cancel();
        } else if (killMode == KillMode.NORMAL_KILL) {
            MemoryScanner.MemoryCleaner.stop();
            startRevealAnimation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_battery_optimize, container, false);

        messageView = (TextView) rootView.findViewById(R.id.battery_saver_message);
        icon = (ImageView) rootView.findViewById(R.id.yes);
        this.container = (RelativeLayout) rootView.findViewById(R.id.saver_info_container);

        // Both margins are cached as pixels because the layout listener and the reveal animation
        // reuse them after inflation.
        verticalMargin = getContext().getResources().getDimensionPixelSize(R.dimen.boost_info_container_vertical_margin);
        horizontalMargin = getContext().getResources().getDimensionPixelSize(R.dimen.result_message_horizontal_margin);

        cardSpace = getResources().getDimensionPixelSize(R.dimen.card_space);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // With cardSpace 8, the first item gets no top, left or right offset, while a
                // middle item gets top 8, left and right 16 and bottom 8. Only the last item gets
                // bottom 16, so a single-item list ends with bottom 16 and no other spacing.
                int pos = parent.getChildAdapterPosition(view);
                int count = parent.getAdapter().getItemCount();
                outRect.top = (pos == 0) ? 0 : cardSpace;
                outRect.right = (pos == 0) ? 0 : cardSpace * 2;
                outRect.left = (pos == 0) ? 0 : cardSpace * 2;
                outRect.bottom = (pos == count - 1) ? cardSpace * 2 : cardSpace;
            }
        });

        boostTracker = new BoostTracker();

        handler = new FragmentHandler(this);
        // The message is built before layout so its measured width in the layout pass reflects the
        // real text.
        showResultMessage(BatteryOptimizer.getSavedTime());

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener on its first call makes this setup and the kill run happen
                // once, even though global layout fires on every later layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Pins the icon at its measured size with a left margin equal to its current left,
                // so the reveal animation can later move it by changing leftMargin alone.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(icon.getWidth(),
                        icon.getHeight());
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layoutParams.setMargins(icon.getLeft(), 0, 0, 0);
                icon.setLayoutParams(layoutParams);
                // Captured before the new WRAP_CONTENT params below are applied.
                messageWidth = messageView.getWidth();
                Logger.debug("BatteryOptimizeFragment", "width:" + messageWidth);

                RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                        .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                messageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                // Placing the message right of the icon keeps it beside the icon as the icon
                // shrinks and slides.
                messageParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
                messageParams.leftMargin = horizontalMargin;
                messageView.setLayoutParams(messageParams);

                // The callback can arrive after the fragment has been detached, in which case no
                // run is started.
                if (getContext() != null) {
                    List<RunningAppInfo> appList = BatteryOptimizer.getTargetApps();
                    if (appList.size() > 0) {
                        if (AccessibilityChecker.isEnabled(getContext())) {
                            killMode = KillMode.FORCE_STOP;
                            PowerBoostManager.register(getContext());
                            boostTracker.init(getContext(), "BatterySaver", BatteryOptimizeFragment.this);
                            boostTracker.showInWindow(getContext());
                            PowerBoostManager.startBoost(appList, BatteryOptimizeFragment.this);
                        } else {
                            killMode = KillMode.NORMAL_KILL;
                            boostTracker.init(getContext(), "BatterySaver", BatteryOptimizeFragment.this);
                            if (AccessibilityChecker.shouldShowInLayout()) {
                                boostTracker.showInLayout((ViewGroup) rootView);
                            } else {
                                boostTracker.showInWindow(getContext());
                            }
                            // The fragment's handler and a 1000 value go to the cleaner before the
                            // first killNext; FragmentHandler routes WHAT_KILL_APP_MEM_FINISHED
                            // messages to onKillAppMemFinished.
                            MemoryScanner.MemoryCleaner.prepare(appList, handler, 1000);
                            MemoryScanner.MemoryCleaner.killNext();
                        }
                    } else {
                        // With no target apps there is nothing to kill, so the reveal starts at
                        // once and neither teardown branch runs later.
                        killMode = KillMode.NONE;
                        startRevealAnimation();
                    }
                }
            }
        });

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (resultAdapter != null) {
            resultAdapter.release();
        }

        // Only force-stop mode registered with PowerBoostManager, so only it unregisters here and
        // clears the saved optimizer state. Normal-kill mode stops the cleaner's kills.
        if (killMode == KillMode.FORCE_STOP) {
            PowerBoostManager.unregister(getContext());
            BatteryOptimizer.clearTargetApps();
            BatteryOptimizer.setSavedTime(0);
            boostTracker.finish("power boost destroy");
        } else if (killMode == KillMode.NORMAL_KILL) {
            MemoryScanner.MemoryCleaner.stop();
            boostTracker.finish("power boost destroy");
        }

        // Clearing the handler stops a reveal that starts after this point from posting
        // WHAT_SHOW_RESULT.
        handler = null;
    }

    @Override
    public void onProgress(RunningAppInfo appInfo, int pos, int total) {
        Logger.debug("BatteryOptimizeFragment", "onStopApp: " + appInfo.packageName);
        boostTracker.updateProgress(appInfo, pos, total);
    }

    @Override
    public void onAppStopped(RunningAppInfo appInfo) {
        Logger.debug("BatteryOptimizeFragment", "onAppStopped: " + appInfo.packageName);
        boostTracker.advance();
        // While the tracker is visible, the next force-stop is delayed one second through message
        // 0. Any pending message 0 is removed first so only one step is ever queued; without the
        // tracker, the next app is boosted immediately.
        if (boostTracker.isShowing() && killHandler != null) {
            if (killHandler.hasMessages(0)) {
                killHandler.removeMessages(0);
            }

            killHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            PowerBoostManager.boostNext();
        }
    }

    private void onForceStopAppFinished(RunningAppInfo appInfo, int pos, int total) {
        Logger.debug("BatteryOptimizeFragment", "onSingleAppKilled: " + appInfo.packageName);
        // Progress is only drawn while the fragment is attached to an activity.
        if (getActivity() != null) {
            boostTracker.updateProgress(appInfo, pos, total);
        }
    }

    private void onKillAppMemFinished(RunningAppInfo appInfo, int pos, int total) {
        Logger.debug("BatteryOptimizeFragment", "onSingleAppKilled: " + appInfo.packageName + ", pos:" + pos + ", total:" + total);
        boostTracker.advance();
        // pos is zero-based: with total 3, positions 0 and 1 queue the next kill one second later,
        // and position 2 stops the cleaner, closes the tracker and starts the reveal.
        if (pos + 1 == total) {
            MemoryScanner.MemoryCleaner.stop();
            boostTracker.finish("Normal Boost Finished");
            startRevealAnimation();
        } else {
            if (killHandler != null) {
                if (killHandler.hasMessages(0)) {
                    killHandler.removeMessages(0);
                }

                killHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    @Override
    public void onFinished() {
        Logger.debug("BatteryOptimizeFragment", "onFinish()");
        boostTracker.finish("power boost finished");
        startRevealAnimation();
    }

    @Override
    public void onInterrupted() {
        Logger.debug("BatteryOptimizeFragment", "onInterrupt()");
        boostTracker.finish("power boost finished");
        startRevealAnimation();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void startRevealAnimation() {
        // The action bar hidden in onCreateView comes back as the result is revealed.
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().show();
        }

        Logger.debug("BatteryOptimizeFragment", "onStartRevealResultAnim");
        icon.setVisibility(View.VISIBLE);

        // Container height animation.
        ValueAnimator menuLayoutAnimator = ValueAnimator.ofFloat(container.getHeight(),
                verticalMargin * 2 + icon.getHeight() * 0.35f);
        menuLayoutAnimator.setInterpolator(new DecelerateInterpolator());
        menuLayoutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                layoutParams.height = Math.round((float) valueAnimator.getAnimatedValue());
                container.setLayoutParams(layoutParams);
            }
        });
        menuLayoutAnimator.setDuration(600);
        menuLayoutAnimator.start();

        // Width and padding are read once before animating, so each frame scales from the original
        // size rather than compounding.
        final int width = icon.getWidth();
        final int padding = icon.getPaddingLeft();
        // Image width and padding animation.
        ValueAnimator iconShrinkAnimator = ValueAnimator.ofFloat(1.0f, 0.35f);
        iconShrinkAnimator.setInterpolator(new DecelerateInterpolator());
        iconShrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                int destWidth = (int) (width * value);
                int destPadding = (int) (padding * value);

                ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
                layoutParams.width = destWidth;
                // Height is set from the width too, so the icon stays square while it shrinks.
                layoutParams.height = destWidth;
                icon.setLayoutParams(layoutParams);
                icon.setPadding(destPadding, destPadding, destPadding, destPadding);
            }
        });
        iconShrinkAnimator.setDuration(600);
        iconShrinkAnimator.start();

        // Icon translation animation.
        int left = icon.getLeft();
        // Centres the row of shrunk icon, margin and message: with container width 1000, icon
        // width 200, message 300 and margin 20, destLeft is (1000 - 70 - 300 - 20) / 2 = 305.
        int destLeft = (int) ((container.getWidth() - width * 0.35f - messageWidth - horizontalMargin) / 2);
        Logger.debug("BatteryOptimizeFragment", "left:" + left + ", destLeft:" + destLeft + ", width:" + width + ", bC w:" + container.getWidth() + ", message w:" + messageWidth);
        ValueAnimator iconTranslateAnimator = ValueAnimator.ofInt(left, destLeft);
        iconTranslateAnimator.setInterpolator(new DecelerateInterpolator());
        iconTranslateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int dest = (int) valueAnimator.getAnimatedValue();
                // The cast holds because the layout pass gave the icon RelativeLayout params.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
                layoutParams.leftMargin = dest;
                icon.setLayoutParams(layoutParams);
            }
        });
        iconTranslateAnimator.setDuration(600);
        iconTranslateAnimator.start();

        // Message scale animation.
        ValueAnimator messageAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        messageAnimator.setInterpolator(new DecelerateInterpolator());
        messageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                messageView.setScaleX(value);
                messageView.setScaleY(value);
            }
        });
        // The message grows from nothing after the 600 ms layout animations, finishing at 1000 ms,
        // which is when WHAT_SHOW_RESULT is due.
        messageAnimator.setStartDelay(600);
        messageAnimator.setDuration(400);
        messageAnimator.start();

        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(WHAT_SHOW_RESULT), 1000);
        }
    }

    private void showResult() {
        Logger.debug("BatteryOptimizeFragment", "onShowResult!!!");
        // The delayed message may arrive after the activity has gone or started finishing, so
        // nothing is shown then.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        StatisticManager.reportShowSaverResult(getActivity());
        // A view may have only one parent, so the container is detached before it is passed to
        // SaverResultAdapter.
        if (container != null && container.getParent() != null) {
            ViewGroup parent = (ViewGroup) container.getParent();
            if (parent != null) {
                parent.removeView(container);
            }
        }
        // The adapter is built only once, so a repeated WHAT_SHOW_RESULT does not replace the
        // list.
        if (resultAdapter == null) {
            resultAdapter = new SaverResultAdapter(getActivity(), container);
            recyclerView.setAdapter(resultAdapter);
        }

        RateUsHelper.create(getContext()).maybeShowRateDialog(getContext());
    }

    private void showResultMessage(int time) {
        if (getContext() == null) {
            return;
        }

        SpannableStringBuilder message = new SpannableStringBuilder();
        // A positive time gives prefix, number and unit, each with its own style, so with 12 only
        // "12" uses the number style; zero or a negative value shows the plain result text
        // instead.
        if (time > 0) {
            TextAppearanceSpan numStyle = new TextAppearanceSpan(getContext(), R.style.SaverResultMessageNumStyle);
            TextAppearanceSpan prefixStyle = new TextAppearanceSpan(getContext(), R.style.SaverResultMessageNormalStyle);
            TextAppearanceSpan suffixStyle = new TextAppearanceSpan(getContext(), R.style.SaverResultMessageNormalStyle);

            int start = message.length();
            message.append(getContext().getString(R.string.battery_save_result_prefix));
            // SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at a span's start take its style, while
            // text appended after it does not, so each later append starts unstyled.
            message.setSpan(prefixStyle, start, message.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            start = message.length();
            message.append(String.valueOf(time));
            message.setSpan(numStyle, start, message.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            start = message.length();
            message.append(getContext().getString(R.string.battery_save_message_time_unit));
            message.setSpan(suffixStyle, start, message.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            TextAppearanceSpan style = new TextAppearanceSpan(getContext(), R.style.SaverResultMessageNormalStyle);
            int start = message.length();
            message.append(getContext().getString(R.string.battery_save_result_ok));
            message.setSpan(style, start, message.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * NORMAL_KILL uses MemoryScanner.MemoryCleaner, FORCE_STOP uses PowerBoostManager, and NONE
     * means there were no target apps.
     */
    private enum KillMode {
        NORMAL_KILL,
        FORCE_STOP,
        NONE
    }

    /**
     * Holds the fragment only weakly, so queued or delayed messages do not keep a destroyed
     * fragment alive; messages that arrive after it is collected are dropped.
     */
    private static final class FragmentHandler extends Handler {

        private WeakReference<BatteryOptimizeFragment> fragmentRef;

        public FragmentHandler(BatteryOptimizeFragment fragment) {
            fragmentRef = new WeakReference<BatteryOptimizeFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BatteryOptimizeFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case WHAT_FORCE_STOP_APP_FINISHED: {
                        // arg1 carries the app's position and arg2 the total count, matching the
                        // pos and total parameters.
                        fragment.onForceStopAppFinished((RunningAppInfo) msg.obj, msg.arg1, msg.arg2);
                        break;

                    }
                    case WHAT_KILL_APP_MEM_FINISHED: {
                        fragment.onKillAppMemFinished((RunningAppInfo) msg.obj, msg.arg1, msg.arg2);
                        break;
                    }
                    case WHAT_SHOW_RESULT:
                        fragment.showResult();
                        break;
                }
            }
        }
    }
}
