/*
 * Lists the current notifications from the shared NotificationModel, lets the user swipe a row
 * left to dismiss it, and offers a button that clears them all. onCreate adds three listener
 * fields and onDestroy removes them; they keep the adapter in step with model loads, changes and
 * removals. Each listener, the swipe handler and the clean-all click decide whether the button
 * shows. If this app is not an enabled notification listener, the system listener settings open at
 * once. A native ad is requested and placed in a banner container when it arrives.
 */
package com.teltator.cleaner.app.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.awful.silence.R;
import com.batmobi.BatBannerAd;
import com.teltator.cleaner.app.adapters.NotificationAdapter;
import com.teltator.cleaner.models.notification.NotificationEntry;
import com.teltator.cleaner.models.notification.NotificationModel;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.ads.NativeAdWrapper;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.util.ArrayList;

public class NotificationCleanActivity extends BaseActivity {
    private RecyclerView recyclerView;
    /**
     * Created in setupRecyclerView; the swipe callback and the three model listeners all change
     * it.
     */
    private NotificationAdapter adapter;
    private Button cleanAllButton;
    private NativeAdWrapper adBanner;
    private RelativeLayout nativeAdContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start time for the setup-cost figure in the log call after the ad request.
        long start = System.currentTimeMillis();
        setContentView(R.layout.activity_notification_clean);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // Only launches carrying "entry_point", such as those from the enable prompt, are
        // reported.
        if (intent != null && intent.hasExtra("entry_point")) {
            StatisticManager.reportEnterNotificationClean(this, intent.getStringExtra("entry_point"));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_notification_clean);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (isNotificationListenerEnabled()) {
            Logger.logTrace("NotificationCleanActivity", "get the permission.......");
        } else {
            Logger.logTrace("NotificationCleanActivity", "no permission.......");
            // Opens system listener settings immediately, leaving this screen beneath them.
            openNotificationSettings();
            // handler is inherited; removing any pending message 3 before rescheduling it 500 ms
            // ahead leaves exactly one pending message.
            if (handler != null) {
                if (handler.hasMessages(3)) {
                    handler.removeMessages(3);
                }
                handler.sendEmptyMessageDelayed(3, 500L);
            }
        }
        cleanAllButton = (Button)findViewById(R.id.clean_all_btn);
        cleanAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<NotificationEntry> entries = NotificationModel.getInstance(NotificationCleanActivity.this).getNotifications();
                // Copy first, since removing modifies the model's list
                ArrayList<NotificationEntry> removes = new ArrayList<>();
                removes.addAll(entries);

