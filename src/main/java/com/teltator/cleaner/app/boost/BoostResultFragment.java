/*
 * Shows the result screen after a memory boost. It loads the boost history entries, totals the
 * memory of the selected apps, starts the cleaner once the layout is measured, and plays a staged
 * animation that ends in a result list. Two events gate the final stage: a delayed timer sets
 * midAnimDone and a finish message sets resultReady, and whichever arrives second starts it.
 * ResultHandler then chains the steps on the main thread. AFTER_BOOST_EFFECT_BEGIN shrinks the
 * info container and the check mark and slides the freed-memory text beside them, and
 * SHOW_APP_LIST then hands the container to the list adapter.
 */
package com.teltator.cleaner.app.boost;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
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
import com.teltator.cleaner.app.activities.DoBoostActivity;
import com.teltator.cleaner.app.adapters.BoostResultAdapter;
import com.teltator.cleaner.app.dialogs.RateUsHelper;
import com.teltator.cleaner.app.views.widgets.BoostRotateAnimationView;
import com.teltator.cleaner.app.views.widgets.SpringInterpolator;
import com.teltator.cleaner.app.views.widgets.StarCircleView;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.BoostHistory;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BoostResultFragment extends Fragment {
  private static final String TAG = "BoostResultFragment";

  /**
   * Message codes handled by ResultHandler. Within this class only AFTER_BOOST_EFFECT_BEGIN and
   * SHOW_APP_LIST are sent; the other two can only arrive through holders of the handler passed to
   * the cleaner.
   */
  private static final int AFTER_BOOST_EFFECT_BEGIN = 1001;

  private static final int SHOW_APP_LIST = 1002;

  private static final int START_MID_ANIM_TIMER = 3;

  private static final int BOOST_FINISHED = 5;

  /**
   * Delay in milliseconds between the START_MID_ANIM_TIMER message and midAnimDone being set.
   */
  private static final int MID_ANIM_DURATION = 4800;

  /**
   * Start delay for the check mark's spring scale-in. With the 600 ms duration, the scale-in ends
   * 1400 ms after the final stage starts.
   */
  private static final int CLOSE_DELAY = 800;

  private static final int TEXT_CHANGE_TIME = 300;

  private static final int EXPAND_ANIMATION_DURATION = 600;

  private static final float SPRING_TENSION = 12;

  /**
   * Factor by which the check mark shrinks in playResultAnimations. It is also used to size the
   * collapsed container and to place the text beside the shrunken mark.
   */
  private static final float MEMORY_TEXT_SIZE_RATIO = 0.35f;

  private BoostRotateAnimationView rotateAnimView;

  private TextView memoryText;

  private ImageView checkIcon;

  private RelativeLayout infoContainer;

  private ImageView rocketView;

  private StarCircleView starView;

  private RecyclerView appList;

  private BoostResultAdapter appAdapter;

  /**
   * Holds every history entry, selected or not. The whole list goes to the cleaner, while only
   * selected entries count toward freedBytes and the rotating view.
   */
  private List<RunningAppInfo> runningApps = new ArrayList<>();

  private ResultHandler resultHandler;

  private ValueAnimator counterAnimator;

  /**
   * Sum of memorySize over the selected apps. It is multiplied by 1024 everywhere it is shown or
   * stored.
   */
  private long freedBytes = 0;

  /**
   * Gates for startFinalAnimations: each is set once by its own event, and the final stage needs
   * both.
   */
  private boolean midAnimDone = false;
  private boolean resultReady = false;

  private float rocketFlyingDistance;

  private int infoContainerVerticalMargin;

  private String infoContainerTitle;

  private int cardSpace;

  /**
   * Check mark width fixed in the first layout pass. It is read later to place the memory text
   * after the mark has shrunk.
   */
  private int checkWidth;

  private String freeLabel;

  public static BoostResultFragment newInstance() {
    return new BoostResultFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    DoBoostActivity actBase = (DoBoostActivity)getActivity();
    if(actBase != null) {
      actBase.getSupportActionBar().hide();
    }
    final View rootView = inflater.inflate(R.layout.fragment_boost_result, container, false);
    rotateAnimView = (BoostRotateAnimationView) rootView.findViewById(R.id.boost_rotate_anim_view);
    memoryText = (TextView)rootView.findViewById(R.id.memory_available);
    checkIcon = (ImageView)rootView.findViewById(R.id.yes);
    infoContainer = (RelativeLayout)rootView.findViewById(R.id.boost_info_container);
    rocketView = (ImageView)rootView.findViewById(R.id.boost_rocket);
    starView = (StarCircleView)rootView.findViewById(R.id.boost_star);

    rocketFlyingDistance = getContext().getResources().getDimensionPixelSize(R.dimen.boost_rocket_flying_distance);
    infoContainerVerticalMargin = getContext().getResources().getDimensionPixelSize(R.dimen.boost_info_container_vertical_margin);
    infoContainerTitle = getContext().getResources().getString(R.string.mem_info_container);
    cardSpace = getResources().getDimensionPixelSize(R.dimen.card_space);

    appList = (RecyclerView)rootView.findViewById(R.id.recycler_view);
    appList.setLayoutManager(new LinearLayoutManager(getContext()));
    appList.addItemDecoration(new RecyclerView.ItemDecoration(){

      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The first item gets no top or side inset. Every other item is inset by one cardSpace on
        // top and two on each side. The last item gets two cardSpace at the bottom and the rest
        // one, so a single-item list still ends with a double gap.
        super.getItemOffsets(outRect, view, parent, state);
        int index = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        outRect.top = (index == 0) ? 0 : (cardSpace);
        outRect.right = (index == 0) ? 0 : cardSpace*2;
        outRect.left = (index == 0) ? 0 : cardSpace*2;
        outRect.bottom = (index == itemCount - 1) ? cardSpace*2 : cardSpace;

      }
    });

    runningApps.clear();
    // Re-reading the entries on each view creation keeps the list and the total from piling up
    // when the view is recreated.
    runningApps.addAll(BoostHistory.getInstance().getEntries());

    freedBytes = 0;
    PackageManager pm = getActivity().getPackageManager();
    for (RunningAppInfo app: runningApps) {
      if (app.selected) {
        freedBytes += app.memorySize;
      }
      // Icons are loaded for every entry, not just the selected ones.
      app.icon = app.getAppInfo().loadIcon(pm);
    }

    List<RunningAppInfo> apps = new ArrayList<RunningAppInfo>();
    for (RunningAppInfo app : runningApps) {
      if (app.selected) {
        apps.add(app);
      }
    }
    rotateAnimView.setRunningApps(apps);

    resultHandler = new ResultHandler(this);

    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT >= 16) {
          // The listener removes itself, so the cleaner starts and the check mark is placed only
          // after the first measured layout. Views report zero sizes before that. The method name
          // differs below API 16.
          rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        MemoryScanner.MemoryCleaner.clean(runningApps, resultHandler);

        // Centres the check mark in the container, leaving room for the memory text and both
        // margins. For example, a 600 px container with a 200 px mark, 20 px margins and 40 px
        // text gives (600-200-40-40)/2 = 160 px. A 400 px wide container gives (400-200)/2 = 100
        // px. Both values are shifted by the rotating view's offset.
        int verticalPadding = (infoContainer.getHeight() - checkIcon.getHeight() - infoContainerVerticalMargin*2 - memoryText.getHeight())/2;
        int leftMargin = (infoContainer.getWidth() - checkIcon.getWidth())/2;
        RelativeLayout.LayoutParams checkLayoutParam = new RelativeLayout.LayoutParams(checkIcon.getWidth(), checkIcon.getHeight());
        checkLayoutParam.setMargins(leftMargin + rotateAnimView.getLeft(), verticalPadding + rotateAnimView.getTop(), 0, 0);
        checkIcon.setLayoutParams(checkLayoutParam);
        checkWidth = checkLayoutParam.width;
      }
    });

    // Counts up from zero to the scaled total over 500 ms, using the two-line wrap format for each
    // frame.
    counterAnimator = ValueAnimator.ofFloat(0, freedBytes * 1024l);
    counterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        updateFreedText(Math.round((float) animation.getAnimatedValue()), true);
      }
    });
    counterAnimator.setDuration(500);

    return rootView;
  }

  private void startMidAnimTimer() {
    // Posted on the main looper, so midAnimDone and the gate check run on the same thread as the
    // handler messages.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        midAnimDone = true;
        startFinalAnimations();

        Logger.log(TAG, "midAnimDurationFlag = true");
      }
    }, MID_ANIM_DURATION);
  }

  private void onBoostFinished() {
    if ( getContext() != null ) {
      AppDatabase appDatabase = new AppDatabase(getContext());
      if ( appDatabase != null ) {
        long totalFreed = appDatabase.getFreedBytes();
        // The sum of the stored total and this run is passed to setFreedBytes. resultReady below
        // is set even when there is no context.
        totalFreed += (freedBytes * 1024l);
        appDatabase.setFreedBytes(totalFreed);
      }
    }

    // Setting the flag before calling the gate means the final stage starts here if the timer has
    // already fired, and otherwise from the timer's runnable.
    resultReady = true;
    startFinalAnimations();
  }

  // Runs only once both the boost result and the middle animation are done.
  private void startFinalAnimations() {
    if (!resultReady || !midAnimDone) {
      return;
    }

    rotateAnimView.start();
    counterAnimator.start();

    // The check mark springs from 20% to full size. AFTER_BOOST_EFFECT_BEGIN is sent at 1200 ms,
    // before the 1400 ms scale-in has finished.
    ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(checkIcon, "scaleX", 0.2f, 1.0f);
    ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(checkIcon, "scaleY", 0.2f, 1.0f);
    scaleXAnim.setInterpolator(new SpringInterpolator(0.2, SPRING_TENSION));
    scaleYAnim.setInterpolator(new SpringInterpolator(0.2, SPRING_TENSION));
    scaleXAnim.setStartDelay(CLOSE_DELAY);
    scaleYAnim.setStartDelay(CLOSE_DELAY);
    scaleXAnim.setDuration(EXPAND_ANIMATION_DURATION);
    scaleYAnim.setDuration(EXPAND_ANIMATION_DURATION);
    scaleXAnim.start();
    scaleYAnim.start();

    resultHandler.sendMessageDelayed(resultHandler.obtainMessage(AFTER_BOOST_EFFECT_BEGIN), 1200L);
  }

  /**
   * Holds the fragment only weakly, so queued messages do not keep a destroyed fragment alive. A
   * message that arrives after the fragment is collected is dropped. The no-argument Handler binds
   * to the looper of the creating thread, which is the thread running onCreateView.
   */
  private static final class ResultHandler extends Handler {
    private WeakReference<BoostResultFragment> fragmentRef;

    public ResultHandler(BoostResultFragment fragment) {
      super();
      fragmentRef = new WeakReference<BoostResultFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      BoostResultFragment fragment = fragmentRef.get();

      if (fragment == null) {
        return;
      }

      switch (msg.what) {
        case AFTER_BOOST_EFFECT_BEGIN: {
          fragment.playResultAnimations();
          break;
        }
        case SHOW_APP_LIST: {
          fragment.showAppList();
          break;
        }
        case BOOST_FINISHED: {
          fragment.onBoostFinished();
          break;
        }
        case START_MID_ANIM_TIMER:{
          fragment.startMidAnimTimer();
          break;
        }
        default:
          break;
      }
    }
  }

  private void playResultAnimations() {
    DoBoostActivity actBase = (DoBoostActivity)getActivity();
    if(actBase != null) {
      // Restores the action bar hidden in onCreateView. The container then collapses to two
      // margins plus the shrunken mark's height. For example, 20 px margins and a 200 px mark give
      // 40 + 70 = 110 px.
      actBase.getSupportActionBar().show();
    }
    ValueAnimator containerAnim = ValueAnimator.ofFloat(infoContainer.getHeight(), infoContainerVerticalMargin * 2 + checkIcon.getHeight() * MEMORY_TEXT_SIZE_RATIO);
    containerAnim.setInterpolator(new DecelerateInterpolator());
    containerAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        ViewGroup.LayoutParams params = infoContainer.getLayoutParams();
        params.height = Math.round((float) animation.getAnimatedValue());
        Logger.log(TAG, "boostInfoContainer.height = " + params.height);
        infoContainer.setLayoutParams(params);
      }
    });
    containerAnim.setDuration(EXPAND_ANIMATION_DURATION);
    containerAnim.start();

    // The starting size, padding and position are captured before any animator runs, because the
    // listeners below rewrite the check mark's layout params on each frame.
    final float checkViewWidth = checkIcon.getWidth();
    final int checkViewPadding = checkIcon.getPaddingLeft();
    float topMargin = checkIcon.getTop();
    float leftMargin = checkIcon.getLeft();

    // Width and padding shrink together, and height is set equal to width to keep the mark square.
    // For example, 200 px with 16 px padding ends at 70 px and 5 px, since both values are
    // truncated to int.
    ValueAnimator checkViewAnim = ValueAnimator.ofFloat(1.0f, MEMORY_TEXT_SIZE_RATIO);
    checkViewAnim.setInterpolator(new DecelerateInterpolator());
    checkViewAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float)animation.getAnimatedValue();
        int width = (int)(checkViewWidth * value);
        int padding = (int)(value * checkViewPadding);
        ViewGroup.LayoutParams params = checkIcon.getLayoutParams();
        params.width = width;
        params.height = width;
        checkIcon.setLayoutParams(params);
        Logger.log(TAG, "yes height = " + params.height);
        checkIcon.setPadding(padding, padding, padding, padding);
      }
    });
    checkViewAnim.setDuration(EXPAND_ANIMATION_DURATION);
    checkViewAnim.start();

    // Sets the final single-line text while hidden and measures it unconstrained, so its measured
    // width is known for the margin maths before it is shown.
    memoryText.setVisibility(View.INVISIBLE);
    updateFreedText(freedBytes * 1024l, false);
    memoryText.measure(0, 0);

    // Moves the mark up from its centred position to the container's top margin.
    ValueAnimator topMarginAnim = ValueAnimator.ofInt((int) topMargin, infoContainerVerticalMargin);
    topMarginAnim.setInterpolator(new DecelerateInterpolator());
    topMarginAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int topMargin = (int)animation.getAnimatedValue();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)checkIcon.getLayoutParams();
        params.topMargin = topMargin;
        Logger.log(TAG, "yes marginTop = " + params.topMargin);
        checkIcon.setLayoutParams(params);
      }
    });
    topMarginAnim.setDuration(EXPAND_ANIMATION_DURATION);
    topMarginAnim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        memoryText.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the text after the shrunken mark and one margin, centring the mark and text as a
        // group. For example, a 200 px mark shrinks to 70 px. With a 400 px container, 150 px text
        // and a 20 px margin, (400-150-70-20)/2 = 80, so the text starts at 70 + 80 + 20 = 170 px.
        int leftMargin = (int)(checkWidth * 0.35 + (infoContainer.getWidth() - memoryText.getMeasuredWidth() - checkWidth * 0.35 - infoContainerVerticalMargin) / 2.0 + infoContainerVerticalMargin);
        params.leftMargin = leftMargin;
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        memoryText.setLayoutParams(params);
        ObjectAnimator memoryAnim = ObjectAnimator.ofFloat(memoryText, "alpha", 0.0f, 1.0f);
        memoryAnim.setInterpolator(new DecelerateInterpolator());
        memoryAnim.setDuration(TEXT_CHANGE_TIME);
        memoryAnim.start();
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });

    // This is the matching left target for the mark. With the numbers above and a 400 px rotating
    // view, it is 80 px, so the mark spans 80 to 150 and the text starts 20 px later.
    // checkIcon.getWidth() still reports the pre-shrink width here because no layout pass has run
    // yet.
    ValueAnimator leftMarginAnim = ValueAnimator.ofFloat(leftMargin,
            (rotateAnimView.getWidth() - memoryText.getMeasuredWidth() - MEMORY_TEXT_SIZE_RATIO*checkIcon.getWidth() - infoContainerVerticalMargin) / 2);
    leftMarginAnim.setInterpolator(new DecelerateInterpolator());
    leftMarginAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int leftMargin = Math.round((float)animation.getAnimatedValue());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)checkIcon.getLayoutParams();
        params.leftMargin = leftMargin;
        Logger.log(TAG, "yes leftMargin = " + params.leftMargin);
        checkIcon.setLayoutParams(params);
      }
    });
    leftMarginAnim.setDuration(EXPAND_ANIMATION_DURATION);
    leftMarginAnim.start();

    topMarginAnim.start();

    // The delay equals the animation duration, so the list appears once the collapse has finished.
    resultHandler.sendMessageDelayed(resultHandler.obtainMessage(SHOW_APP_LIST), EXPAND_ANIMATION_DURATION);
  }

  private void showAppList() {
    // The delayed message can arrive after the activity is gone. In that case the container is
    // left in place and no adapter is created.
    if ( getActivity() == null || getActivity().isFinishing() ) {
      return;
    }
    // A view can have only one parent, so the container is detached before it is handed to the
    // adapter.
    if (infoContainer != null && infoContainer.getParent() != null) {
      ViewGroup group = (ViewGroup) infoContainer.getParent();
      if (group != null) {
        group.removeView(infoContainer);
      }
    }
    appAdapter = new BoostResultAdapter(getActivity(), infoContainer);
    appList.setAdapter(appAdapter);

    RateUsHelper.create(getContext()).maybeShowRateDialog(getContext());

    StatisticManager.reportShowBoostResult(getActivity());
  }

  /**
   * With escapeWrap set the text is "number unit", a line break, then the label, using the wrap
   * styles. Otherwise it is the label, the number and " unit" on one line. Each part gets its own
   * TextAppearanceSpan.
   */
  private void updateFreedText(long bytes, boolean escapeWrap) {
    if ( getContext() == null ) {
      return;
    }
    String[] pair = SizeFormatter.formatSize(bytes);
    // The label is re-read on each call, so the counter's frames and the final text share the same
    // string.
    freeLabel = getContext().getResources().getString(R.string.boost_free_label);

    int labelStyle = (escapeWrap ? R.style.BoostNormalWrapText : R.style.BoostNormalText);
    int numberStyle = (escapeWrap ? R.style.BoostNumberWrapText : R.style.BoostNumberText);
    int unitStyle = (escapeWrap ? R.style.BoostNormalWrapText : R.style.BoostNormalText);

    TextAppearanceSpan firstLinePart = new TextAppearanceSpan(getContext(), labelStyle);
    TextAppearanceSpan numPart = new TextAppearanceSpan(getContext(), numberStyle);
    TextAppearanceSpan thirdLinePart = new TextAppearanceSpan(getContext(), unitStyle);

    StringBuilder sb = new StringBuilder();
    SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
    int oldIndex = ssb.length();
    if (!escapeWrap) {
      sb.append(freeLabel);
      ssb.append(sb.toString());
    }
    // In wrap mode no label has been appended yet, so this range is empty.
    ssb.setSpan(firstLinePart, oldIndex, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

    oldIndex = ssb.length();
    if (escapeWrap) {
      sb.setLength(0);
      sb.append(pair[0]);
      ssb.append(sb.toString());
    } else {
      sb.setLength(0);
      sb.append(pair[0]);
      ssb.append(sb.toString());
    }
    ssb.setSpan(numPart, oldIndex, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

    oldIndex = ssb.length();
    ssb.append(" ").append(pair[1]);
    ssb.setSpan(thirdLinePart, oldIndex, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

    if (escapeWrap) {
      ssb.append("\n");
      int index = ssb.length();
      ssb.append(freeLabel);
      // Setting a span object that is already attached moves it, so the label style now covers the
      // trailing label instead of the empty range at the start.
      ssb.setSpan(firstLinePart, index, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
    memoryText.setText(ssb);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The adapter only exists if showAppList ran, so it may still be null here.
    if ( appAdapter != null ) {
      appAdapter.release();
    }
  }
}
