/*
 * Shows scan results grouped by junk category, together with the size currently selected for
 * cleaning. onCreateView builds the category items from CleanModel's lists, wraps them in a
 * JunkListAdapter, and fills the header with the total scanned size. An Option event received
 * through EventBus between attach and detach refreshes the selected-size label.
 */
package com.teltator.cleaner.app.boost;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.JunkListAdapter;
import com.teltator.cleaner.app.adapters.items.MultiCheckJunkTypeItem;
import com.teltator.cleaner.models.CleanModel;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.cleaner.values.Option;
import com.teltator.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CleanScanningResultFragment extends Fragment{
    private RecyclerView recyclerView;
    private TextView headerSizeText;
    private TextView headerUnitText;
    private TextView selectedSizeText;
    /**
     * Rebuilt on each view creation; the adapter is given this same list object.
     */
    private List<MultiCheckJunkTypeItem> junkTypeItems = new ArrayList<>();
    private JunkListAdapter resultAdapter;

    public static CleanScanningResultFragment newInstance() {
        return new CleanScanningResultFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log("CleanScanningResultFragment", "onAttach!");
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log("CleanScanningResultFragment", "onDetach!");
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Option emptyOption) {
        Logger.log("CleanScanningResultFragment", "onEvent --> UpdateSelectedSize!");
        updateSelectedSize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fills junkTypeItems afresh before the adapter is created from it.
        junkTypeItems.clear();
        populateItems();
        View view = inflater.inflate(R.layout.fragment_clean_scanning_result, container, false);
        headerSizeText = (TextView) view.findViewById(R.id.header_junk_size);
        headerUnitText = (TextView) view.findViewById(R.id.header_junk_size_unit);
        selectedSizeText = (TextView) view.findViewById(R.id.selected_size);
        updateSelectedSize();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        resultAdapter = new JunkListAdapter(junkTypeItems);
        recyclerView.setAdapter(resultAdapter);
        // The header shows the total scanned size, while the label set by updateSelectedSize shows
        // only the selected part.
        String[] formatted = SizeFormatter.formatSize(CleanModel.getInstance().getTotalSize());
        headerSizeText.setText(formatted[0]);
        headerUnitText.setText(formatted[1]);
        return view;
    }

    private void updateSelectedSize() {
        // Skipped when detached, since the string resource lookup needs a context.
        if (getContext() == null) {
            return;
        }
        String[] selectedSize = SizeFormatter.formatSize(CleanModel.getInstance().getSelectedSize());
        // Number and unit are joined with no space before formatting, so parts 12.5 and MB become
        // 12.5MB in the label.
        selectedSizeText.setText(getContext().getString(R.string.label_selected_fmt, selectedSize[0] + selectedSize[1]));
    }

    /**
     * Adds five categories in fixed order, each wrapping a CleanModel list. The temporary-junk
     * group is added as a sixth only when its list is non-empty, so that group never appears
     * empty.
     */
    private void populateItems() {
        junkTypeItems.add(new MultiCheckJunkTypeItem(getString(R.string.cache_clean),
                CleanModel.getInstance().getAppCacheJunk()));
        junkTypeItems.add(new MultiCheckJunkTypeItem(getString(R.string.redisual_junk_files),
                CleanModel.getInstance().getResidualJunk()));
        junkTypeItems.add(new MultiCheckJunkTypeItem(getString(R.string.ad_junk),
                CleanModel.getInstance().getAdCacheJunk()));
        junkTypeItems.add(new MultiCheckJunkTypeItem(getString(R.string.apk_clean),
                CleanModel.getInstance().getObsoleteApks()));
        junkTypeItems.add(new MultiCheckJunkTypeItem(getString(R.string.process_clean),
                CleanModel.getInstance().getRunningApps()));
        if (CleanModel.getInstance().getTmpJunk().size() > 0) {
            junkTypeItems.add(new MultiCheckJunkTypeItem(getString(R.string.junk_more_junks),
                    CleanModel.getInstance().getTmpJunk()));
        }
    }
}
