package com.teltator.cleaner.utils;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltator.cleaner.services.ForceBoostService;

/**
 * Checks the permissions the boost features depend on (our accessibility service, usage access,
 * drawing over other apps) and shows the hint that guides the user through the settings screens.
 */
public class AccessibilityChecker {

    /**
     * True when ForceBoostService is among the enabled accessibility services.
     */
    public static boolean isEnabled(Context context) {
        ComponentName ours = new ComponentName(context, ForceBoostService.class);
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabledServices)) {
            return false;
        }
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabledServices);
        while (splitter.hasNext()) {
            ComponentName enabled = ComponentName.unflattenFromString(splitter.next());
            if (ours.equals(enabled)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the app may read usage stats; always true below Lollipop, where none is needed.
     */
    public static boolean hasUsagePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * From Marshmallow on, a window over other apps needs the user's grant.
     */
    public static boolean needsOverlayPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean canDrawOverlays(Context context) {
        if (!needsOverlayPermission()) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * Where a window over other apps needs a grant, the boost progress is shown inside the
     * screen's own layout instead.
     */
    public static boolean shouldShowInLayout() {
        return needsOverlayPermission();
    }

    /**
     * Shows the hint as a long toast, which stays visible over the settings screen just opened.
     */
    public static void showTip(Context context, String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
