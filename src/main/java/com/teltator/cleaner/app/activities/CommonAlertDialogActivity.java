/*
 * Hosts a single dialog fragment chosen by the launching intent. The extras give a dialog type and
 * an app name, and onResume shows the install or uninstall dialog for that name. Each show first
 * checks for a fragment with the same tag.
 */
package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.teltator.cleaner.app.dialogs.AppInstallDialog;
import com.teltator.cleaner.app.dialogs.AppUninstallDialog;

public class CommonAlertDialogActivity extends BaseActivity {

    String appName;
    String dialogType;
    DialogFragment dialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read once here. A missing extra leaves its field null, and a null type
        // matches neither branch in onResume.
        Intent intent = getIntent();
        if (intent != null) {
            dialogType = intent.getStringExtra("extra_dialog_type");
            appName = intent.getStringExtra("extra_app_name");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume; a dialog still shown or restored is not added again. Any other
        // dialog type shows nothing.
        if ("dialog_type_install".equals(dialogType)) {
            showInstallDialog();
        } else if ("dialog_type_uninstall".equals(dialogType)) {
            showUninstallDialog();
        }
    }

    private void showInstallDialog() {
        if (!isFinishing() && getSupportFragmentManager().findFragmentByTag("dialog_install") == null) {
            FragmentManager fm = getSupportFragmentManager();
            // The field keeps the most recently created dialog. appName is passed on unchanged,
            // null included.
            dialogFragment = AppInstallDialog.newInstance(appName);
            dialogFragment.show(fm, "dialog_install");
        }
    }

    private void showUninstallDialog() {
        if (!isFinishing() && getSupportFragmentManager().findFragmentByTag("dialog_uninstall") == null) {
            FragmentManager fm = getSupportFragmentManager();
            // The field keeps the most recently created dialog. appName is passed on unchanged,
            // null included.
            dialogFragment = AppUninstallDialog.newInstance(appName);
            dialogFragment.show(fm, "dialog_uninstall");
        }
    }
}
