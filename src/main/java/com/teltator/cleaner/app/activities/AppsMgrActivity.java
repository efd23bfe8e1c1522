/*
 * Hosts the app manager screen. It sets up the toolbar, reports the entry point when the launching
 * intent carries one, and places a new AppsMgrFragment in the container. Up navigation finishes
 * the activity, and the destroy and back-press overrides only defer to the base class.
 */
package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.awful.silence.R;
import com.teltator.cleaner.app.boost.AppsMgrFragment;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

public class AppsMgrActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("xxx", "AppsMgrActivity onCreate -- thread current id" + Thread.currentThread().getName());
        setContentView(R.layout.activity_apps_mgr);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if (intent != null) {
            // The entry_point extra is optional; without it nothing is reported.
            if (intent.hasExtra("entry_point")) {
                StatisticManager.reportSetting(intent.getStringExtra("entry_point"));
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null-checked because its result depends on the toolbar installed
        // just above.
        if(actionBar != null) {
            actionBar.setTitle(R.string.activity_app_mgr_label);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // replace runs on every onCreate. After a rotation, the fragment the manager restored is
        // swapped for a new instance under the same tag, "AppsMgrFragment".
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new AppsMgrFragment(), "AppsMgrFragment").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
