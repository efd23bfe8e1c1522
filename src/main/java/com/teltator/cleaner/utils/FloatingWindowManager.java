/*
 * Manages a singleton floating ball window. init must run first: until then show does nothing,
 * because the context is null. show adds the ball to the window manager and subscribes to EventBus
 * memory events, each of which refreshes the text. hide reverses both steps. setOverheated
 * switches the ball between RAM and temperature mode, and a click opens HomeMainActivity at the
 * target matching the current mode.
 */
package com.teltator.cleaner.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltator.cleaner.app.activities.HomeMainActivity;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.MemoryMonitor;
import com.teltator.cleaner.models.TemperatureMonitor;
import com.teltator.cleaner.models.memory.MemoryScanner;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.config.FloatingWindowConfigure;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The floating button over other apps: a green ball with the RAM in use that opens the boost, or,
 * while the CPU is overheated, a red ball with the temperature that opens the cooler. StayService
 * shows and hides it.
 */
public class FloatingWindowManager {

    private static final String TAG = "FloatingWindowManager";
    private static final int COLOR_NORMAL = 0xFF2BB673;
    private static final int COLOR_OVERHEATED = 0xFFE53935;

    /**
     * Created lazily under getInstance's lock.
     */
    private static FloatingWindowManager instance;

    private Context context;
    private WindowManager windowManager;
    private AppDatabase appDatabase;
    private TextView ballView;
    private GradientDrawable ballBackground;
    /**
     * Guards against adding the view twice and against registering twice with EventBus, which
     * throws on a second registration of one subscriber.
     */
    private boolean showing;
    /**
     * May change while hidden; the refresh in show then applies it.
     */
    private boolean overheated;

    private FloatingWindowManager() {
    }

    public static synchronized FloatingWindowManager getInstance() {
        if (instance == null) {
            instance = new FloatingWindowManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Holding the application context keeps the singleton from keeping an activity alive.
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        appDatabase = new AppDatabase(this.context);
    }

    public boolean isEnabledByConf() {
        return FloatingWindowConfigure.enableFloatingWindow();
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Shows the ball when the floating window setting is on and the app may draw over others.
     */
    public void show() {
        if (showing || context == null || !appDatabase.isFloatingWindowEnabled()
                || !AccessibilityChecker.canDrawOverlays(context)) {
            return;
        }
        // The ball is built once and reused across show and hide. refresh depends on
        // ballBackground, which only buildBall creates.
        if (ballView == null) {
            ballView = buildBall();
        }
        // From Oreo, TYPE_APPLICATION_OVERLAY is the overlay type apps may use in place of
        // TYPE_PHONE. The two flags let key input and touches outside the ball go to the app
        // underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        try {
            // addView can throw, for example when the overlay grant is withdrawn. showing then
            // stays false, so a later show tries again.
            windowManager.addView(ballView, params);
        } catch (RuntimeException e) {
            Logger.log(TAG, "show refused: " + e);
            return;
        }
        // The flag is set and the EventBus subscription made only after a successful add, so hide
        // undoes exactly what show did.
        showing = true;
        refresh();
        EventBus.getDefault().register(this);
    }

    public void hide() {
        if (!showing) {
            return;
        }
        showing = false;
        // Unsubscribing first stops memory events from refreshing the ball after it leaves the
        // screen.
        EventBus.getDefault().unregister(this);
        windowManager.removeView(ballView);
    }

    public void setOverheated(boolean overheated) {
        this.overheated = overheated;
        if (showing) {
            refresh();
        }
    }

    /**
     * Delivered on the main thread because refresh changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MemoryMonitor.MemoryInfoEvent event) {
        refresh();
    }

    private void refresh() {
        if (overheated) {
            ballBackground.setColor(COLOR_OVERHEATED);
            ballView.setText(TemperatureFormatter.format(context, TemperatureMonitor.getInstance().getTemperature()));
        } else {
            ActivityManager.MemoryInfo memoryInfo = MemoryScanner.MemoryCleaner.getMemoryInfo();
            ballBackground.setColor(COLOR_NORMAL);
            // A zero total, meaning no memory figures are available, shows an empty label instead
            // of a percent. For example, 4 GB total with 1 GB available shows "75%".
            ballView.setText(memoryInfo.totalMem > 0 ? MemoryUtils.getUsedPercent(memoryInfo) + "%" : "");
        }
    }

    private TextView buildBall() {
        // 48 dp in pixels, for example 96 px at density 2.0.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        TextView ball = new TextView(context);
        ball.setWidth(size);
        ball.setHeight(size);
        ball.setGravity(Gravity.CENTER);
        ball.setTextColor(Color.WHITE);
        ball.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ballBackground = new GradientDrawable();
        ballBackground.setShape(GradientDrawable.OVAL);
        ball.setBackground(ballBackground);
        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is read at click time, so it follows the mode shown at that moment.
                String target = overheated ? "Cooler" : "Boost";
                StatisticManager.reportClickFloatingWindow(context, target);
                Intent intent = new Intent(context, HomeMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("intent_goto", target);
                intent.putExtra("entry_point", "FloatingWindow");
                context.startActivity(intent);
            }
        });
        return ball;
    }
}
