/*
 * Shows junk-scan progress. Building the view sets up the list of scan categories and starts the
 * scan in the shared CleanModel, and scan results arrive as EventBus events handled on the main
 * thread. A category-finished event marks a row in the adapter, while each reported junk item or
 * running app refreshes the displayed total from the model. Registration spans attach to detach,
 * and the scan is stopped in onDestroy.
 */
package com.teltator.cleaner.app.boost;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.ScanningJunkAdapter;
import com.teltator.cleaner.models.CleanModel;
import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.teltator.cleaner.models.junks.type.JunkInfo;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.utils.AdUtils;
import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CleanScanningFragment extends Fragment {
    private ScanningJunkAdapter scanAdapter;
    private TextView junkSizeText;
    private TextView junkUnitText;
    private RecyclerView recyclerView;
    private int itemSpace;

    public static CleanScanningFragment newInstance() {
        return new CleanScanningFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log("CleanScanningFragment", "onAttach!");
        // Registered from attach, before the view exists, which is why the handlers below check
        // for missing views.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log("CleanScanningFragment", "onDetach!");
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CleanModel.JunkTypeEvent event) {
        Logger.log("CleanScanningFragment", "onEvent --> onScanningFinished!");
        if (scanAdapter != null) {
            scanAdapter.markScanned(event.junkType);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(JunkInfo junkInfo) {
        Logger.log("CleanScanningFragment", "onEvent --> junkInfo:" + junkInfo.getName());
        BaseJunkInfo baseJunkInfo = null;
        if (junkInfo instanceof BaseJunkInfo) {
            baseJunkInfo = (BaseJunkInfo) junkInfo;
        }
        if (baseJunkInfo != null && baseJunkInfo.getDetail() != null) {
        }

        // The total is read from the model rather than summed from events, so the display reflects
        // the model's current figure regardless of event order or duplicates.
        long total = CleanModel.getInstance().getTotalSize();
        Logger.log("CleanScanningFragment", "onEvent --> total size:" + total);
        String[] size = SizeFormatter.formatSize(total);
        // Events can arrive before onCreateView has built the text views.
        if (junkSizeText != null) {
            junkSizeText.setText(size[0]);
            junkUnitText.setText(size[1]);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RunningAppInfo runningAppInfo) {
        Logger.log("CleanScanningFragment", "onEvent --> RunningAppInfo:" + runningAppInfo.appName);
        long total = CleanModel.getInstance().getTotalSize();
        Logger.log("CleanScanningFragment", "onEvent --> total size:" + total);
        String[] size = SizeFormatter.formatSize(total);
        if (junkSizeText != null) {
            junkSizeText.setText(size[0]);
            junkUnitText.setText(size[1]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clean_scanning, container, false);
        itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pos = parent.getChildAdapterPosition(view);
                int itemCount = parent.getAdapter().getItemCount();
                // The first item gets 2*itemSpace above, every item 2*itemSpace at each side, and
                // the last 2*itemSpace plus 60 dp below. With itemSpace 8, the first top is 16,
                // middle items get 8 above and below, and the last bottom is 16 plus 60 dp in
                // pixels.
                outRect.top = pos == 0 ? 2 * itemSpace : itemSpace;
                outRect.bottom = pos == itemCount - 1 ? 2 * itemSpace + AdUtils.dpToPx(getContext(), 60.0F) :
                        itemSpace;
                outRect.left = outRect.right = 2 * itemSpace;
            }
        });
        scanAdapter = new ScanningJunkAdapter();
        recyclerView.setAdapter(scanAdapter);
        junkSizeText = (TextView) view.findViewById(R.id.junk_size);
        junkUnitText = (TextView) view.findViewById(R.id.junk_size_unit);
        //start scan
        CleanModel.getInstance().startScan(getContext());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("thread", "onDestroy");
        // Stops the scan in the model when the fragment itself is destroyed, not when only its
        // view is.
        CleanModel.getInstance().stopScan();
    }
}
