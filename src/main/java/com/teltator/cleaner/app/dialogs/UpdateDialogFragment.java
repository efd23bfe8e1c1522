package com.teltator.cleaner.app.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.awful.silence.R;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.remoteconf.config.ForceUpdateConfigure;

/**
 * Forced update prompt: it cannot be dismissed, and its button opens the store page of the
 * package named by the remote ForceUpdateConfigure, with its utm as referrer.
 */
public class UpdateDialogFragment extends DialogFragment {

    public static UpdateDialogFragment newInstance() {
        return new UpdateDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.update_dialog_title)
                .setMessage(R.string.update_dialog_msg)
                .setPositiveButton(R.string.update_dialog_btn, null)
                .create();
        // The button is wired after show, so a tap opens the store without closing the dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStore(v.getContext());
                    }
                });
            }
        });
        return dialog;
    }

    private void openStore(Context context) {
        StatisticManager.reportGotoUpdate(context);
        ForceUpdateConfigure configure = ForceUpdateConfigure.getCurrentConfigure();
        String query = "details?id=" + configure.packageName + "&referrer=utm_source%3D" + configure.utm;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query)));
        } catch (ActivityNotFoundException e) {
            // Without a store app the same page opens in the browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/" + query)));
        }
    }
}
