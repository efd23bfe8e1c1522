/*
 * Drives the package install and removal flow from end to end. Each broadcast is handed straight
 * to the manifest's receiver, the prompt activity it starts is built from the recorded intent, and
 * its dialog buttons are clicked. The removal path then opens the junk clean screen from the
 * prompt, waits for its scan to show the clean button, and waits for the leftover directory to go.
 * Each step ends by running the main looper, since receivers and dialogs post their work there. A
 * second test puts a prompt through pause, stop, restart and resume and counts its fragments.
 */
package com.teltator.cleaner.models.config;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.activities.CleanJunkActivity;
import com.teltator.cleaner.app.activities.CommonAlertDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A package installed and later removed with files left behind: the install and uninstall
 * broadcasts bring their prompts, and the uninstall prompt's clean deletes what the app left.
 */
public class AppUninstallConfigTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void removedAppWithLeftoverFilesBringsPromptWhoseCleanDeletesThem() throws Exception {
        // The label Tool is what the text of both prompts must start with.
        installApp("com.example.tool", "Tool", 4000, 0L);
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tool")));
        idle();
        // getNextStartedActivity pops the intent, so each prompt is read once and a later call
        // sees only later starts.
        Intent installPrompt = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonAlertDialogActivity.class.getName(), installPrompt.getComponent().getClassName());
        assertEquals("dialog_type_install", installPrompt.getStringExtra("extra_dialog_type"));
        assertEquals("Tool", installPrompt.getStringExtra("extra_app_name"));
        CommonAlertDialogActivity installed =
                Robolectric.buildActivity(CommonAlertDialogActivity.class, installPrompt).setup().get();
        idle();
        TextView installText = ShadowDialog.getLatestDialog().findViewById(R.id.item_content);
        assertTrue(installText.getText().toString().startsWith("Tool "));
        // Clicking btn1 must finish the install prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
        idle();
        assertTrue(installed.isFinishing());

        File leftover = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.tool");
        write(new File(leftover, "files/save.bin"), 2000);
        // Removed from the shadow package manager before the broadcast, as the system does, so the
        // package is no longer installed when the receiver runs.
        shadowOf(app.getPackageManager()).deletePackage("com.example.tool");
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.tool")));
        idle();
        Intent uninstallPrompt = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonAlertDialogActivity.class.getName(), uninstallPrompt.getComponent().getClassName());
        assertEquals("dialog_type_uninstall", uninstallPrompt.getStringExtra("extra_dialog_type"));

        CommonAlertDialogActivity prompt =
                Robolectric.buildActivity(CommonAlertDialogActivity.class, uninstallPrompt).setup().get();
        idle();
        TextView uninstallText = ShadowDialog.getLatestDialog().findViewById(R.id.item_content);
        assertTrue(uninstallText.getText().toString().startsWith("Tool "));
        // Clicking btn2 on the uninstall prompt must finish it and start the junk clean screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        idle();
        assertTrue(prompt.isFinishing());
        Intent clean = shadowOf(app).getNextStartedActivity();
        assertEquals(CleanJunkActivity.class.getName(), clean.getComponent().getClassName());

        CleanJunkActivity junk = Robolectric.buildActivity(CleanJunkActivity.class, clean).setup().get();
        View cleanButton = junk.findViewById(R.id.do_junk_clean);
        // Up to 500 rounds of 20 ms, about 10 s, until the scan shows the clean button.
        for (int i = 0; i < 500 && cleanButton.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(View.VISIBLE, cleanButton.getVisibility());
        cleanButton.performClick();
        // The whole Android/data/com.example.tool directory must be gone, not only the file
        // written into it.
        for (int i = 0; i < 500 && leftover.exists(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(leftover.exists());
    }

    @Test
    public void promptLeftAndResumedShowsOneDialog() {
        Intent prompt = new Intent(app, CommonAlertDialogActivity.class)
                .putExtra("extra_dialog_type", "dialog_type_install").putExtra("extra_app_name", "Tool");
        ActivityController<CommonAlertDialogActivity> controller =
                Robolectric.buildActivity(CommonAlertDialogActivity.class, prompt).setup();
        // After a full cycle of leaving and returning, the fragment manager must hold exactly one
        // fragment.
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    /**
     * Sends a package broadcast to the receivers the manifest declares for it, as the system does
     * (Robolectric's own delivery leaves out manifest filters with a data scheme).
     */
    private void deliver(Intent intent) throws Exception {
        // Queries the receivers that match both the action and the data scheme, expects exactly
        // one, and calls its onReceive directly on this thread, so that receiver needs a public
        // no-argument constructor.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    private static void idle() {
        // Runs every task queued on the main looper up to the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(File file, int size) throws Exception {
        // Creates the parent directories and writes size zero bytes, so the file's length is
        // exactly size.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }
}
