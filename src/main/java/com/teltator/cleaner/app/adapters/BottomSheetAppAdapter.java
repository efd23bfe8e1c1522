/*
 * Shows running apps in a bottom sheet, one row each with icon, name and formatted memory size.
 * The constructor takes the list, onBindViewHolder reads the entry at each position, and the inner
 * holder caches the three views looked up once per inflated row.
 */
package com.teltator.cleaner.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.cleaner.utils.SizeFormatter;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetAppAdapter extends RecyclerView.Adapter {

    /**
     * The constructor replaces this empty list with the one passed in, so the rows follow that
     * caller's list; edits to it appear only after the adapter is notified.
     */
    private List<RunningAppInfo> apps = new ArrayList<>();

    public BottomSheetAppAdapter(List<RunningAppInfo> data) {
        apps = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View foregroundView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.bottom_sheet_item, parent, false);

        return new AppItemViewHolder(foregroundView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppItemViewHolder appHolder = (AppItemViewHolder) holder;
        // Icon loading is handed to the RunningAppInfo entry, which fills the row's ImageView
        // itself.
        apps.get(position).loadIcon((appHolder.iconView));
        appHolder.nameView.setText(apps.get(position).appName);
        // memorySize is in KB and is converted to bytes before formatting. For example, 2048 KB
        // becomes 2,097,152 bytes.
        appHolder.sizeView.setText(SizeFormatter.format(apps.get(position).memorySize * 1024));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Looks up the size, name and icon views once when the row is created, so binding avoids
     * repeated findViewById calls.
     */
    class AppItemViewHolder extends RecyclerView.ViewHolder {
        TextView sizeView;
        TextView nameView;
        ImageView iconView;

        public AppItemViewHolder(View itemView) {
            super(itemView);
            sizeView = (TextView) itemView.findViewById(R.id.app_size);
            nameView = (TextView) itemView.findViewById(R.id.app_name);
            iconView = (ImageView) itemView.findViewById(R.id.bottom_sheet_item_icon);
        }
    }

}
