package com.lzx.lock.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app lock's settings, kept in their own SharedPreferences file. init must run first (the
 * Application does it).
 */
public class LockManager {
    /** File of the lock settings; the lock's preference screen writes into it too. */
    public static final String PREFS_NAME = "lock_settings";

    /** True until the first password is set: the lock's home then opens without asking. */
    public static final String KEY_IS_LOCK = "is_lock";
    /** True while the lock works: the password is set and the watching service runs. */
    public static final String KEY_LOCK_STATE = "app_lock_state";
    public static final String KEY_PASSWORD = "lock_pwd";
    /** Relock delay in milliseconds (as a String, as the list preference stores it) and its label. */
    public static final String KEY_DELAY = "lock_apart_milliseconds";
    public static final String KEY_DELAY_TITLE = "lock_apart_title";

    private static final LockManager instance = new LockManager();

    private SharedPreferences preferences;

    public static LockManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Whether the lock works. The app-lock cards are offered while it does not.
     */
    public boolean isLockEnabled() {
        return getBoolean(KEY_LOCK_STATE, false);
    }
}
