/*
 * Shows a list of game entries. The entry point is reported when the launching intent carries one.
 * The toolbar is set up with up navigation, and a vertical RecyclerView is filled from GameGuide's
 * games through GameAdapter. Pressing up closes the activity.
 */
package com.teltator.cleaner.app.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.GameAdapter;
import com.teltator.cleaner.models.GameGuide;
import com.teltator.utils.events.StatisticManager;

public class GameStoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("entry_point")) {
            StatisticManager.reportEnterGameActivity(this,intent.getStringExtra("entry_point"));
        }

        setContentView(R.layout.activity_game_store);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.card_title_game);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The same margin is applied on all four sides of every item, so neighbouring items sit
        // two margins apart. For example, 8 px gives 16 px between items and 8 px at the list ends
        // and sides.
        final int margin = getResources().getDimensionPixelSize(R.dimen
                .game_recycler_view_item_margin);

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView
                    .State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = margin;
                outRect.bottom = margin;
                outRect.left = outRect.right = margin;
            }
        });
        mRecyclerView.setAdapter(new GameAdapter(GameGuide.getInstance().getGames(), this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is consumed here and closes the screen; any other item goes to the superclass, and
        // its result is returned.
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }
}
