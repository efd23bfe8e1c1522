/*
 * Shows a fixed, ordered list of five junk categories while a scan runs. Each row shows a spinner
 * until markScanned sets its entry's scanned flag, after which onBindViewHolder swaps in a green
 * check. The flags live in the JunkTypeEntry objects, so state survives holder recycling.
 */
package com.teltator.cleaner.app.adapters;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.items.JunkTypeEntry;
import com.teltator.cleaner.models.junks.type.JunkType;
import com.teltator.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ScanningJunkAdapter extends RecyclerView.Adapter {

    private List<JunkTypeEntry> items;

    public ScanningJunkAdapter() {
        items = new ArrayList<>();
        items.add(new JunkTypeEntry(JunkType.APP_CACHE, R.string.system_cache, R.mipmap.cache_garbage));
        items.add(new JunkTypeEntry(JunkType.APP_RESIDUAL, R.string.redisual_junk_files, R.mipmap.ic_junk_residual));
        items.add(new JunkTypeEntry(JunkType.AD_CACHE, R.string.ad_junk, R.mipmap.ic_junk_ad));
        items.add(new JunkTypeEntry(JunkType.OBSOLETE_APK, R.string.apk_clean, R.mipmap.not_installation));
        items.add(new JunkTypeEntry(JunkType.RAM_JUNK, R.string.process_clean, R.mipmap.ic_junk_mem));
    }

    /**
     * Linear search that flags the first entry with the given type and stops. The row is then
     * refreshed with a placeholder payload, so the default animator rebinds the same holder
     * without a cross-fade.
     */
    public void markScanned(JunkType junkType) {
        int index;
        for (index = 0; index < items.size(); index++) {
            JunkTypeEntry entry = items.get(index);
            if (entry.junkType == junkType) {
                entry.scanned = true;
                break;
            }
        }
        Logger.log("ScanningJunkAdapter", "onScanFinished index:" + index + ", type:" + junkType.name());
        notifyItemChanged(index, new Object());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ScanningItemHolder(inflater.inflate(R.layout.scanning_clean_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ScanningItemHolder itemHolder = (ScanningItemHolder) holder;
        JunkTypeEntry entry = items.get(position);
        itemHolder.icon.setImageResource(entry.iconResId);
        itemHolder.title.setText(entry.titleResId);
        // INVISIBLE rather than GONE keeps both views' space reserved, so the row does not change
        // width when the check replaces the spinner.
        if (entry.scanned) {
            itemHolder.progress.setVisibility(View.INVISIBLE);
            itemHolder.check.setVisibility(View.VISIBLE);
        } else {
            itemHolder.progress.setVisibility(View.VISIBLE);
            itemHolder.check.setVisibility(View.INVISIBLE);
        }
    }

    static class ScanningItemHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView title;
        final ProgressBar progress;
        final ImageView check;

        ScanningItemHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            check = (ImageView) itemView.findViewById(R.id.yes);
            // The green tint is set once per holder, since every bind shows the same check image.
            check.setColorFilter(itemView.getContext().getResources().getColor(R.color.color_green), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
