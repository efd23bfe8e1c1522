/*
 * Shows the privacy policy HTML bundled in the app's assets inside a WebView, under a toolbar
 * titled with the privacy settings string. The toolbar's Up button closes the screen.
 */
package com.teltator.cleaner.app.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.awful.silence.R;

public class PolicyInfoActivity extends BaseActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_policy_info);
        
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(R.string.settings_privacy);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/privacy_policy.html");

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow, enabled above, arrives as android.R.id.home and just finishes this
        // activity.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
}
