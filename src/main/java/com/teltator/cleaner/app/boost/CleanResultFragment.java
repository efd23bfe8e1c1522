/*
 * Shows the junk-clean progress and result screen: when the selected size is nonzero it starts the
 * clean and a broom animation, and it finishes that animation once both a five-second timer and
 * the clean-complete event have arrived. The animation's end listener, or a direct call when there
 * is nothing to clean, runs animateResultIcons, which records the cleaned total and pops in the
 * tick icon and size text. A ResultHandler then drives two delayed steps on the main thread:
 * animateLayoutToTop shrinks the header into a compact row, and finishSetup moves that header into
 * the result list. totalSize, animationDone and the laid-out view positions are the state these
 * steps share.
 */
package com.teltator.cleaner.app.boost;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.activities.CleanJunkActivity;
import com.teltator.cleaner.app.adapters.CleanResultAdapter;
import com.teltator.cleaner.app.dialogs.RateUsHelper;
import com.teltator.cleaner.app.views.widgets.BroomAnimationView;
import com.teltator.cleaner.app.views.widgets.SpringInterpolator;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.CleanModel;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CleanResultFragment extends Fragment {
    private BroomAnimationView junkCleanView;
    private RecyclerView recyclerView;
    private ImageView confirmIcon;
    private RelativeLayout infoContainer;
    private TextView savedSizeText;
    private CleanResultAdapter resultAdapter;
    /**
     * Set by whichever of the five-second timer and the clean-complete event comes first; the
     * second one finds it true and finishes the broom animation. Both reach it on the main thread,
     * so the flag needs no locking.
     */
    private boolean animationDone = false;
    /**
     * Created in onCreateView on the main thread, so the timer's posted runnable and the delayed
     * animation steps all run on that thread.
     */
    private ResultHandler handler;
    private int cardSpace;
    /**
     * Vertical gap in pixels kept above and below the icon and text inside infoContainer; it is
     * doubled where it separates the icon from the text.
     */
    private int containerMargin;

    /**
     * Full icon width captured at first layout. It is read after the icon has shrunk to 35%, so
     * the text can still be placed from the original size.
     */
    private int iconWidth;
    private String cleanedLabel;
    /**
     * Size selected for cleaning when the view is created; zero skips the clean and the broom
     * animation entirely.
     */
    private long totalSize;

    public static CleanResultFragment newInstance() {
        return new CleanResultFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CleanJunkActivity activity = (CleanJunkActivity) getActivity();
        if (activity != null) {
            // Hidden for the full-screen animation; animateLayoutToTop shows it again.
            activity.getSupportActionBar().hide();
        }
        cleanedLabel = getContext().getResources().getString(R.string.label_cleaned);
        handler = new ResultHandler(this);
        // Events are delivered from before the clean starts until the view goes, so its completion
        // is not missed while the screen is paused.
        EventBus.getDefault().register(this);
        containerMargin = getContext().getResources().getDimensionPixelSize(
                R.dimen.boost_info_container_vertical_margin);
        cardSpace = getResources().getDimensionPixelSize(R.dimen.card_space);
        final View view = inflater.inflate(R.layout.fragment_clean_result, container, false);
        junkCleanView = (BroomAnimationView) view.findViewById(R.id.junk_clean_view);
        savedSizeText = (TextView) view.findViewById(R.id.saved_mem_size);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // The first adapter position gets no inset at all. Later ones get cardSpace above
                // and 2*cardSpace at each side, and the last gets 2*cardSpace below. With
                // cardSpace 8, a middle item is offset 8 at the top, 16 left and right and 8 at
                // the bottom.
                int pos = parent.getChildAdapterPosition(view);
                int itemCount = parent.getAdapter().getItemCount();
                outRect.top = pos == 0 ? 0 : cardSpace;
                outRect.right = outRect.left = pos == 0 ? 0 : 2 * cardSpace;
                outRect.bottom = pos == itemCount - 1 ? 2 * cardSpace :
                        cardSpace;
            }
        });
        confirmIcon = (ImageView) view.findViewById(R.id.yes);
        // Read once; this one value is shown now, added to the stored total later, and decides
        // whether a clean runs.
        totalSize = CleanModel.getInstance().getSelectedSize();
        updateSizeText(totalSize);

        infoContainer = (RelativeLayout) view.findViewById(R.id.clean_info_container);
        if (totalSize == 0) {
            //nothing to clean, just show the result
            animateResultIcons();
        } else {
            junkCleanView.startAnimation();
            junkCleanView.setOnAnimOverListener(new BroomAnimationView.OnAnimOverListener() {
                @Override
                public void onAnimOver() {
                    animateResultIcons();
                }
            });
            // The timer makes the broom animation last at least five seconds even if the clean
            // completes sooner. Its task only hands off to the main thread through handler, and
            // the posted runnable cancels the timer in that first run, so the fixed-rate schedule
            // does not keep repeating.
            final Timer timer = new Timer();
            Log.d("CleanFragment", "start timer");
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("CleanFragment", "stop timer");
                            if (animationDone) {
                                junkCleanView.finishAnimation();
                            } else {
                                animationDone = true;
                            }
                            timer.cancel();
                        }
                    });
                }
            }, 5000, 5000);
            //start clean
            CleanModel.getInstance().startClean();
        }
        /**
         * calculate centered margins for the confirm icon and the size text, and update them.
         */
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the margins are computed once, on the first
                // layout pass when sizes are known; the older method name is used below API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Worked example: a 400x500 container, a 100x100 icon, containerMargin 20 and a
                // 40-high text give leftPadding 150 and topPadding (500-100-40-40)/2 = 160, which
                // centres the icon, gap and text block vertically.
                int leftPadding = (infoContainer.getWidth() - confirmIcon.getWidth()) / 2;
                int topPadding = (infoContainer.getHeight() - confirmIcon.getHeight()
                        - containerMargin * 2 - savedSizeText.getHeight()) / 2;
                RelativeLayout.LayoutParams iconParams =
                        new RelativeLayout.LayoutParams(confirmIcon.getWidth(), confirmIcon.getHeight());
                // The container's left and top are added to the paddings, so the icon margins are
                // measured from the same origin as the container's own position.
                iconParams.setMargins(infoContainer.getLeft() + leftPadding,
                        infoContainer.getTop() + topPadding, 0, 0);
                confirmIcon.setLayoutParams(iconParams);
                iconWidth = iconParams.width;
                RelativeLayout.LayoutParams textParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The text starts 2*containerMargin below the icon's bottom; in the example its
                // top margin is container top + 160 + 100 + 40.
                textParams.setMargins(0, infoContainer.getTop() + topPadding + confirmIcon.getHeight()
                        + containerMargin * 2, 0, 0);
                textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                savedSizeText.setLayoutParams(textParams);
            }
        });
        return view;
    }

    /**
     * Handles CleanModel.CleanCompleteEvent on the main thread and shares the animationDone
     * handshake with the timer. If the timer has already fired, the animation finishes now;
     * otherwise the flag is left for the timer to see.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CleanModel.CleanCompleteEvent event) {
        if (animationDone) {
            junkCleanView.finishAnimation();
        } else {
            animationDone = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered here to match the registration in onCreateView, so no further events reach
        // the views being released.
        EventBus.getDefault().unregister(this);
        junkCleanView.release();
        if (resultAdapter != null) {
            resultAdapter.release();
        }
    }

    /**
     * Runs right away when nothing was selected, or from the broom animation's end listener. It
     * adds totalSize to the cumulative cleaned size held in AppDatabase, then scales the size text
     * up from 0 and the icon up from 0.2. Each animation starts after 600 ms and lasts 600 ms, so
     * they end at 1200 ms, when MSG_ANIMATE_LAYOUT is delivered.
     */
    private void animateResultIcons() {
        if (getContext() != null) {
            final AppDatabase db = new AppDatabase(getContext());
            if (db != null) {
                // Read-modify-write of the stored total: for example, 300 MB stored plus 50 MB
                // cleaned becomes 350 MB.
                db.setCleanedSize(db.getCleanedSize() + totalSize);
            }
        }
        updateSizeText(totalSize);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(savedSizeText, "scaleX", 0f, 1f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(savedSizeText, "scaleY", 0f, 1f);
        animatorX.setInterpolator(new SpringInterpolator(0.2, 12));
        animatorY.setInterpolator(new SpringInterpolator(0.2, 12));
        animatorX.setStartDelay(600);
        animatorY.setStartDelay(600);
        animatorX.setDuration(600);
        animatorY.setDuration(600);
        animatorX.start();
        animatorY.start();
        animatorX = ObjectAnimator.ofFloat(confirmIcon, "scaleX", 0.2f, 1f);
        animatorY = ObjectAnimator.ofFloat(confirmIcon, "scaleY", 0.2f, 1f);
        animatorX.setInterpolator(new SpringInterpolator(0.2, 12));
        animatorY.setInterpolator(new SpringInterpolator(0.2, 12));
        animatorX.setStartDelay(600);
        animatorY.setStartDelay(600);
        animatorX.setDuration(600);
        animatorY.setDuration(600);
        animatorX.start();
        animatorY.start();
        handler.sendMessageDelayed(handler.obtainMessage(ResultHandler.MSG_ANIMATE_LAYOUT), 1200);
    }

    /**
     * Second step, reached through the handler 1200 ms after animateResultIcons; it returns early
     * if the fragment has no activity. It runs five 600 ms animations together (container height,
     * icon scale, icon left and top margins, text bottom margin), then queues finishSetup to
     * arrive when they end.
     */
    private void animateLayoutToTop() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        //animate background container height to icon height
        ValueAnimator heightValueAnimator = ValueAnimator.ofFloat(infoContainer.getHeight(),
                containerMargin * 2 + confirmIcon.getHeight() * 0.35f);
        heightValueAnimator.setInterpolator(new DecelerateInterpolator());
        heightValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = infoContainer.getLayoutParams();
                float height = (float) animation.getAnimatedValue();
                params.height = Math.round(height);
                infoContainer.setLayoutParams(params);
            }
        });
        heightValueAnimator.setDuration(600);
        heightValueAnimator.start();

        //0.35 size of confirm icon
        final int width = confirmIcon.getWidth();
        final int padding = confirmIcon.getPaddingLeft();
        final int top = confirmIcon.getTop();
        final int left = confirmIcon.getLeft();

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0.35f);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                // Width and height are both derived from the captured width and truncated: 100 at
                // scale 0.35 gives 35, and a padding of 20 becomes 7.
                int size = (int) (width * scale);
                int pad = (int) (padding * scale);
                ViewGroup.LayoutParams params = confirmIcon.getLayoutParams();
                params.width = size;
                params.height = size;
                confirmIcon.setLayoutParams(params);
                confirmIcon.setPadding(pad, pad, pad, pad);
            }
        });
        valueAnimator.setDuration(600);
        valueAnimator.start();
        //translate icon to top
        savedSizeText.setVisibility(View.INVISIBLE);
        // The target left edge centres the row of small icon, containerMargin gap and text across
        // junkCleanView. Width 400, text 200, icon 100 (35 after scaling) and margin 20 give
        // (400-200-35-20)/2 = 72.5, rounded on each frame.
        ValueAnimator translateXAnimator = ValueAnimator.ofFloat(left, (junkCleanView.getWidth()
                - savedSizeText.getWidth() - confirmIcon.getWidth() * 0.35f - containerMargin) / 2f);
        translateXAnimator.setInterpolator(new DecelerateInterpolator());
        translateXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float leftMargin = (float) animation.getAnimatedValue();
                int margin = Math.round(leftMargin);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) confirmIcon.getLayoutParams();
                params.leftMargin = margin;
                Logger.log("CleanFragment", "yes leftMargin = " + params.leftMargin);
                confirmIcon.setLayoutParams(params);
            }
        });
        translateXAnimator.setDuration(600);
        translateXAnimator.start();

        // Moves the icon's top margin from its laid-out top to containerMargin, matching the
        // shrunken container's top gap.
        ValueAnimator translateYAnimator = ValueAnimator.ofInt(top, containerMargin);
        translateYAnimator.setInterpolator(new DecelerateInterpolator());
        translateYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int topMargin = (int) (animation.getAnimatedValue());
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) confirmIcon.getLayoutParams();
                params.topMargin = topMargin;
                confirmIcon.setLayoutParams(params);
            }
        });
        translateYAnimator.setDuration(600);
        // Only the end of the vertical move is used; its 600 ms matches the other animations, so
        // the layout has settled before the text is placed.
        translateYAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                savedSizeText.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Places the text after the small icon and the gap, using the stored full
                // iconWidth because the live width is now 35%. With the numbers above, 35 + 72.5 +
                // 20 = 127.5, truncated to 127.
                params.leftMargin = (int) (iconWidth * 0.35 +
                        ((infoContainer.getWidth() - savedSizeText.getWidth() -
                                iconWidth * 0.35 - containerMargin) / 2.0)
                        + containerMargin);
                // These fresh params drop the earlier top-margin placement, so the text is centred
                // vertically in the container instead.
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                savedSizeText.setLayoutParams(params);
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(savedSizeText, "alpha", 0f, 1f);
                alphaAnimator.setInterpolator(new DecelerateInterpolator());
                alphaAnimator.setDuration(300);
                alphaAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        translateYAnimator.start();

        // Animates from the text's current bottom margin to containerMargin.
        ValueAnimator bottomMarginAnimator = ValueAnimator.ofInt(
                ((RelativeLayout.LayoutParams) savedSizeText.getLayoutParams()).bottomMargin,
                containerMargin);
        bottomMarginAnimator.setInterpolator(new DecelerateInterpolator());
        bottomMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) savedSizeText.getLayoutParams();
                params.bottomMargin = (int) animation.getAnimatedValue();
                savedSizeText.setLayoutParams(params);
            }
        });
        bottomMarginAnimator.setDuration(600);
        bottomMarginAnimator.start();

        // Delayed 600 ms to coincide with the end of the animations above.
        handler.sendMessageDelayed(handler.obtainMessage(ResultHandler.MSG_FINISH_SETUP), 600);
    }

    /**
     * Final step, skipped if the activity is gone or finishing. It hands the shrunken header to a
     * CleanResultAdapter for the RecyclerView, then may show the rate dialog and reports the
     * result screen to StatisticManager.
     */
    private void finishSetup() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // A View can have only one parent, and adding one that still has a parent throws, so the
        // header is detached before the adapter receives it.
        if (infoContainer != null && infoContainer.getParent() != null) {
            ViewGroup parent = (ViewGroup) infoContainer.getParent();
            if (parent != null) {
                parent.removeView(infoContainer);
            }
        }
        resultAdapter = new CleanResultAdapter(getActivity(), infoContainer);
        recyclerView.setAdapter(resultAdapter);
        RateUsHelper.create(getContext()).maybeShowRateDialog(getContext());
        //report StatisticManager event
        StatisticManager.reportShowCleanResult(getActivity());
    }

    /**
     * Holds the fragment through a WeakReference so pending delayed messages do not keep it in
     * memory; if the fragment has been collected, the message is dropped.
     */
    private static final class ResultHandler extends Handler {
        /**
         * Only these two codes are acted on; any other what value is ignored by handleMessage.
         */
        private static final int MSG_ANIMATE_LAYOUT = 1001;
        private static final int MSG_FINISH_SETUP = 1002;
        private WeakReference<CleanResultFragment> fragmentRef;

        public ResultHandler(CleanResultFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CleanResultFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case MSG_ANIMATE_LAYOUT:
                    fragment.animateLayoutToTop();
                    break;
                case MSG_FINISH_SETUP:
                    fragment.finishSetup();
                    break;
            }
        }
    }

    /**
     * Builds the text as label, number and unit, each span covering exactly its appended piece.
     * The label and a space use BoostNormalText, the formatted number uses BoostNumberText, and a
     * space plus the unit uses BoostNormalText. Without a context the text is left unchanged,
     * since the styles need one.
     */
    private void updateSizeText(final long freed) {
        if (getContext() == null) {
            return;
        }
        String[] size = SizeFormatter.formatSize(freed);
        TextAppearanceSpan labelStyle = new TextAppearanceSpan(getContext(),
                R.style.BoostNormalText);
        TextAppearanceSpan numberStyle = new TextAppearanceSpan(getContext(),
                R.style.BoostNumberText);
        TextAppearanceSpan unitStyle = new TextAppearanceSpan(getContext(),
                R.style.BoostNormalText);
        SpannableStringBuilder builder = new SpannableStringBuilder();

        int start = builder.length();
        builder.append(cleanedLabel + " ");
        builder.setSpan(labelStyle, start, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        start = builder.length();
        builder.append(size[0]);
        builder.setSpan(numberStyle, start, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        start = builder.length();
        builder.append(" " + size[1]);
        builder.setSpan(unitStyle, start, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        savedSizeText.setText(builder);
    }
}