                // Removal goes through the model, not the adapter; the button is hidden right
                // after the loop without waiting for callbacks.
                for(NotificationEntry entry : removes)
                {
                    NotificationModel.getInstance(NotificationCleanActivity.this).removeNotification(entry);
                }
                cleanAllButton.setVisibility(View.GONE);
            }
        });


        nativeAdContainer = (RelativeLayout) findViewById(R.id.native_ad_banner);
        // The callback may run after the activity has begun finishing, which the isFinishing check
        // below guards against.
        NativeAdManager.getInstance(this, NativeAdManager.notificationCleanerNative).requestNativeAd(NotificationCleanActivity.this, new NativeAdManager.NativeAdCallback() {

            @Override
            public void onNativeAdLoaded(NativeAdWrapper nativeAdWrapper) {
               adBanner = nativeAdWrapper;
                if (adBanner != null
                        && adBanner.type.equals("bat") && !isFinishing()) {
                    nativeAdContainer.removeAllViews();
                    nativeAdContainer.addView(((BatBannerAd) adBanner.ad).getView());
                }
            }
        });

        Logger.log("NotificationCleanActivity", "NotificationCleanActivity onCreateView -- thread current id" + Thread.currentThread().getName() +" cost = "+(System.currentTimeMillis() - start));

        // Listeners are added before loadNotifications so that a completed load reaches
        // resetListener.
        NotificationModel.getInstance(this).addLoadListener(resetListener);
        NotificationModel.getInstance(this).addChangeListener(addListener);
        NotificationModel.getInstance(this).addRemoveListener(removeListener);
        NotificationModel.getInstance(this).loadNotifications();
        // Sets the first visibility from what the model holds right after the load request;
        // resetListener corrects it when the load finishes.
        if(NotificationModel.getInstance(this).getNotifications().isEmpty())
        {
            cleanAllButton.setVisibility(View.GONE);
        }
        else
        {
            cleanAllButton.setVisibility(View.VISIBLE);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        setupRecyclerView();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad manager instance for the same placement key used in onCreate.
        NativeAdManager.releaseInstance(this, NativeAdManager.notificationCleanerNative);
        NotificationModel.getInstance(this).removeLoadListener(resetListener);
        NotificationModel.getInstance(this).removeChangeListener(addListener);
        // Each listener is removed so the model, which outlives this activity, stops calling into
        // it.
        NotificationModel.getInstance(this).removeRemoveListener(removeListener);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new NotificationAdapter(this);
        recyclerView.setAdapter(adapter);

        setupSwipeHelper();
    }

    private void setupSwipeHelper() {
        // Zero drag flags disables reordering; only left swipes are allowed.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            private Drawable background;
            private Drawable icon;
            private int iconMargin;
            // Set by initResources so the drawables are built once, on the first draw of a swipe.
            private boolean initialized;

            private void initResources() {
                background = new ColorDrawable(Color.LTGRAY);
                icon = ContextCompat.getDrawable(NotificationCleanActivity.this, R.drawable.ad_button_bg);
                // SRC_ATOP with white keeps the drawable's shape but paints it white.
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                // Gap between the icon and the row's right edge.
                iconMargin = (int) (NotificationCleanActivity.this
                        .getResources().getDimension(R.dimen.btn_margin));
                initialized = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // A row already queued for removal while the adapter is busy reports no swipe
                // directions, so it cannot be swiped twice.
                int position = viewHolder.getAdapterPosition();
                if (adapter.isBusy() && adapter.isPending(position)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
                final int swipedPosition = viewHolder.getAdapterPosition();

                // While the adapter is busy the removal is queued; otherwise the row goes now.
                if (adapter.isBusy()) {
                    adapter.scheduleRemoval(swipedPosition);
                } else {
                    adapter.removeAt(swipedPosition);
                }

                // The model's list, not the adapter's rows, decides the button's visibility.
                if(NotificationModel.getInstance(NotificationCleanActivity.this).getNotifications().isEmpty())
                {
                    cleanAllButton.setVisibility(View.GONE);
                }
                else
                {
                    cleanAllButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
                                    float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                int itemHeight = itemView.getBottom() - itemView.getTop();

                // -1 is RecyclerView.NO_POSITION: the row has left the adapter, so nothing is
                // drawn for it.
                if (viewHolder.getAdapterPosition() == -1) {
                    return;
                }

                if (!initialized) {
                    initResources();
                }

                // dX is negative on a left swipe, so the background covers the exposed strip:
                // right 1080 with dX -300 fills 780 to 1080.
                background.setBounds(itemView.getRight() + (int)dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                int intrinsicHeight = icon.getIntrinsicHeight();
                int intrinsicWidth = icon.getIntrinsicWidth();
                // The icon sits iconMargin in from the right edge, centered vertically: an item
                // 200 high with a 48-high icon gives top = item top + 76.
                int left = itemView.getRight() - iconMargin - intrinsicWidth;
                int right = itemView.getRight() - iconMargin;
                int top = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int bottom = top + intrinsicHeight;
                icon.setBounds(left, top, right, bottom);
                icon.draw(c);

                // super translates and draws the row itself over the background.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper swipeTouchHelper = new ItemTouchHelper(callback);
        swipeTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        startActivity(intent);
    }

    /**
     * Reads "enabled_notification_listeners", a colon-separated list of flattened component names
     * such as "a.b/.Svc:c.d/.Other", and returns true when any entry's package equals this app's.
     * Unparseable entries are skipped; a null or empty setting gives false.
     */
    private boolean isNotificationListenerEnabled() {

        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;
        int itemId = item.getItemId();
        // Up navigation just finishes this screen.
        if (itemId == android.R.id.home) {
            finish();
        } else {
            // The settings item opens its screen yet still falls through to super, whose answer is
            // returned.
            if (itemId == R.id.action_settings) {
                Intent intent = new Intent(this, NotificationCleanSettingActivity.class);
                startActivity(intent);
            }
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification_clean, menu);
        // Returning true shows the menu.
        return true;
    }

    ////////////Model Callbacks ////////////

    private NotificationModel.OnLoadFinishedListener resetListener = new NotificationModel.OnLoadFinishedListener() {
        @Override
        public void onLoaded() {
            // Runs after each completed model load to refresh the adapter as a whole.
            adapter.reload();
            Logger.log("NotificationCleanActivity", "RESET-----" + NotificationModel.getInstance(NotificationCleanActivity.this).getNotifications().size());
            if(NotificationModel.getInstance(NotificationCleanActivity.this).getNotifications().isEmpty())
            {
                cleanAllButton.setVisibility(View.GONE);
            }
            else
            {
                cleanAllButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private NotificationModel.OnNotificationRemovedListener removeListener = new NotificationModel.OnNotificationRemovedListener() {
        @Override
        public void onRemoved(NotificationEntry notificationEntry) {
            // Drops the row matching the removed entry.
            adapter.removeById(notificationEntry);
            Logger.log("NotificationCleanActivity", "REMOVE-----" + NotificationModel.getInstance(NotificationCleanActivity.this).getNotifications().size());

            if(NotificationModel.getInstance(NotificationCleanActivity.this).getNotifications().isEmpty())
            {
                cleanAllButton.setVisibility(View.GONE);
            }
            else
            {
                cleanAllButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private NotificationModel.OnNotificationChangedListener addListener = new NotificationModel.OnNotificationChangedListener() {
        @Override
        public void onChanged(NotificationEntry notificationEntry) {
            // A changed entry is passed to addNotification; the adapter decides whether it becomes
            // a new row.
            adapter.addNotification(notificationEntry);
            Logger.log("NotificationCleanActivity", "ADD-----" + NotificationModel.getInstance(NotificationCleanActivity.this).getNotifications().size());
            if(NotificationModel.getInstance(NotificationCleanActivity.this).getNotifications().isEmpty())
            {
                cleanAllButton.setVisibility(View.GONE);
            }
            else
            {
                cleanAllButton.setVisibility(View.VISIBLE);
            }
        }
    };
}
