/*
 * Shows a static about screen with a toolbar whose up arrow closes it, a fixed version label, and
 * an underlined, accent-colored terms label. Tapping the label opens the terms link in whatever
 * app handles a view intent for it. The link string is read once in onCreate into a field, and the
 * click listener uses that field later.
 */
package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;

public class AboutInfoActivity extends BaseActivity {

    /**
     * Holds the terms link read from resources in onCreate; the click listener reads it at click
     * time, so it must be set before the label can be tapped.
     */
    private String termsLink;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_about_us_label));
        ((TextView) findViewById(R.id.version_text)).setText("1.0.4");
        this.termsLink = getResources().getString(R.string.term_link);

        // Underlined terms-of-service label that opens the terms link
        TextView termsTV = (TextView) findViewById(R.id.terms);
        termsTV.setText(Html.fromHtml(
                new StringBuffer("<u>").append(getResources().getString(R.string.term_label)).append("</u>").toString()));
        termsTV.setTextColor(getResources().getColor(R.color.colorPrimary));
        termsTV.setClickable(true);
        termsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Uri.parse does not check the string. If no activity can handle the intent,
                    // startActivity throws, and the catch below leaves the screen as it was
                    // instead of crashing.
                    intent.setData(Uri.parse(termsLink));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home; finishing returns to whichever
        // screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
