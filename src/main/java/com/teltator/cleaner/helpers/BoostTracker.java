/*
 * Builds one overlay view in init and shows it either as a system window or as a child of a given
 * ViewGroup. Whichever of windowManager or parent is set records where it went, so finish removes
 * it from the same place. updateProgress fills in the icon, name and count for each app, and
 * advance moves the progress bar on. The close button calls the listener's refresh and then
 * finish. init must come before the show and update calls, since it builds the view and its child
 * views.
 */
package com.teltator.cleaner.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.models.Refreshable;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.utils.logging.Logger;

/**
 * Shows the progress while apps are stopped one by one: as a window over the settings pages the
 * force stop goes through, or inside the screen's own layout. Its close button cancels the boost
 * through the screen's refresh().
 */
public class BoostTracker {

    private static final String TAG = "BoostTracker";

    /**
     * Only labels log lines.
     */
    private String tag;
    private Refreshable listener;
    private View view;
    private ImageView iconView;
    private TextView nameView;
    private TextView countView;
    private ProgressBar progressBar;
    private WindowManager windowManager;
    private ViewGroup parent;
    /**
     * Guards against adding the view a second time, which would fail because it already has a
     * parent.
     */
    private boolean showing;
    /**
     * Number of advance calls since init, used as the progress bar's value.
     */
    private int stoppedCount;

    public void init(Context context, String tag, Refreshable listener) {
        this.tag = tag;
        this.listener = listener;
        stoppedCount = 0;
        view = buildView(context);
    }

    /**
     * Adds the tracker as a full-screen window over other apps. Without the grant to draw over
     * them the window is refused and the tracker stays hidden.
     */
    public void showInWindow(Context context) {
        if (showing) {
            return;
        }
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Full-screen overlay: TYPE_APPLICATION_OVERLAY from API 26, TYPE_PHONE before; the
        // translucent format lets the background's alpha show what lies beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        try {
            windowManager.addView(view, params);
            showing = true;
        } catch (RuntimeException e) {
            Logger.log(TAG, tag + " window refused: " + e);
            windowManager = null;
        }
    }

    public void showInLayout(ViewGroup root) {
        if (showing) {
            return;
        }
        // Kept so finish removes the view from this same parent.
        parent = root;
        root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        showing = true;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Shows the app now being stopped; pos is zero-based.
     */
    public void updateProgress(RunningAppInfo appInfo, int pos, int total) {
        // Before init there is no view to update.
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        try {
            // An icon lookup for a package no longer installed falls back to the launcher icon.
            iconView.setImageDrawable(context.getPackageManager().getApplicationIcon(appInfo.packageName));
        } catch (PackageManager.NameNotFoundException e) {
            iconView.setImageResource(R.mipmap.ic_launcher);
        }
        nameView.setText(context.getString(R.string.boost_tracker_stopping,
                appInfo.appName != null ? appInfo.appName : appInfo.packageName));
        // pos is zero-based, so the first app, pos 0 of 5, shows 1 of 5.
        countView.setText(context.getString(R.string.boost_tracker_progress, pos + 1, total));
        // Only the maximum is set here; the progress value comes from advance.
        progressBar.setMax(total);
    }

    /**
     * Counts the current app as stopped.
     */
    public void advance() {
        stoppedCount++;
        // Null before init; the count still rises.
        if (progressBar != null) {
            progressBar.setProgress(stoppedCount);
        }
    }

    public void finish(String reason) {
        Logger.log(TAG, tag + " finish: " + reason);
        // The reason is logged even when nothing is showing; the early return stops a second
        // removal.
        if (!showing) {
            return;
        }
        showing = false;
        // windowManager is only non-null after a successful window add, so it picks the window
        // path; otherwise the layout parent is used.
        if (windowManager != null) {
            windowManager.removeView(view);
            windowManager = null;
        } else if (parent != null) {
            parent.removeView(view);
            parent = null;
        }
    }

    private View buildView(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xE6000000);
        // A clickable root consumes touches, so they don't reach the screen beneath.
        root.setClickable(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp of padding; at density 3 that is 72 px.
        int padding = (int) (24 * density);
        content.setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        int iconSize = (int) (64 * density);
        content.addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));

        nameView = new TextView(context);
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameView.setGravity(Gravity.CENTER);
        content.addView(nameView);

        countView = new TextView(context);
        countView.setTextColor(Color.WHITE);
        countView.setGravity(Gravity.CENTER);
        content.addView(countView);

        // Passing the horizontal style attribute gives a bar rather than a spinner.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgress(0);
        content.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ImageView close = new ImageView(context);
        close.setImageResource(R.mipmap.ic_close);
        int closeSize = (int) (48 * density);
        close.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen is told first, then the tracker removes itself.
                if (listener != null) {
                    listener.refresh();
                }
                finish("cancel");
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.END));
        return root;
    }
}
