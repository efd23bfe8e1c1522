/*
 * Shows a tabbed app manager whose three pages are AppsInfoFragment instances made with arguments
 * 1, 2 and 3, held in a ViewPager kept in step with a TabLayout, plus a native ad banner and an
 * uninstall button. The uninstall button works through WhitelistManager's item list one package at
 * a time: uninstallNext opens the system uninstall screen for the first item, and onActivityResult
 * updates the whitelist for that package and calls uninstallNext again, so the chain runs until
 * the list is empty or an unhandled result code arrives. EventBus events of type Tag and CacheKey
 * show and enable the button; registration in onCreateView is undone in onDestroyView, which also
 * clears the whitelist and releases the ad.
 */
package com.teltator.cleaner.app.boost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.awful.silence.R;
import com.batmobi.BatBannerAd;
import com.teltator.cleaner.models.whitelist.WhitelistManager;
import com.teltator.cleaner.values.CacheKey;
import com.teltator.cleaner.values.Tag;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.ads.NativeAdWrapper;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * app management
 */

public class AppsMgrFragment extends Fragment {

    /**
     * Request code shared by startActivityForResult in uninstallPackage and the check in
     * onActivityResult; both read this same field, so they always match.
     */
    public static int REQUEST_UNINSTALL = 1;

    private ViewPager viewPager;

    private RelativeLayout nativeAdContainer;
    private NativeAdWrapper nativeAdHolder;
    private View uninstallButton;

    /**
     * Page fragments cached by TabPagerAdapter.getItem on first request, so later calls for the
     * same position return the same instance.
     */
    private AppsInfoFragment dateTabFragment;
    private AppsInfoFragment sizeTabFragment;
    private AppsInfoFragment nameTabFragment;

