/*
 * Shows the apps from a list it keeps without copying, and each row's check box mirrors that app's
 * own selected flag, so the flags on the RunningAppInfo objects are the selection state. The
 * constructor, addApp, setListener and each tap all end in notifySelection, which recounts the
 * whole list and reports it whenever a listener is set. A tap flips the flag of the app at the
 * row's current position and updates only that row's box.
 */
package com.teltator.cleaner.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.cleaner.utils.SizeFormatter;

import java.util.ArrayList;

/**
 * Running apps found by the boost scan, one row each with icon, name, memory and a check box.
 * Every change of the list or of a check reports the count, the number of checked apps and the
 * checked memory in bytes to the AppAdapterListener.
 */
public class RunningAppListAdapter extends RecyclerView.Adapter<RunningAppListAdapter.AppViewHolder> {

    public interface AppAdapterListener {
        void updateMemoryInfo(int count, int selectedCount, long size);
    }

    /**
     * Shared with the caller, and getApps hands out this same list; changes made through it reach
     * neither the RecyclerView nor the listener until something here calls notifySelection.
     */
    private final ArrayList<RunningAppInfo> apps;
    private AppAdapterListener listener;

    public RunningAppListAdapter(ArrayList<RunningAppInfo> apps, AppAdapterListener listener) {
        this.apps = apps;
        this.listener = listener;
        notifySelection();
    }

    /** Adds the app at the top of the list. */
    public void addApp(RunningAppInfo app) {
        // The list is changed before notifyItemInserted(0) so the RecyclerView finds the new item
        // at index 0 when it shifts the other rows down by one.
        apps.add(0, app);
        notifyItemInserted(0);
        notifySelection();
    }

    public ArrayList<RunningAppInfo> getApps() {
        return apps;
    }

    /** A null listener stops the reports; a new one is told the current state at once. */
    public void setListener(AppAdapterListener listener) {
        this.listener = listener;
        notifySelection();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_running_app, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        RunningAppInfo app = apps.get(position);
        app.loadIcon(holder.iconView);
        holder.nameView.setText(app.appName);
        // memorySize is scaled by 1024 here and in notifySelection, so row labels and the reported
        // total use the same bytes; the long literal keeps the product in long arithmetic.
        holder.sizeView.setText(SizeFormatter.format(app.memorySize * 1024L));
        holder.checkBox.setChecked(app.selected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than the bound one because addApp shifts
                // rows; NO_POSITION means the row is being removed or is not yet laid out.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                RunningAppInfo clicked = apps.get(pos);
                clicked.selected = !clicked.selected;
                holder.checkBox.setChecked(clicked.selected);
                notifySelection();
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    private void notifySelection() {
        if (listener == null) {
            return;
        }
        int selectedCount = 0;
        long selectedBytes = 0;
        for (RunningAppInfo app : apps) {
            if (app.selected) {
                selectedCount++;
                // For example, a list of three with two checked apps of memorySize 1000 and 500
                // reports (3, 2, 1536000).
                selectedBytes += app.memorySize * 1024L;
            }
        }
        listener.updateMemoryInfo(apps.size(), selectedCount, selectedBytes);
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView nameView;
        final TextView sizeView;
        final CheckBox checkBox;

        AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.running_app_icon);
            nameView = itemView.findViewById(R.id.running_app_name);
            sizeView = itemView.findViewById(R.id.running_app_size);
            checkBox = itemView.findViewById(R.id.running_app_check);
        }
    }
}
