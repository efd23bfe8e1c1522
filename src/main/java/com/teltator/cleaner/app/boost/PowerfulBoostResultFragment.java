/*
 * Stops the apps the user selected in the running-services scan and then shows the result screen
 * for that boost. onCreateView keeps only the selected scanned apps, writes their count into the
 * summary text, registers with PowerBoostManager and starts the boost with this fragment as the
 * BoostListener. onAppStopped either pauses 800 ms through messageHandler or moves straight on to
 * the next app, and onFinished runs the reveal animation. That animation shrinks the check icon
 * and the info container into a compact row, and 600 ms later ResultHandler calls setupAdapter,
 * which moves the container into the RecyclerView's adapter. With no selected apps nothing is
 * boosted and onFinished is reached through a delayed message.
 */
package com.teltator.cleaner.app.boost;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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
import com.teltator.cleaner.app.adapters.BoostResultAdapter;
import com.teltator.cleaner.helpers.BoostTracker;
import com.teltator.cleaner.models.PowerBoostManager;
import com.teltator.cleaner.models.Refreshable;
import com.teltator.cleaner.models.RunningServicesScanner;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PowerfulBoostResultFragment extends Fragment implements PowerBoostManager.BoostListener, Refreshable {
    /**
     * The first three codes are handled only by messageHandler; MESSAGE_TYPE_SETUP_ADAPTER is
     * handled only by ResultHandler.
     */
    private static final int MESSAGE_TYPE_BOOST_NEXT = 0;
    private static final int MESSAGE_TYPE_CANCEL_BOOST = 1;
    private static final int MESSAGE_TYPE_FINISHED_BOOST = 2;
    private static final int MESSAGE_TYPE_SETUP_ADAPTER = 2002;

    private TextView memoryText;
    private ImageView yesIcon;
    private RelativeLayout infoContainer;
    /**
     * Vertical margin from resources, used as the gap around the icon and the text in both the
     * centred and the compact layouts.
     */
    private int containerMargin;

    private BoostResultAdapter resultAdapter;
    private RecyclerView recyclerView;

    /**
     * Base spacing in pixels for the list item decoration; side insets use twice this value.
     */
    private int cardSpace;

    private BoostTracker boostTracker;

    private ResultHandler resultHandler;

    /**
     * Icon width measured at the first layout, before any shrinking; the end of the reveal
     * animation uses it to place the text beside the scaled icon.
     */
    private int iconWidth;

    /**
     * Bound to the looper of the thread that constructs the fragment. Messages that arrive after
     * the fragment is removed or detached are dropped.
     */
    private Handler messageHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }

            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_TYPE_BOOST_NEXT:
                    PowerBoostManager.boostNext();
                    break;

                case MESSAGE_TYPE_CANCEL_BOOST:
                    PowerBoostManager.cancel();
                    break;

                case MESSAGE_TYPE_FINISHED_BOOST:
                    onFinished();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Holds the fragment only weakly, so a pending delayed message does not keep a destroyed
     * fragment alive; if the fragment has been collected, the message is ignored.
     */
    private static final class ResultHandler extends Handler {
        private WeakReference<PowerfulBoostResultFragment> fragmentRef;

        public ResultHandler(PowerfulBoostResultFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PowerfulBoostResultFragment fragment = fragmentRef.get();

            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_TYPE_SETUP_ADAPTER:
                    fragment.setupAdapter();
                    break;

                default:
                    break;
            }
        }
    }

    public PowerfulBoostResultFragment() {
    }

    public static PowerfulBoostResultFragment newInstance() {
        return new PowerfulBoostResultFragment();
    }

    /**
     * Refreshing this screen does not rescan; it cancels whatever boost the manager is running.
     */
    @Override
    public void refresh() {
        PowerBoostManager.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_powerful_boost_result, container, false);
        Logger.debug("PowerfulBoostResultFragment", "onCreateView: ");
        memoryText = (TextView) rootView.findViewById(R.id.memory_available);
        yesIcon = (ImageView) rootView.findViewById(R.id.yes);
        infoContainer = (RelativeLayout) rootView.findViewById(R.id.boost_info_container);
        containerMargin = getContext().getResources().getDimensionPixelSize(R.dimen.boost_info_container_vertical_margin);
        cardSpace = getResources().getDimensionPixelSize(R.dimen.card_space);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Item 0 is the header and sits flush, with no top or side inset. Each later item
                // gets cardSpace on top and 2*cardSpace on each side, and the last item gets
                // 2*cardSpace at the bottom. With cardSpace = 8 and three items, item 1 gets top
                // 8, sides 16, bottom 8, and item 2 gets bottom 16.
                int position = parent.getChildAdapterPosition(view);
                int count = parent.getAdapter().getItemCount();
                outRect.top = position == 0 ? 0 : cardSpace;
                outRect.left = outRect.right = position == 0 ? 0 : cardSpace * 2;
                outRect.bottom = position == count - 1 ? cardSpace * 2 : cardSpace;
            }
        });
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first, so the centring below runs once, on the first
                // layout pass; older platforms only offer the deprecated removal method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Centres the icon and the text as one block inside the container. With container
                // 1000x400, icon 200x200, containerMargin 16 and text height 40: topMargin =
                // (400-200-32-40)/2 = 64 and leftMargin = (1000-200)/2 = 400, both then shifted by
                // the container's own left and top.
                int topMargin = (infoContainer.getHeight() - yesIcon.getHeight() - containerMargin * 2 - memoryText.getHeight()) / 2;
                int leftMargin = (infoContainer.getWidth() - yesIcon.getWidth()) / 2;
                Logger.debug("PowerfulBoostResultFragment", "onGlobalLayout: " + topMargin + "    " + yesIcon.getHeight());

                RelativeLayout.LayoutParams yesParams = new RelativeLayout.LayoutParams(yesIcon.getWidth(), yesIcon.getHeight());
                yesParams.setMargins(leftMargin+infoContainer.getLeft(), topMargin+infoContainer.getTop(), 0, 0);
                yesIcon.setLayoutParams(yesParams);

                iconWidth = yesParams.width;

                RelativeLayout.LayoutParams memoryTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Places the text 2*containerMargin below the bottom of the icon, centred
                // horizontally.
                memoryTextParams.setMargins(0, topMargin + infoContainer.getTop() + yesIcon.getHeight()+containerMargin*2, 0, 0);
                memoryTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                memoryText.setLayoutParams(memoryTextParams);
            }
        });

        List<RunningAppInfo> scannedApps = RunningServicesScanner.getScannedApps();
        List<RunningAppInfo> appList = new ArrayList<>();
        // Only apps whose selected flag is set are boosted; the scanner's list itself is not
        // changed here.
        if (!scannedApps.isEmpty()) {
            for (RunningAppInfo appInfo : scannedApps) {
                if (appInfo.selected) {
                    appList.add(appInfo);
                }
            }
        }

        showAppCount(appList.size());
        resultHandler = new ResultHandler(this);
        boostTracker = new BoostTracker();


        // Registration comes before startBoost and is undone in onDestroyView.
        PowerBoostManager.register(getContext());
        if (!appList.isEmpty()) {
            boostTracker.init(getContext(), "PowerBoost", this);
            boostTracker.showInWindow(getContext());
            PowerBoostManager.startBoost(appList, this);
        } else {
            // With nothing to stop, the result screen still appears, after a short pause, through
            // the same onFinished path.
            messageHandler.sendEmptyMessageDelayed(MESSAGE_TYPE_FINISHED_BOOST, 800L);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (resultAdapter != null) {
            resultAdapter.release();
        }
        PowerBoostManager.unregister(getContext());
        // The scanned list is cleared, so a later visit needs a new scan to find apps again.
        RunningServicesScanner.clearScannedApps();
        boostTracker.finish("power boost destroy");
        resultHandler = null;
    }

    @Override
    public void onProgress(RunningAppInfo app, int pos, int total) {
        Logger.debug("PowerfulBoostResultFragment", "onStopApp: " + app.appName);
        boostTracker.updateProgress(app, pos, total);
    }

    @Override
    public void onAppStopped(RunningAppInfo app) {
        Logger.debug("PowerfulBoostResultFragment", "onAppStopped: " + app.appName);
        boostTracker.advance();
        // While the tracker is showing, each next app is started after an 800 ms pause. Any
        // pending request is removed first, so only one boost-next message is queued at a time.
        if (boostTracker.isShowing() && messageHandler != null) {
            if (messageHandler.hasMessages(MESSAGE_TYPE_BOOST_NEXT)) {
                messageHandler.removeMessages(MESSAGE_TYPE_BOOST_NEXT);
            }
            messageHandler.sendEmptyMessageDelayed(MESSAGE_TYPE_BOOST_NEXT, 800L);
        } else {
            PowerBoostManager.boostNext();
        }
    }

    @Override
    public void onFinished() {
        Logger.debug("PowerfulBoostResultFragment", "onFinish()");
        boostTracker.finish("power boost finished");
        startRevealResultAnim();
    }

    @Override
    public void onInterrupted() {
        Logger.debug("PowerfulBoostResultFragment", "onInterrupt()");
        boostTracker.finish("power boost finished");
        // The activity is only finished while the fragment is still attached to one.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void startRevealResultAnim() {
        Logger.debug("PowerfulBoostResultFragment", "onStartRevealResultAnim");
        // Returns when the views are not bound.
        if (yesIcon == null || infoContainer == null || memoryText == null) {
            return;
        }

        yesIcon.setVisibility(View.VISIBLE);

        // The container collapses to the height of the shrunk icon plus margins above and below: a
        // 200 px icon with containerMargin 16 gives 200*0.35 + 32 = 102 px.
        ValueAnimator heightAnim = ValueAnimator.ofFloat(infoContainer.getHeight(), yesIcon.getHeight() * 0.35f + containerMargin * 2);
        heightAnim.setInterpolator(new DecelerateInterpolator());
        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = infoContainer.getLayoutParams();
                layoutParams.height = Math.round((float) animation.getAnimatedValue());
                infoContainer.setLayoutParams(layoutParams);

                Logger.debug("PowerfulBoostResultFragment", "boostInfoContainer height = " + layoutParams.height);
            }
        });
        heightAnim.setDuration(600L);
        heightAnim.start();

        // Size, padding and position are read once, before any animator changes them, so each
        // update scales from the original values.
        final int width = yesIcon.getWidth();
        final int padding = yesIcon.getPaddingLeft();
        final int topMargin = yesIcon.getTop();
        final int leftMargin = yesIcon.getLeft();
        ValueAnimator sizeAnim = ValueAnimator.ofFloat(1f, 0.35f);
        sizeAnim.setInterpolator(new DecelerateInterpolator());
        sizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Width and height both take the scaled width, so the icon stays square. A 200 px
                // icon with 20 px padding ends at 70 px with 7 px padding.
                int newWidth = (int) (width * value);
                int newPadding = (int) (padding * value);
                ViewGroup.LayoutParams layoutParams = yesIcon.getLayoutParams();
                layoutParams.width = newWidth;
                layoutParams.height = newWidth;
                yesIcon.setLayoutParams(layoutParams);
                Logger.debug("PowerfulBoostResultFragment", "yes height = " + layoutParams.height);
                yesIcon.setPadding(newPadding, newPadding, newPadding, newPadding);
            }
        });
        sizeAnim.setDuration(600L);
        sizeAnim.start();

        // Moves the icon from its centred top to containerMargin.
        ValueAnimator topMarginAnim = ValueAnimator.ofInt(topMargin, containerMargin);
        topMarginAnim.setInterpolator(new DecelerateInterpolator());
        topMarginAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int top = (int) animation.getAnimatedValue();
                // The cast relies on the icon holding RelativeLayout params, which onGlobalLayout
                // installed.
                RelativeLayout.LayoutParams yesParams = (RelativeLayout.LayoutParams) yesIcon.getLayoutParams();
                yesParams.topMargin = top;
                Logger.debug("PowerfulBoostResultFragment", "yes topMargin = " + yesParams.topMargin);
                yesIcon.setLayoutParams(yesParams);
            }
        });
        topMarginAnim.setDuration(600L);
        // All four animators last 600 ms and start together, so when this one ends the others have
        // also reached their end values.
        topMarginAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                memoryText.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams memoryTextParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Puts the text containerMargin to the right of the shrunk icon. With container
                // 1000, text 300, iconWidth 200 and margin 16, the icon's left is 307 and the
                // text's left is 70 + 307 + 16 = 393.
                memoryTextParams.leftMargin = (int) (iconWidth * 0.35 +
                        (infoContainer.getWidth() - memoryText.getWidth() - iconWidth * 0.35 - containerMargin) / 2 + containerMargin);
                memoryTextParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                memoryText.setLayoutParams(memoryTextParams);

                ObjectAnimator memoryAnim = ObjectAnimator.ofFloat(memoryText, "alpha", 0f, 1f);
                memoryAnim.setInterpolator(new DecelerateInterpolator());
                memoryAnim.setDuration(300L);
                memoryAnim.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Centres the row of shrunk icon, gap and text horizontally: (1000 - 300 - 70 - 16)/2 =
        // 307 in the example above.
        float targetLeft = (infoContainer.getWidth() - memoryText.getWidth() - yesIcon.getWidth() * 0.35f - containerMargin) / 2;
        ValueAnimator leftMarginAnim = ValueAnimator.ofFloat(leftMargin, targetLeft);
        leftMarginAnim.setInterpolator(new DecelerateInterpolator());
        leftMarginAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int left = Math.round((float) animation.getAnimatedValue());
                RelativeLayout.LayoutParams yesParams = (RelativeLayout.LayoutParams) yesIcon.getLayoutParams();
                yesParams.leftMargin = left;
                Logger.debug("PowerfulBoostResultFragment", "yes leftMargin = " + yesParams.leftMargin);
                yesIcon.setLayoutParams(yesParams);
            }
        });
        leftMarginAnim.setDuration(600L);
        leftMarginAnim.start();

        topMarginAnim.start();

        // The 600 ms delay matches the animations, so the list is built once they have finished. A
        // new handler is created if onDestroyView has already cleared the field.
        if (resultHandler != null) {
            resultHandler.sendMessageDelayed(
                    resultHandler.obtainMessage(MESSAGE_TYPE_SETUP_ADAPTER),
                    600L
            );
        } else {
            resultHandler = new ResultHandler(this);
            resultHandler.sendEmptyMessageDelayed(
                    MESSAGE_TYPE_SETUP_ADAPTER, 600L
            );
        }
    }

    private void setupAdapter() {
        // Skips building the list when the activity is gone or closing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        StatisticManager.reportShowPowerBoostResult(getActivity());

        if (infoContainer != null && infoContainer.getParent() != null) {
            // 先把boostInfoContainer从父布局移走，再交给adapter
            ViewGroup parent = (ViewGroup) infoContainer.getParent();
            if (parent != null) {
                parent.removeView(infoContainer);
            }
        }

        // The detached container is handed to the adapter, which item 0's zero insets in the
        // decoration treat as a header.
        resultAdapter = new BoostResultAdapter(getActivity(), infoContainer);
        if (recyclerView != null) {
            recyclerView.setAdapter(resultAdapter);
        }
    }

    /**
     * Builds the summary text as the "disabled" label, then the count, then the app word, each
     * range with its own text style.
     */
    private void showAppCount(int count) {
        if (getContext() != null) {
            // Two separate normal-style spans are needed because setting the same span object
            // again on a Spannable moves it instead of adding a second range.
            TextAppearanceSpan normalTextSpan = new TextAppearanceSpan(getContext(), R.style.BoostNormalText);
            TextAppearanceSpan numberTextSpan = new TextAppearanceSpan(getContext(), R.style.BoostNumberText);
            TextAppearanceSpan normalTextSpan2 = new TextAppearanceSpan(getContext(), R.style.BoostNormalText);

            SpannableStringBuilder builder = new SpannableStringBuilder();

            int start = builder.length();
            builder.append(getString(R.string.disabled));
            builder.setSpan(normalTextSpan, start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            start = builder.length();
            builder.append(String.valueOf(count));
            builder.setSpan(numberTextSpan, start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            start = builder.length();
            // Zero and one both use the singular string; two or more use the plural.
            if (count <= 1) {
                builder.append(getString(R.string.power_boost_app));
            } else {
                builder.append(getString(R.string.power_boost_apps));
            }
            builder.setSpan(normalTextSpan2, start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            memoryText.setText(builder);
        }
    }

}
