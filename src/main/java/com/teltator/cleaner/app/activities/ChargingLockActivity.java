/*
 * Shows a lock-screen style charging screen. A two-page ViewPager opens on page 1, which holds
 * ChargingLockFragment. Swiping to the empty page 0 finishes the activity with a fade. The window
 * is flagged to show over the keyguard, dismiss it and keep the screen on, and the back key is
 * swallowed. start launches it from any context.
 */
package com.teltator.cleaner.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.awful.silence.R;
import com.teltator.cleaner.app.boost.ChargingLockFragment;
import com.teltator.utils.logging.Logger;

public class ChargingLockActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    protected ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;

    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, ChargingLockActivity.class);
        // Needed when ctx is not an activity, since starting an activity from such a context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back, so back never closes this screen; swiping to page 0 does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charging_lock);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new ChargingPagerAdapter(getSupportFragmentManager());
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
        // Opening on page 1 puts the empty page to the left, so the unlock gesture is a swipe to
        // the right.
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onAttachedToWindow() {
        final Window window = getWindow();
        // Added when the window is attached; these flags let the screen appear above the lock
        // screen and stay lit.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onAttachedToWindow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Logger.log("ChargingLockActivity", "onPageSelected position:" + position);
        // Page 0 is the empty page, and reaching it counts as unlocking.
        if (position == 0) {
            Logger.log("ChargingLockActivity", "unlock screen");
            finish();
            // Called right after finish, so the fade replaces the default exit animation.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public static class EmptyFragment extends Fragment {

        public static Fragment newInstance() {
            return new EmptyFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_empty, container, false);
        }

    }

    /**
     * getItem keeps each page's fragment in a field, so repeated calls for one position return the
     * same instance. FragmentPagerAdapter calls getItem only for pages its manager does not
     * already hold.
     */
    public class ChargingPagerAdapter extends FragmentPagerAdapter {

        private Fragment firstFragment;
        private Fragment secondFragment;

        public ChargingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (firstFragment == null) {
                        firstFragment = EmptyFragment.newInstance();
                    }
                    fragment = firstFragment;
                    break;
                case 1:
                    if (secondFragment == null) {
                        secondFragment = ChargingLockFragment.newInstance();
                    }
                    fragment = secondFragment;
                    break;
                default:
                    // Only positions 0 and 1 exist, matching getCount of 2; any other position
                    // throws.
                    throw new IllegalStateException("Invalid position :" + position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

}
