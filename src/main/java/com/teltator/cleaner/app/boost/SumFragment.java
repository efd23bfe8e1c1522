/*
 * Shows a summary page with the days since first launch and the total cleaned size, both animated
 * up from zero, above a list filled by SumAdapter and under a gradient header. onCreateView
 * registers with EventBus, which onDestroyView undoes, and paints the header once it has been laid
 * out; IntPair events repaint it with new colors. onResume refreshes the list and builds both
 * animators but starts only the size animator; setUserVisibleHint starts both when the page
 * becomes visible.
 */
package com.teltator.cleaner.app.boost;

import android.animation.ValueAnimator;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.SumAdapter;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.HeaderColorManager;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.cleaner.values.IntPair;
import com.teltator.utils.logging.Logger;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SumFragment extends Fragment {

  private View headerView;
  private TextView daysText;
  private TextView sizeText;
  private SumAdapter adapter;
  private RecyclerView recyclerView;
  /**
   * Rebuilt on each onResume and null until the first one runs.
   */
  private ValueAnimator daysAnimator;
  private ValueAnimator sizeAnimator;

  public static SumFragment newInstance() {
    return new SumFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    EventBus.getDefault().register(this);
    View root = inflater.inflate(R.layout.fragment_sum, container, false);
    headerView = root.findViewById(R.id.me_header);
    daysText = (TextView) root.findViewById(R.id.me_days);
    sizeText = (TextView) root.findViewById(R.id.me_space);
    adapter = new SumAdapter(getContext());
    recyclerView = (RecyclerView) root.findViewById(R.id.me_recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(adapter);
    // Paint the header gradient once its size is known
    headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        // Once the fragment has detached, the callback does nothing.
        if (getContext() != null) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Removed on the first call so the gradient is painted only once; later repaints come
            // from onEvent.
            headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          } else {
            //noinspection deprecation
            headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          }
          int topColor = HeaderColorManager.getInstance().getCurrentStartColor();
          int bottomColor = HeaderColorManager.getInstance().getCurrentEndColor();
          ShapeDrawable drawable = new ShapeDrawable(new RectShape());
          // The gradient runs diagonally from the top-left to the bottom-right corner using the
          // laid-out size, which is why painting waits for layout.
          Shader shader = new LinearGradient(0, 0, headerView.getWidth(), headerView.getHeight(),
              topColor, bottomColor, Shader.TileMode.CLAMP);
          drawable.getPaint().setShader(shader);
          headerView.setBackgroundDrawable(drawable);
        }
      }
    });

    return root;
  }

  @Override public void onResume() {
    super.onResume();

    AppDatabase database = new AppDatabase(getContext());
    if (adapter != null) {
      adapter.refresh();
    }
    long firstVisitInMillis = database.getFirstLaunchTime();
    long _24HInMillis = 1000 * 60 * 60 * 24;
    long diff = System.currentTimeMillis() - firstVisitInMillis;
    // Integer division plus one counts the first day as day 1, e.g. 36 hours after first launch
    // gives 129600000 / 86400000 = 1, shown as 2.
    long days = diff / _24HInMillis + 1;

    daysAnimator = ValueAnimator.ofFloat(0, days);
    daysAnimator.setDuration(500);
    daysAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        if (daysText != null && getContext() != null) {
          // Rounds the animated float to a whole number of days for display.
          daysText.setText(getContext().getString(R.string.me_days, Math.round((float) animation.getAnimatedValue())));
        }
      }
    });

    // The unit text is the second element returned by formatSize and is fixed for the whole
    // animation.
    String unit = SizeFormatter.formatSize(database.getTotalCleanedSize())[1];
    Logger.log("SumFragment", "total size = " + SizeFormatter.getSizeValue(database.getTotalCleanedSize()));
    sizeAnimator = ValueAnimator.ofFloat(0, (float) SizeFormatter.getSizeValue(database.getTotalCleanedSize()));
    sizeAnimator.setDuration(500);
    sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        if (sizeText != null && getContext() != null) {
          SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
          TextAppearanceSpan sizeSpan = new TextAppearanceSpan(getContext(), R.style.SumFragmentMemorySize);
          // The pattern groups thousands and keeps at most one decimal, e.g. 1234.56 becomes
          // 1,234.6.
          String numText = new DecimalFormat("#,##0.#").format(animation.getAnimatedValue());
          stringBuilder.append(numText + " ");
          stringBuilder.setSpan(sizeSpan, 0, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          // The number and its trailing space carry the size style; the unit span starts at this
          // offset, e.g. 5 for "12.5 ", and covers the appended space and unit.
          int spanLength = stringBuilder.length();
          TextAppearanceSpan unitSpan = new TextAppearanceSpan(getContext(),
              R.style.SumFragmentMemoryUnit);
          stringBuilder.append(" " + unit);
          stringBuilder.setSpan(unitSpan, spanLength, stringBuilder.length(),
              Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          sizeText.setText(stringBuilder);
        }
      }
    });
    // Only the size animator starts here; the days animator waits for setUserVisibleHint.
    sizeAnimator.start();
  }

    @Override public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The animators exist only once onResume has run; a pager can mark the page visible before.
        if (isVisibleToUser && daysAnimator != null) {
            daysAnimator.start();
            sizeAnimator.start();
        }
    }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(IntPair event) {
    // The event's first and second values become the gradient's start and end colors.
    if (headerView != null) {
      ShapeDrawable drawable = new ShapeDrawable(new RectShape());
      Shader shader = new LinearGradient(0, 0, headerView.getWidth(), headerView.getHeight(),
          event.first, event.second, Shader.TileMode.CLAMP);
      drawable.getPaint().setShader(shader);
      headerView.setBackgroundDrawable(drawable);
    }
  }
}
