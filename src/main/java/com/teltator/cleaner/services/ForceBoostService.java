package com.teltator.cleaner.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.teltator.cleaner.values.Flag;
import com.teltator.utils.logging.Logger;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

/**
 * Accessibility service that force-stops an app from its App info page: it taps the force stop
 * button, then the OK of the confirm dialog, and tells PowerBoostManager through local broadcasts.
 */
public class ForceBoostService extends AccessibilityService {

    private static final String TAG = "ForceBoostService";

    private static final String ACTION_ON_CREATE = "com.teltator.cleaner.services.ForceStopService_onCreate";
    private static final String ACTION_ON_INTERRUPT = "com.teltator.cleaner.services.ForceStopService_onInterrupt";
    private static final String ACTION_ON_APP_STOPPED = "com.teltator.cleaner.services.ForceStopService_onAppStopped";

    private static final String SETTINGS_PACKAGE = "com.android.settings";
    private static final String[] FORCE_STOP_IDS = {
            "com.android.settings:id/force_stop_button",
            "com.android.settings:id/right_button"
    };
    private static final String[] FORCE_STOP_TEXTS = {"force stop"};
    private static final String[] CONFIRM_IDS = {"android:id/button1"};
    private static final String[] CONFIRM_TEXTS = {"ok"};

    private static final int STEP_FORCE_STOP = 1;
    private static final int STEP_CONFIRM = 2;

    /**
     * The app being stopped, null when nothing is asked.
     */
    private static String targetPackage;
    private static int step;

    /**
     * Raised when the app sends the user to the accessibility settings to turn this service on.
     */
    private static boolean waitingForAccessibility;

    public static void setWaitingForAccessibility(boolean waiting) {
        waitingForAccessibility = waiting;
    }

    /**
     * Opens the app's details page; the service then finds the buttons on it.
     */
    public static void forceStop(Context context, String packageName) {
        Logger.log(TAG, "forceStop " + packageName);
        targetPackage = packageName;
        step = STEP_FORCE_STOP;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "onCreate");
        sendLocal(new Intent(ACTION_ON_CREATE));
    }

    /**
     * Turned on by the user. When the app sent the user there, the screens waiting for it are told.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Logger.log(TAG, "onServiceConnected waiting:" + waitingForAccessibility);
        if (waitingForAccessibility) {
            waitingForAccessibility = false;
            EventBus.getDefault().post(new Flag(true));
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (targetPackage == null || event == null || event.getPackageName() == null
                || !SETTINGS_PACKAGE.equals(event.getPackageName().toString())) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        if (step == STEP_FORCE_STOP) {
            AccessibilityNodeInfo button = findNode(root, FORCE_STOP_IDS, FORCE_STOP_TEXTS);
            if (button == null) {
                return;
            }
            if (!button.isEnabled()) {
                // The button is greyed out when the app is not running: it is stopped already.
                onAppStopped();
            } else if (click(button)) {
                step = STEP_CONFIRM;
            }
        } else if (step == STEP_CONFIRM) {
            AccessibilityNodeInfo ok = findNode(root, CONFIRM_IDS, CONFIRM_TEXTS);
            if (ok != null && click(ok)) {
                onAppStopped();
            }
        }
    }

    @Override
    public void onInterrupt() {
        Logger.log(TAG, "onInterrupt");
        targetPackage = null;
        sendLocal(new Intent(ACTION_ON_INTERRUPT));
    }

    /**
     * Reports the stopped app and leaves its details page.
     */
    private void onAppStopped() {
        String pkg = targetPackage;
        targetPackage = null;
        Logger.log(TAG, "onAppStopped " + pkg);
        Intent intent = new Intent(ACTION_ON_APP_STOPPED);
        intent.putExtra("pkgName", pkg);
        sendLocal(intent);
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    private void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Clicks the node, or its nearest clickable parent.
     */
    private static boolean click(AccessibilityNodeInfo node) {
        while (node != null && !node.isClickable()) {
            node = node.getParent();
        }
        return node != null && node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /**
     * Walks the window's tree for a node with one of the view ids, else one whose text is one of
     * the texts (ignoring case).
     */
    private static AccessibilityNodeInfo findNode(AccessibilityNodeInfo root, String[] ids, String[] texts) {
        AccessibilityNodeInfo byText = null;
        LinkedList<AccessibilityNodeInfo> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            AccessibilityNodeInfo node = queue.removeFirst();
            String id = node.getViewIdResourceName();
            for (String wanted : ids) {
                if (wanted.equals(id)) {
                    return node;
                }
            }
            CharSequence text = node.getText();
            if (byText == null && text != null) {
                for (String wanted : texts) {
                    if (wanted.equalsIgnoreCase(text.toString().trim())) {
                        byText = node;
                        break;
                    }
                }
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) {
                    queue.add(child);
                }
            }
        }
        return byText;
    }
}
