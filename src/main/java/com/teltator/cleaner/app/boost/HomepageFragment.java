/*
 * Hosts the home screen: a toolbar with a settings menu, an app-lock icon and a RecyclerView
 * driven by HomeAdapter. The adapter is created only after the first layout, because it needs the
 * list's measured height and the current memory info from MemoryMonitor. While the view exists,
 * the fragment listens on the EventBus and passes colour pairs and memory updates to the toolbar
 * and adapter. It posts a BoolValue on scroll state changes while the home page is not yet
 * recorded as scrolled, and a bare Event when the lock icon is tapped.
 */
package com.teltator.cleaner.app.boost;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.awful.silence.R;
import com.lzx.lock.core.LockManager;
import com.teltator.cleaner.app.activities.SettingActivity;
import com.teltator.cleaner.app.adapters.HomeAdapter;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.MemoryMonitor;
import com.teltator.cleaner.values.BoolValue;
import com.teltator.cleaner.values.Event;
import com.teltator.cleaner.values.IntPair;
import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomepageFragment extends Fragment implements Toolbar.OnMenuItemClickListener {

    private HomeAdapter listAdapter;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private ImageView lockIcon;
    private int itemMargin;

    public static HomepageFragment newInstance() {

        return new HomepageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_homepage, container, false);
        itemMargin = getResources().getDimensionPixelSize(R.dimen.recycler_view_item_margin);
        toolbar = rootView.findViewById(R.id.toolbar);
        // The settings item, handled in onMenuItemClick
        toolbar.inflateMenu(R.menu.menu_notification_clean);
        toolbar.setOnMenuItemClickListener(this);
        recyclerView = rootView.findViewById(R.id.homeRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The first item has no offsets; later items get itemMargin above and 2×itemMargin on each
        // side. The last item gets 2×itemMargin below, every other item 1×.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pos = parent.getChildAdapterPosition(view);
                int count = parent.getAdapter().getItemCount();
                outRect.top = pos == 0 ? 0 : itemMargin;
                outRect.bottom = pos == count - 1 ? itemMargin * 2 : itemMargin;
                outRect.right = pos == 0 ? 0 : itemMargin * 2;
                outRect.left = pos == 0 ? 0 : itemMargin * 2;
            }
        });

        // HomeAdapter takes the RecyclerView's pixel height, which is zero before layout, so the
        // adapter is built in the first layout callback, which then removes itself.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int height = recyclerView.getHeight();
                Logger.debug("HomepageFragment", "height:" + height);
                listAdapter = new HomeAdapter(getContext(), height, MemoryMonitor.getInstance().getMemoryInfo());
                recyclerView.setAdapter(listAdapter);
            }
        });

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (getContext() != null) {
                    AppDatabase appDatabase = new AppDatabase(getContext());
                    // Every scroll state change posts an enabled BoolValue for as long as
                    // isHomeScrolled returns false.
                    if(appDatabase != null && !appDatabase.isHomeScrolled()){
                        BoolValue boolValue = new BoolValue();
                        boolValue.enabled = true;
                        EventBus.getDefault().post(boolValue);
                    }
                }
            }
        });

        lockIcon = rootView.findViewById(R.id.app_lock);
        if (lockIcon != null){
            updateLockIcon();
            lockIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap only posts an Event; whatever reacts to it must subscribe on the
                    // EventBus.
                    EventBus.getDefault().post(new Event());
                }
            });
        }
        // Registered here and unregistered in onDestroyView, so events arrive even while paused,
        // as long as the view exists.
        EventBus.getDefault().register(this);
        return rootView;
    }

    private void updateLockIcon(){
        if (lockIcon != null){
            // KEY_IS_LOCK defaults to true, so with no stored value the ic_lock_new image is
            // shown.
            if (LockManager.getInstance().getBoolean(LockManager.KEY_IS_LOCK, true)){
                lockIcon.setImageResource(R.mipmap.ic_lock_new);
            } else {
                lockIcon.setImageResource(R.mipmap.ic_lock);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if(listAdapter != null){
            listAdapter.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter may not exist yet if resume happens before the first layout pass.
        if(listAdapter != null){
            listAdapter.refresh();
        }
        updateLockIcon();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntPair event) {
        Logger.debug("HomepageFragment", "ChangeColor: " + event.first);
        if(toolbar != null){
            // The pair's first value is applied as the toolbar colour, and the whole pair goes to
            // the adapter.
            toolbar.setBackgroundColor(event.first);
        }

        if(listAdapter != null){
            listAdapter.changeColor(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MemoryMonitor.MemoryInfoEvent event) {
        if(listAdapter != null) {
            listAdapter.updateMemoryInfo(event.memoryInfo);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the settings item acts; false is returned for every item.
        if (item.getItemId() == R.id.action_settings){
            Intent intent = new Intent(getContext(), SettingActivity.class);
            getContext().startActivity(intent);
        }
        return false;
    }
}
