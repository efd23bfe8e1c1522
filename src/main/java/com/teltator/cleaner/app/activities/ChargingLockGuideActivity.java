package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.awful.silence.R;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.utils.events.StatisticManager;

/**
 * First-run guide of the charging lock, opened by the splash instead of the home screen. Enable
 * turns the charging lock on; either button then goes on to the home screen.
 */
public class ChargingLockGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charging_lock_guide);

        findViewById(R.id.enable_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppDatabase(ChargingLockGuideActivity.this).setChargeLockEnabled(true);
                StatisticManager.reportEnableSmartLock("ChargingLockGuideActivity");
                openHome();
            }
        });
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHome();
            }
        });
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeMainActivity.class);
        intent.putExtra("entry_point", "ChargingLockGuideActivity");
        startActivity(intent);
        finish();
    }

    /**
     * Back is ignored, as in the other guides: the screen is left through its buttons, which both
     * lead to the home screen.
     */
    @Override
    public void onBackPressed() {
    }
}
