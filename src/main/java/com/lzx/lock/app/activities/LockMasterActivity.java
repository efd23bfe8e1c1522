/*
 * Builds the lock's home: a preference screen whose fixed part comes from lock_settings.xml and
 * whose app list is built at run time from LockRecordStore. onCreate adds the fragment once, and
 * the fragment wires the delay list, the password-change entry and one switch per stored record.
 * Turning a switch on writes to the store at once and, through onAppLocked, may open the password
 * screen and the usage access settings. openPasswordScreen passes the lock's own package, with the
 * entry point telling the password screen whether to set a new password.
 */
package com.lzx.lock.app.activities;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;

import com.awful.silence.R;
import com.lzx.lock.core.LockManager;
import com.lzx.lock.data.local.records.LockRecordStore;

/**
 * The lock's home: the lock settings, then the installed apps with a lock switch each.
 */
public class LockMasterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preference screen needs a preference theme; the app theme may not name one.
        getTheme().applyStyle(R.style.LockPreferenceTheme, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_activity_master);
        Toolbar toolbar = (Toolbar) findViewById(R.id.lock_toolbar);
        toolbar.setTitle(R.string.lock_title);
        // A recreated activity gets the fragment back from the saved state, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.lock_master_container, new LockSettingsFragment())
                    .commit();
        }
    }

    /**
     * The preference screen: relock delay and password change (lock_settings.xml), and one switch
     * per app, stored in LockRecordStore.
     */
    public static class LockSettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The delay list stores its value in the lock's own settings file.
            getPreferenceManager().setSharedPreferencesName(LockManager.PREFS_NAME);
            addPreferencesFromResource(R.xml.lock_settings);

            // findPreference returns null when lock_settings.xml has no preference with this key,
            // so the key must match the XML.
            final ListPreference delay = (ListPreference) findPreference(LockManager.KEY_DELAY);
            delay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // LockDelayListPreference shows this label.
                    int index = delay.findIndexOfValue((String) newValue);
                    LockManager.getInstance().putString(LockManager.KEY_DELAY_TITLE,
                            String.valueOf(delay.getEntries()[index]));
                    // Returning true lets the list store the new value in the PREFS_NAME file,
                    // where LockLockMasterService reads it as the relock delay.
                    return true;
                }
            });
            findPreference("lock_change_password").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // FROM_LOCK_SETTING puts the password screen in setting mode even when a
                    // password is already stored.
                    openPasswordScreen(LockDeleteSelfPasswordActivity.FROM_LOCK_SETTING);
                    return true;
                }
            });

            final Context context = getPreferenceManager().getContext();
            LockRecordStore store = LockRecordStore.getInstance(context);
            // LockLoadAppsService fills the store at start; load here if it has not yet.
            if (store.getRecords().isEmpty()) {
                // Runs on the main thread here, querying the PackageManager and rewriting the
                // table before the switches are built.
                store.load();
            }
            PreferenceCategory apps = (PreferenceCategory) findPreference("lock_apps");
            PackageManager packageManager = context.getPackageManager();
            for (final LockRecordStore.Record record : store.getRecords()) {
                SwitchPreferenceCompat item = new SwitchPreferenceCompat(context);
                // Not persistent: the switch state lives in the store, so using the package name
                // as key writes nothing to the settings file.
                item.setPersistent(false);
                item.setKey(record.packageName);
                item.setTitle(record.appName);
                try {
                    // An app uninstalled since the last load keeps its row but shows no icon.
                    item.setIcon(packageManager.getApplicationIcon(record.packageName));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                item.setChecked(record.locked);
                item.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean locked = (Boolean) newValue;
                        // Written at once to memory and the table; getInstance returns the same
                        // store the service reads with isLocked.
                        LockRecordStore.getInstance(context).setLocked(record.packageName, locked);
                        // Turning a switch off only updates the store; the password and permission
                        // checks run only when locking.
                        if (locked) {
                            onAppLocked();
                        }
                        return true;
                    }
                });
                apps.addPreference(item);
            }
        }

        /**
         * The first lock asks for the password; the service sees the app in front only with
         * usage access.
         */
        private void onAppLocked() {
            if (!LockManager.getInstance().isLockEnabled()) {
                // A null entry point makes the password screen just close after the password,
                // returning to this list.
                openPasswordScreen(null);
            }
            // Usage events exist from Lollipop on; below that the service reads running tasks and
            // no access is asked for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
                if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                        getActivity().getPackageName()) != AppOpsManager.MODE_ALLOWED) {
                    // Sends the user to the system page to grant usage access; both this page and
                    // the password screen may be started by the same switch.
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                }
            }
        }

        private void openPasswordScreen(String from) {
            Intent intent = new Intent(getActivity(), LockDeleteSelfPasswordActivity.class);
            // The lock's own package makes the password screen show the lock's logo and lets back
            // close it normally.
            intent.putExtra(LockDeleteSelfPasswordActivity.EXTRA_PACKAGE_NAME, LockDeleteSelfPasswordActivity.LOCK_PACKAGE_NAME);
            intent.putExtra(LockDeleteSelfPasswordActivity.EXTRA_FROM, from);
            startActivity(intent);
        }
    }
}
