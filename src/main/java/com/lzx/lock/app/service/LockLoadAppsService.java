package com.lzx.lock.app.service;

import android.app.IntentService;
import android.content.Intent;

import com.lzx.lock.data.local.records.LockRecordStore;

/**
 * Fills the LockRecordStore with the installed apps, off the main thread, then stops.
 */
public class LockLoadAppsService extends IntentService {

    public LockLoadAppsService() {
        super("LockLoadAppsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LockRecordStore.getInstance(this).load();
    }
}
