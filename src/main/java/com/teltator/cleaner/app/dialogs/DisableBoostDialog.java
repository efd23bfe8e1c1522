/*
 * Shows a two-button alert in which only the positive button acts: it writes auto boost off
 * through a new AppDatabase and then reports the change with the host activity's class name.
 */
package com.teltator.cleaner.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.awful.silence.R;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.utils.events.StatisticManager;

/**
 * Asks whether to turn auto boost off; on confirmation the setting is stored off.
 */
public class DisableBoostDialog extends DialogFragment {

    public static DisableBoostDialog newInstance() {
        return new DisableBoostDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancel has a null listener, so it only closes the dialog and the stored setting stays
        // unchanged.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.disable_boost_dialog_title)
                .setMessage(R.string.disable_boost_dialog_msg)
                .setPositiveButton(R.string.action_turn_off, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AppDatabase(getActivity()).setAutoBoostEnabled(false);
                        // The simple name of the host activity tells the report which screen the
                        // dialog was opened from.
                        StatisticManager.reportDisableAutoBoost(getActivity().getClass().getSimpleName());
                    }
                })
                .setNegativeButton(R.string.cancel_label, null)
                .create();
    }
}
