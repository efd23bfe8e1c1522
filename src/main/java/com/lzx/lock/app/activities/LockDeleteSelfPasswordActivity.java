/*
 * Shows the password screen and decides from the stored password and the entry point whether the
 * user sets a new password or must type the existing one. onCreate reads the intent extras and
 * fixes settingPassword, then each press of the OK button goes through onPasswordEntered, which
 * either collects two matching entries and saves them through LockManager or compares one entry
 * with the saved password. A right or newly set password ends in letThrough. Back on a screen
 * guarding another app leads to the launcher instead of that app.
 */
package com.lzx.lock.app.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.lzx.lock.app.service.LockLockMasterService;
import com.lzx.lock.core.LockConfig;
import com.lzx.lock.core.LockManager;

/**
 * The password screen: sets the password the first time (entered twice) and checks it afterwards,
 * for a locked app or for the lock itself.
 */
public class LockDeleteSelfPasswordActivity extends AppCompatActivity {
    public static final String EXTRA_PACKAGE_NAME = "lock_package_name";
    public static final String EXTRA_FROM = "lock_from";
    /** The package name the lock's own entries pass. */
    public static final String LOCK_PACKAGE_NAME = "com.lzx.lock";
    /** Entry from the home screen: the lock's home opens once the password is right. */
    public static final String FROM_LOCK_MAIN_ACTIVITY = "lock_from_lock_main_activity";
    /** Entry from the lock settings: a new password is set. */
    public static final String FROM_LOCK_SETTING = "lock_from_lock_setting";

    /**
     * Package the screen guards; null or LOCK_PACKAGE_NAME means the lock itself, as isGuardingApp
     * decides.
     */
    private String packageName;
    /**
     * Entry point extra; null when the caller passes none, which leaves letThrough only finishing.
     */
    private String from;
    /**
     * Fixed once in onCreate; true makes the screen ask for the password twice and store it.
     */
    private boolean settingPassword;
    /**
     * First of the two entries while setting; null means the next entry is taken as the first one.
     */
    private String firstEntry;

    private TextView hintView;
    private EditText passwordInput;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_activity_password);
        packageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        from = getIntent().getStringExtra(EXTRA_FROM);
        // Setting mode when no password is stored yet or when the settings screen asked for a
        // change; otherwise each entry is checked against the stored one.
        settingPassword = TextUtils.isEmpty(LockManager.getInstance().getString(LockManager.KEY_PASSWORD, ""))
                || FROM_LOCK_SETTING.equals(from);

        ImageView iconView = (ImageView) findViewById(R.id.lock_password_icon);
        TextView nameView = (TextView) findViewById(R.id.lock_password_app_name);
        hintView = (TextView) findViewById(R.id.lock_password_hint);
        passwordInput = (EditText) findViewById(R.id.lock_password_input);
        errorView = (TextView) findViewById(R.id.lock_password_error);

        // A locked app shows its own icon and name; the lock itself shows the app's logo.
        iconView.setImageResource(LockConfig.logoResId);
        nameView.setText(R.string.lock_title);
        // If the package is not found, the lock's logo and title set just above stay on screen.
        if (isGuardingApp()) {
            PackageManager packageManager = getPackageManager();
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                iconView.setImageDrawable(packageManager.getApplicationIcon(info));
                nameView.setText(packageManager.getApplicationLabel(info));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        hintView.setText(settingPassword ? R.string.lock_password_set : R.string.lock_password_enter);

        findViewById(R.id.lock_password_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasswordEntered(passwordInput.getText().toString());
            }
        });
    }

    private boolean isGuardingApp() {
        return packageName != null && !LOCK_PACKAGE_NAME.equals(packageName);
    }

    private void onPasswordEntered(String password) {
        // An empty entry is ignored: the field is not cleared and no hint or error changes.
        if (password.length() == 0) {
            return;
        }
        // Cleared before any branch, so each attempt, right or wrong, starts from an empty field.
        passwordInput.setText("");
        LockManager lockManager = LockManager.getInstance();
        if (settingPassword) {
            if (firstEntry == null) {
                firstEntry = password;
                errorView.setVisibility(View.GONE);
                hintView.setText(R.string.lock_password_confirm);
            } else if (firstEntry.equals(password)) {
                lockManager.putString(LockManager.KEY_PASSWORD, password);
                lockManager.putBoolean(LockManager.KEY_IS_LOCK, false);
                lockManager.putBoolean(LockManager.KEY_LOCK_STATE, true);
                startService(new Intent(this, LockLockMasterService.class));
                letThrough();
            } else {
                // A mismatch drops the first entry, so both entries start over; e.g. 1234 then
                // 1243 returns to the first prompt with the mismatch error shown.
                firstEntry = null;
                hintView.setText(R.string.lock_password_set);
                showError(R.string.lock_password_mismatch);
            }
        } else if (password.equals(lockManager.getString(LockManager.KEY_PASSWORD, ""))) {
            letThrough();
        } else {
            // The error stays visible through later entries; only a first entry in setting mode
            // hides it.
            showError(R.string.lock_password_wrong);
        }
    }

    private void showError(int resId) {
        errorView.setText(resId);
        errorView.setVisibility(View.VISIBLE);
    }

    private void letThrough() {
        // Only the home-screen entry opens the lock's home; any other entry just finishes,
        // uncovering the screen below, such as the locked app the service opened this for.
        if (FROM_LOCK_MAIN_ACTIVITY.equals(from)) {
            startActivity(new Intent(this, LockMasterActivity.class));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving without the password must not show the locked app: go to the launcher.
        if (isGuardingApp()) {
            // A new-task home intent brings the launcher to the front, and finish removes this
            // screen so it is not left over the locked app.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
            finish();
        } else {
            // For the lock itself, back closes the screen as usual.
            super.onBackPressed();
        }
    }
}
