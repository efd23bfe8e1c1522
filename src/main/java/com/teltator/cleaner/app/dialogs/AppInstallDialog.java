/*
 * Shows a dialog about an app that has just been installed, with the app's name highlighted in the
 * message. The second button opens LockMasterActivity and reports an "app_install" statistic. The
 * first button only closes the dialog. Both buttons dismiss only while the host activity is alive.
 * Every dismissal also finishes the host activity, so the dialog and its activity close together.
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
import com.lzx.lock.app.activities.LockMasterActivity;
import com.teltator.utils.events.StatisticManager;

public class AppInstallDialog extends DialogFragment {
    /**
     * Filled from the arguments in onCreateDialog. It becomes "" in buildContentText when no name
     * was supplied.
     */
    private String appName;

    public AppInstallDialog() {
    }

    public static AppInstallDialog newInstance(String name) {
        AppInstallDialog fragment = new AppInstallDialog();
        Bundle args = new Bundle();
        args.putString("appName", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are null when the fragment was built with the bare constructor. appName then
        // stays null until buildContentText replaces it.
        if (getArguments() != null) {
            appName = getArguments().getString("appName");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_app_install, null);

        ((TextView) view.findViewById(R.id.item_content)).setText(buildContentText());

        builder.setView(view);
        view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activity.isDestroyed exists only from API 17, so older versions skip that check.
                // dismissAllowingStateLoss avoids an exception if the activity has already saved
                // its state.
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
                // The activity is started first, while the fragment is still attached. The dismiss
                // below then triggers onDismiss, which finishes the host activity.
                startActivity(new Intent(getActivity(), LockMasterActivity.class));
                StatisticManager.reportConfig("app_install", "btn_click_ok");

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
            // getActivity can be null once the fragment is detached. The catch absorbs the
            // resulting exception, so dismissal never crashes.
            getActivity().finish();
        } catch (Exception e) {
        }
    }

    /**
     * Formats the install message with the app name, then styles the first place the name appears.
     * For example, if the formatted text were "Notes installed" with appName "Notes", indexOf
     * returns 0 and the span covers characters 0 to 5. If the template itself contains the name
     * earlier, that earlier match is the one styled.
     */
    private SpannableStringBuilder buildContentText() {
        TextAppearanceSpan textSpan = new TextAppearanceSpan(getContext(), R.style.NotificationCriticalInfo);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        if (appName == null) {
            appName = "";
        }

        String content = getResources().getString(R.string.dialog_app_install_content, appName);
        stringBuilder.append(content);

        // An empty name is skipped, because indexOf("") returns 0 and would produce a zero-length
        // span.
        if (!TextUtils.isEmpty(appName)) {
            int start = stringBuilder.toString().indexOf(appName);
            if (start >= 0) {
                stringBuilder.setSpan(textSpan, start, start + appName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        return stringBuilder;
    }
}
