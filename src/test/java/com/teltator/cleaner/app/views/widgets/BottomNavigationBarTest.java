package com.teltator.cleaner.app.views.widgets;

import com.teltator.cleaner.AppTestCase;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.awful.silence.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The bar and a three-page pager wired as HomeMainActivity wires them: the bar follows swipes of
 * the pager and the pager follows taps on the bar.
 */
public class BottomNavigationBarTest extends AppTestCase {

    @Test
    public void barFollowsPagerAndPagerFollowsBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ViewPager viewPager = new ViewPager(activity);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        BottomNavigationBar bar = new BottomNavigationBar(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(viewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        activity.setContentView(root);

        bar.setItems(new int[]{R.mipmap.ic_navi_home, R.mipmap.ic_navi_tools, R.mipmap.ic_navi_more},
                new int[]{R.mipmap.ic_navi_home_selected, R.mipmap.ic_navi_tools_selected, R.mipmap.ic_navi_more_selected},
                new boolean[]{false, true, false});
        viewPager.addOnPageChangeListener(bar);
        bar.setOnItemSelectedListener(new BottomNavigationBar.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                viewPager.setCurrentItem(position, true);
            }
        });

        // The pager moves: the bar follows.
        viewPager.setCurrentItem(2);
        assertEquals(2, bar.getSelectedItemIndex());

        // The tools item is tapped: the pager follows.
        bar.getChildAt(1).performClick();
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals(1, bar.getSelectedItemIndex());
    }
}
