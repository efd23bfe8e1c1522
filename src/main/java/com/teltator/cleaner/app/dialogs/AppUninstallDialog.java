/*
 * Shows a dialog about an app that has just been removed, with the removed app's name styled
 * inside the message. The second button opens CleanJunkActivity and records an "app_uninstall"
 * statistic. The first button just closes the dialog. Both buttons dismiss only while the hosting
 * activity has not been destroyed. Every way of dismissing also finishes the hosting activity.
 */
package com.teltator.cleaner.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.activities.CleanJunkActivity;
import com.teltator.utils.events.StatisticManager;

public class AppUninstallDialog extends DialogFragment {
    /**
     * Read from the "appName" argument when the dialog is created. buildContentText turns null
     * into "".
     */
    private String appName;

    public AppUninstallDialog() {
    }

    public static AppUninstallDialog newInstance(String name) {
        AppUninstallDialog fragment = new AppUninstallDialog();
        Bundle args = new Bundle();
        args.putString("appName", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // With no arguments bundle, appName remains null, and the message is formatted with an
        // empty name.
        if (getArguments() != null) {
            appName = getArguments().getString("appName");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_app_uninstall, null);

        ((TextView) view.findViewById(R.id.item_content)).setText(buildContentText());

        builder.setView(view);
        view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Older than API 17 there is no isDestroyed, so only the null checks apply there.
                // Dismissing with state loss allowed keeps a late click from throwing after
                // onSaveInstanceState.
                if (getActivity() != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !getActivity().isDestroyed()))
                        && getFragmentManager() != null) {
                    dismissAllowingStateLoss();
                }
            }
        });

        view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cleaning screen is opened before dismissing, because the dismissal finishes
                // the host activity through onDismiss.
                startActivity(new Intent(getActivity(), CleanJunkActivity.class));
                StatisticManager.reportConfig("app_uninstall", "btn_click_ok");

                if (getActivity() != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !getActivity().isDestroyed()))
                        && getFragmentManager() != null) {
                    dismissAllowingStateLoss();
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // The host activity may already be gone, leaving getActivity null. The empty catch
            // keeps that from crashing.
            getActivity().finish();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the message from the uninstall string resource and applies the
     * NotificationCriticalInfo appearance to the first match of the app name. For example, a name
     * of length 4 found at index 10 gets a span covering 10 to 14. INCLUSIVE_EXCLUSIVE means text
     * inserted at the start would take the style, but text at the end would not.
     */
    private SpannableStringBuilder buildContentText() {
        TextAppearanceSpan textSpan = new TextAppearanceSpan(getContext(), R.style.NotificationCriticalInfo);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        if (appName == null) {
            appName = "";
        }

        String content = getResources().getString(R.string.dialog_app_uninstall_content, appName);
        stringBuilder.append(content);

        // An empty name would match at index 0 with zero length, so no span is set.
        if (!TextUtils.isEmpty(appName)) {
            int start = stringBuilder.toString().indexOf(appName);
            if (start >= 0) {
                stringBuilder.setSpan(textSpan, start, start + appName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        return stringBuilder;
    }
}
