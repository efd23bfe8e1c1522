/*
 * Shows the installed apps as a list in one sort order, opens an info dialog for a tapped app and
 * starts the system uninstaller from that dialog. The sort mode comes from the fragment arguments
 * and is mapped both to the adapter's order on each resume and to a statistics label on uninstall.
 * The package being uninstalled is kept in pendingPackage until the uninstall result arrives and
 * is passed to WhitelistManager. The list stays hidden behind a progress bar until the adapter
 * reports its entries loaded.
 */
package com.teltator.cleaner.app.boost;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.ApplicationsAdapter;
import com.teltator.cleaner.models.whitelist.AppListModel;
import com.teltator.cleaner.models.whitelist.WhitelistManager;
import com.teltator.cleaner.values.Tag;
import com.teltator.utils.AdUtils;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;

public class AppsInfoFragment extends Fragment {

    private AppListModel model;
    private ApplicationsAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private int sortMode;

    private String pendingPackage;
    /**
     * Request code that onActivityResult matches to recognize the uninstall result.
     */
    public static int UNINSTALL_REQUEST_CODE = 1;

    /**
     * The sort mode travels in the arguments under "sort_mode", so it survives the system
     * recreating the fragment.
     */
    public static AppsInfoFragment newInstance(int sortMode) {
        AppsInfoFragment fragment = new AppsInfoFragment();
        Bundle args = new Bundle();
        args.putInt("sort_mode", sortMode);
        fragment.setArguments(args);
        return fragment;
    }

