package com.teltator.cleaner.app.views.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Row of tab icons under the home pager. Each item has a normal and a selected icon and an
 * optional badge dot. The bar follows the pager as its page listener; a tap on an item selects it
 * and tells the OnItemSelectedListener, which moves the pager.
 */
public class BottomNavigationBar extends LinearLayout implements ViewPager.OnPageChangeListener {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    private int[] icons = new int[0];
    private int[] selectedIcons = new int[0];
    private boolean[] badges = new boolean[0];
    private ImageView[] iconViews = new ImageView[0];
    private View[] badgeViews = new View[0];
    private int selectedIndex = 0;
    private OnItemSelectedListener listener;

    public BottomNavigationBar(Context context) {
        this(context, null);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Builds one item per index of the three arrays, which must have the same length. The first
     * item starts selected.
     */
    public void setItems(int[] icons, int[] selectedIcons, boolean[] badges) {
        this.icons = icons;
        this.selectedIcons = selectedIcons;
        this.badges = badges;
        removeAllViews();
        iconViews = new ImageView[icons.length];
        badgeViews = new View[icons.length];
        int badgeSize = dp(8);
        for (int i = 0; i < icons.length; i++) {
            final int index = i;
            FrameLayout item = new FrameLayout(getContext());
            item.setClickable(true);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index, true);
                }
            });

            ImageView iconView = new ImageView(getContext());
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            item.addView(iconView, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));

            View badgeView = new View(getContext());
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            badgeView.setBackgroundDrawable(dot);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.CENTER);
            // Sits at the top right corner of the icon.
            badgeParams.leftMargin = dp(14);
            badgeParams.bottomMargin = dp(14);
            item.addView(badgeView, badgeParams);

            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            iconViews[i] = iconView;
            badgeViews[i] = badgeView;
        }
        if (selectedIndex >= icons.length) {
            selectedIndex = 0;
        }
        refresh();
    }

    /** Selects the item and tells the listener, as a tap does. */
    public void setSelectedItem(int index) {
        select(index, true);
    }

    /**
     * Selects the item without telling the listener and sets that item's badge flag, so
     * setSelectedItem(i, false) marks the item as seen.
     */
    public void setSelectedItem(int index, boolean badge) {
        if (index >= 0 && index < badges.length) {
            badges[index] = badge;
        }
        select(index, false);
    }

    public int getSelectedItemIndex() {
        return selectedIndex;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is told only when the selection changes, so a pager reporting back the page it
     * was just moved to does not start another move.
     */
    private void select(int index, boolean notify) {
        if (index < 0 || index >= icons.length) {
            return;
        }
        boolean changed = index != selectedIndex;
        selectedIndex = index;
        refresh();
        if (changed && notify && listener != null) {
            listener.onItemSelected(index);
        }
    }

    private void refresh() {
        for (int i = 0; i < iconViews.length; i++) {
            iconViews[i].setImageResource(i == selectedIndex ? selectedIcons[i] : icons[i]);
            badgeViews[i].setVisibility(badges[i] ? VISIBLE : GONE);
            iconViews[i].setSelected(i == selectedIndex);
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /** A page the user swiped to becomes the selected item. */
    @Override
    public void onPageSelected(int position) {
        select(position, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