    /**
     * Re-read from WhitelistManager on every uninstallNext call rather than kept in step with it.
     */
    private ArrayList<String> packageList;
    /**
     * Package whose uninstall screen is open; onActivityResult reads it to decide which whitelist
     * item to update.
     */
    private String currentPackage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("xxx", "AppsMgrFragment onCreateView -- thread current id" + Thread.currentThread().getName());
        long startTime = System.currentTimeMillis();
        View rootView = inflater.inflate(R.layout.fragment_app_mgr, container, false);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.app_mgr_tab_date));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.app_mgr_tab_size));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.app_mgr_tab_name));
        // Tab taps drive the pager here; the TabLayoutOnPageChangeListener added below covers the
        // other direction, so swiping a page selects its tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        // Initializing ViewPager
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);

        // Creating TabPagerAdapter adapter
        TabPagerAdapter pagerAdapter = new TabPagerAdapter
                (getChildFragmentManager(), tabLayout.getTabCount());
        // With three pages, a limit of 3 keeps every page alive, so switching tabs never makes
        // FragmentStatePagerAdapter destroy and restore a page.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));


        uninstallButton = rootView.findViewById(R.id.uninstall_btn);
        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uninstallNext();
            }
        });

        Logger.log("xxx", "AppsMgrFragment onCreateView -- thread current id" + Thread.currentThread().getName() + " cost = " + (System.currentTimeMillis() - startTime));

        nativeAdContainer = (RelativeLayout) rootView.findViewById(R.id.native_ad_banner);


        Logger.log("xxx", "AppsMgrFragment onCreateView -- thread current id" + Thread.currentThread().getName() + " cost = " + (System.currentTimeMillis() - startTime));
        // The ad arrives asynchronously, possibly after the activity is gone, hence the finishing
        // check before touching views. Only ads of type "bat" are added to the container; any
        // other loaded ad is still kept in nativeAdHolder so onDestroyView can destroy it.
        NativeAdManager.getInstance(getActivity(), NativeAdManager.appManagerNative).requestNativeAd(getActivity(), new NativeAdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(NativeAdWrapper nativeAdWrapper) {
                Logger.log("AppsMgrFragment", "on bat adloaded callback");
                nativeAdHolder = nativeAdWrapper;
                if (nativeAdHolder != null) {
                    Logger.log("AppsMgrFragment", "mNativeHolderFirst != null");
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (nativeAdHolder.type.equals("bat")) {
                        Logger.log("AppsMgrFragment", "add bat medium");
                        nativeAdContainer.removeAllViews();
                        nativeAdContainer.addView(((BatBannerAd) nativeAdHolder.ad).getView());
                    }
                }
            }
        });

        // Paired with unregister in onDestroyView; greenrobot EventBus throws if the same
        // subscriber registers twice, so the two must stay balanced.
        EventBus.getDefault().register(this);

        Logger.log("xxx", "AppsMgrFragment onCreateView -- thread current id" + Thread.currentThread().getName() + " cost = " + (System.currentTimeMillis() - startTime));

        return rootView;
    }

    /**
     * The whitelist acts as a queue: index 0 is always the next package, so each result must take
     * that package off the list or the same package would be offered again. An empty list ends the
     * chain without reporting a statistic.
     */
    public void uninstallNext() {
        packageList = WhitelistManager.getInstance(getContext()).getItems();
        if (!packageList.isEmpty()) {
            StatisticManager.reportUninstall("uninstall_btn");
            currentPackage = packageList.get(0);
            uninstallPackage(currentPackage);
        }
    }

    /**
     * EXTRA_RETURN_RESULT makes the system uninstaller deliver a result code to onActivityResult.
     * For example, "com.example.app" becomes the URI "package:com.example.app".
     */
    public void uninstallPackage(String packageName) {
        Intent delIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        delIntent.setData(Uri.parse("package:" + packageName));
        delIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        startActivityForResult(delIntent, REQUEST_UNINSTALL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK calls dropItem; RESULT_CANCELED and RESULT_FIRST_USER (the uninstaller's
        // failure code) call removeItem; each then moves on to the next package. Any other result
        // code stops the chain with currentPackage still first in the list.
        if (requestCode == REQUEST_UNINSTALL) {
            if (resultCode == Activity.RESULT_OK) {
                WhitelistManager.getInstance(getContext()).dropItem(currentPackage);
                uninstallNext();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                WhitelistManager.getInstance(getContext()).removeItem(currentPackage);
                uninstallNext();
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                WhitelistManager.getInstance(getContext()).removeItem(currentPackage);
                uninstallNext();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("xxx", "AppsMgrFragment onResume -- thread current id" + Thread.currentThread().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here means a recreated view starts with an empty uninstall queue.
        WhitelistManager.getInstance(getContext()).clear();
        EventBus.getDefault().unregister(this);
        NativeAdManager.releaseInstance(getActivity(), NativeAdManager.appManagerNative);
        if (nativeAdHolder != null) {
            nativeAdHolder.destroy();
        }
    }

    /**
     * Tag events only ever make the button visible; nothing in this class hides it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Tag event) {
        if (uninstallButton != null)
            uninstallButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each CacheKey event re-reads the whitelist, enabling the button only while it holds at least
     * one item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CacheKey event) {
        if (uninstallButton != null)
            uninstallButton.setEnabled(WhitelistManager.getInstance(getContext()).getItems().size() > 0);
    }

    /**
     * Page count comes from the tab count at construction (3), and must match the positions
     * handled in getItem.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {

        int pageCount;

        public TabPagerAdapter(FragmentManager fm, int tabcount) {
            super(fm);
            this.pageCount = tabcount;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position outside 0–2 falls through to default and returns null.
            AppsInfoFragment fragment = null;
            switch (position) {
                case 0:
                    if (dateTabFragment == null)
                        dateTabFragment = AppsInfoFragment.newInstance(1);
                    fragment = dateTabFragment;
                    break;
                case 1:
                    if (sizeTabFragment == null)
                        sizeTabFragment = AppsInfoFragment.newInstance(2);
                    fragment = sizeTabFragment;
                    break;
                case 2:
                    if (nameTabFragment == null)
                        nameTabFragment = AppsInfoFragment.newInstance(3);
                    fragment = nameTabFragment;
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

}
