/*
 * Shows a two-button alert whose positive button stores the charging lock off, reports it and
 * posts a Record on the default EventBus; cancel only closes the dialog and changes nothing.
 */
package com.teltator.cleaner.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.awful.silence.R;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.values.Record;
import com.teltator.utils.events.StatisticManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks whether to turn the charging lock off. On confirmation the setting is stored off and a
 * Record event is posted, on which the charging lock screen closes.
 */
public class DisableSmartLockDialog extends DialogFragment {

    public static DisableSmartLockDialog newInstance() {
        return new DisableSmartLockDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.disable_smart_lock_dialog_title)
                .setMessage(R.string.disable_smart_lock_dialog_msg)
                .setPositiveButton(R.string.action_turn_off, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AppDatabase(getActivity()).setChargeLockEnabled(false);
                        // Unlike the boost dialog, the source label here is a fixed string, not
                        // the host activity's name.
                        StatisticManager.reportDisableSmartLock("ChargingLock");
                        // Posted after the setting is written, so a subscriber that reacts to the
                        // event by reading the database already sees the lock off.
                        EventBus.getDefault().post(new Record());
                    }
                })
                .setNegativeButton(R.string.cancel_label, null)
                .create();
    }
}