    public AppsInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = AppListModel.getInstance(getActivity().getApplication());
        if (getArguments() != null) {
            // A missing key falls back to 3; with no arguments at all sortMode stays 0, which both
            // switches below send to their fallback.
            sortMode = getArguments().getInt("sort_mode", 3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long startTime = System.currentTimeMillis();
        View view = inflater.inflate(R.layout.fragment_app_info, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Extra bottom space after the last item
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int space = 0;
                // Compares the child's adapter position with the count minus one; with 10 items,
                // only position 9 gets the space.
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() -
                        1) {
                    space = AdUtils.dpToPx(getContext(), 60.0F);
                }
                outRect.bottom = space;
            }
        });

        // The adapter is held by the fragment rather than the view, so a rebuilt view reattaches
        // the same instance.
        if (adapter == null) {
            adapter = new ApplicationsAdapter(model, getContext(), 2);
        }
        recyclerView.setAdapter(adapter);
        // The list starts GONE and is faded in only when the adapter reports its entries loaded.
        recyclerView.setVisibility(View.GONE);

        adapter.setLoadedListener(
                new ApplicationsAdapter.EntriesLoadedListener() {
                    @Override
                    public void onEntriesLoaded() {
                        // With toggleToFirstView true, the progress bar (first view) fades out and
                        // the list (second view) fades in; a Tag event is then posted on the
                        // default bus.
                        toggleViews(progressBar, recyclerView, true, true);
                        EventBus.getDefault().post(new Tag());
                    }
                });
        adapter.setItemClickListener(new ApplicationsAdapter.AppClickListener() {
            @Override
            public void onAppClicked(AppListModel.AppEntry appEntry) {
                // A tap after the activity is gone or while it is finishing is ignored, so no
                // dialog is shown on a closing window.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                buildAppInfoDialog(appEntry).show();
            }
        });

        progressBar = view.findViewById(R.id.progress);

        Logger.log("xxx", "AppsInfoFragment onCreateView -- thread current id" + Thread.currentThread().getName() + " cost = " + (System.currentTimeMillis() - startTime));
        return view;
    }

    private AlertDialog buildAppInfoDialog(final AppListModel.AppEntry appEntry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_app_info, null);

        ImageView appIcon = v.findViewById(R.id.app_icon);
        appIcon.setImageDrawable(appEntry.icon);

        TextView appName = v.findViewById(R.id.app_name);
        appName.setText(appEntry.label);

        TextView appVersion = v.findViewById(R.id.app_version);
        // Looks up the installed version by package name; if the package is not found, the version
        // row is hidden and the rest of the dialog still shows.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(appEntry.info.packageName, 0);
            appVersion.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            v.findViewById(R.id.version_container).setVisibility(View.INVISIBLE);
        }

        TextView appSize = v.findViewById(R.id.app_size);
        // Each detail is its label string followed directly by the value, with no separator added
        // here.
        appSize.setText(getResources().getString(R.string.app_mgr_dialog_app_size) + (appEntry.size));

        TextView appDate = v.findViewById(R.id.app_date);
        appDate.setText(getResources().getString(R.string.app_mgr_dialog_app_date) + (appEntry.dateText));

        TextView appPackage = v.findViewById(R.id.app_package);
        appPackage.setText(getResources().getString(R.string.app_mgr_dialog_app_package) + (appEntry.info.packageName));

        builder.setView(v)
                .setPositiveButton(R.string.btn_uninstall, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remembered so that onActivityResult knows which package the returned
                        // result belongs to.
                        pendingPackage = appEntry.info.packageName;
                        uninstallPackage(appEntry.info.packageName);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return builder.create();
    }

    public void uninstallPackage(String packageName) {

        int sortModeStringId;
        // Picks a tab label for the statistic: 1 gives date, 2 size, 3 name and any other value
        // frequency; for sortMode 2 the report is "app_info_dialog" followed by the size tab
        // string.
        switch (sortMode) {
            case 1:
                sortModeStringId = R.string.app_mgr_tab_date;
                break;
            case 2:
                sortModeStringId = R.string.app_mgr_tab_size;
                break;
            case 3:
                sortModeStringId = R.string.app_mgr_tab_name;
                break;
            default:
                sortModeStringId = R.string.app_mgr_tab_frequency;
                break;
        }
        StatisticManager.reportUninstall("app_info_dialog" + getString(sortModeStringId));


        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        uninstallIntent.setData(Uri.parse("package:" + packageName));
        // Asks the uninstaller to return a result code, so that onActivityResult receives whether
        // the uninstall went through.
        uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        startActivityForResult(uninstallIntent, UNINSTALL_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success calls dropItem for the pending package, while a cancel and RESULT_FIRST_USER
        // both call removeItem; any other code changes nothing.
        if (requestCode == UNINSTALL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                WhitelistManager.getInstance(getContext()).dropItem(pendingPackage);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                WhitelistManager.getInstance(getContext()).removeItem(pendingPackage);
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                WhitelistManager.getInstance(getContext()).removeItem(pendingPackage);
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void toggleViews(View view1, View view2, boolean toggleToFirstView, boolean animate) {
        animateVisibility(view1, !toggleToFirstView, animate);
        animateVisibility(view2, toggleToFirstView, animate);
    }

    /**
     * When animating, a view being shown becomes VISIBLE before its fade-in starts, while a view
     * being hidden stays visible through the fade-out and turns INVISIBLE only when the animation
     * ends. Without animation, any running animation is cleared and the visibility is set at once.
     */
    private void animateVisibility(final View v, boolean show, boolean animate) {
        if (animate) {
            int anim = show ? android.R.anim.fade_in : android.R.anim.fade_out;
            Animation myAnim = AnimationUtils.loadAnimation(v.getContext(), anim);
            if (show) {
                v.setVisibility(View.VISIBLE);
            } else {
                myAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        v.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            v.startAnimation(myAnim);
        } else {
            v.clearAnimation();
            int visibility = (show ? View.VISIBLE : View.INVISIBLE);
            v.setVisibility(visibility);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        long startTime = System.currentTimeMillis();
        // Maps the tab's sort mode to the adapter's sort order
        int dbSortMode = 3;
        // 2 maps to 2, 1 to 3, 4 to 4 and 3 to 1; any other value, including 0, keeps 3.
        switch (sortMode) {
            case 2:
                dbSortMode = 2;
                break;
            case 1:
                dbSortMode = 3;
                break;
            case 4:
                dbSortMode = 4;
                break;
            case 3:
                dbSortMode = 1;
                break;
        }
        // The order is handed to the adapter on every resume, not only the first.
        adapter.onResume(dbSortMode);
        Logger.log("xxx", "AppsInfoFragment onResume -- thread current id" + Thread.currentThread().getName() + " cost = " + (System.currentTimeMillis() - startTime));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // Pairs with the adapter.onResume call made on each resume.
            adapter.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // adapter.onDestroy runs with the view, yet the field keeps the adapter, so a later
            // onCreateView reuses this same instance.
            adapter.onDestroy();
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

}
