/*
 * Shows a checklist of battery-using apps, all checked at first, with a boolean array holding each
 * row's state by index. A row tap toggles its checkbox, stores the result and pushes the new
 * checked count to the listener; getSweepAngle and getSelectedApps read the same array, so the app
 * list must keep its size after construction.
 */
package com.teltator.cleaner.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.viewholders.AppViewHolder;
import com.teltator.cleaner.models.BatteryUsageEntry;

import java.util.ArrayList;
import java.util.List;

public class DrainageAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<BatteryUsageEntry> apps;
    /**
     * Indexed like apps and sized once in the constructor; a longer list would index past its end.
     */
    private boolean[] checkedStates;
    private OnSelectionChangedListener selectionListener;

    public DrainageAppAdapter(List<BatteryUsageEntry> apps) {
        this.apps = apps;
        checkedStates = new boolean[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            checkedStates[i] = true;
        }
    }

    public void setSelectionListener(OnSelectionChangedListener selectionListener) {
        this.selectionListener = selectionListener;
        // Reports the full length right away, which is the checked count only because every entry
        // starts true; the listener must be non-null here, unlike in the click handler.
        selectionListener.onSelectionCountChanged(checkedStates.length);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new AppViewHolder(inflater.inflate(R.layout.item_drainage_app, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final AppViewHolder viewHolder = (AppViewHolder) holder;
        final BatteryUsageEntry appInfo = apps.get(position);
        viewHolder.appIcon.setImageDrawable(appInfo.getIcon());
        viewHolder.appName.setText(appInfo.getName());
        viewHolder.checkbox.setChecked(checkedStates[position]);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.checkbox.toggle();
                // The checked count is recomputed over the whole array on each tap rather than
                // kept as a running total.
                checkedStates[position] = viewHolder.checkbox.isChecked();
                if (selectionListener != null) {
                    int count = 0;
                    for (int i = 0; i < checkedStates.length; i++) {
                        if (checkedStates[i]) {
                            count++;
                        }
                    }
                    selectionListener.onSelectionCountChanged(count);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Converts each checked app's percent to degrees and sums them, so 30 percent adds about 108;
     * the sum is truncated to an int and kept at least 1, so nothing checked still yields a 1
     * degree arc.
     */
    public int getSweepAngle() {
        double total = 0;
        for (int i = 0; i < apps.size(); i++) {
            if (checkedStates[i]) {
                total += (apps.get(i).getPercent() * 0.01f) * 360;
            }
        }
        return Math.max(1, (int) total);
    }

    /**
     * Returns checked apps in list order in a new list each call.
     */
    public List<BatteryUsageEntry> getSelectedApps() {
        List<BatteryUsageEntry> ret = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++) {
            if (checkedStates[i]) {
                ret.add(apps.get(i));
            }
        }
        return ret;
    }

    public interface OnSelectionChangedListener {
        public void onSelectionCountChanged(int count);
    }
}
