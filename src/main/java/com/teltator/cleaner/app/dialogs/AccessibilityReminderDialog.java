/*
 * Shows a dialog asking the user to turn on an accessibility service for this app. The OK button
 * marks ForceBoostService as waiting for accessibility, opens the system accessibility settings
 * for a result, shows a tip naming the app and then dismisses. Cancel only dismisses. Create
 * instances through newInstance, because the OK handler reads the request code from the arguments
 * bundle without a null check.
 */
package com.teltator.cleaner.app.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.utils.AccessibilityChecker;
import com.teltator.cleaner.services.ForceBoostService;

public class AccessibilityReminderDialog extends DialogFragment {

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, which
     * is why arguments travel in a Bundle instead of constructor parameters.
     */
    public AccessibilityReminderDialog() {
    }

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @param requestCode request code used when opening the accessibility settings
         * @return A new instance of fragment AccessibilityReminderDialog.
         */
    public static AccessibilityReminderDialog newInstance(int requestCode) {
        AccessibilityReminderDialog fragment = new AccessibilityReminderDialog();
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips a null or destroyed manager, and commits with state loss allowed so that showing
        // after the activity saved its state does not throw. Any exception is swallowed, so this
        // method never fails for the caller. With a null tag nothing is added to the transaction,
        // so the dialog does not appear.
        try {
            if (manager == null) {
                return;
            }
            if (!manager.isDestroyed()) {
                FragmentTransaction ft = manager.beginTransaction();
                if (tag != null) {
                    ft.add(this, tag);
                }
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_accessibility_reminder, null);
        builder.setView(view);

        ((TextView)view.findViewById(R.id.reminder_msg)).setText(getString
                (R.string.apps_with_accessibility_settings,getString(R.string.app_name)));

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is raised before the settings screen is launched, so it is already set
                // while the user is away from the app.
                ForceBoostService.setWaitingForAccessibility(true);

                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // NO_HISTORY keeps the settings screen out of the back stack once the user leaves
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Starting the activity through the fragment routes the result back to this
                // fragment with the stored request code.
                startActivityForResult(intent, getArguments().getInt("request_code"));
                AccessibilityChecker.showTip(getContext(),
                        getString(R.string.accessibility_note, getString(R.string.app_name)));

                // The dismiss comes last so that getArguments, getContext and getString are still
                // used while the fragment is attached.
                dismiss();
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return builder.create();
    }
}
