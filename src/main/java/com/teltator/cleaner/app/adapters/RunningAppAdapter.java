package com.teltator.cleaner.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.models.memory.RunningAppInfo;

import java.util.List;

/**
 * Grid of the apps that power boost can stop: icon, name and a check mark. A tap toggles the
 * app's selected flag, which is what the power boost stops, and reports the app and selected
 * counts to the SelectionListener.
 */
public class RunningAppAdapter extends RecyclerView.Adapter<RunningAppAdapter.AppViewHolder> {

    public interface SelectionListener {
        void updateSelection(int appCount, int selectedCount);
    }

    private final List<RunningAppInfo> apps;
    private SelectionListener listener;

    public RunningAppAdapter(List<RunningAppInfo> apps, SelectionListener listener) {
        this.apps = apps;
        this.listener = listener;
        notifySelection();
    }

    /** Adds the app at the top of the grid. */
    public void addItem(RunningAppInfo app) {
        apps.add(0, app);
        notifyItemInserted(0);
        notifySelection();
    }

    /** A null listener stops the reports; a new one is told the current counts at once. */
    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
        notifySelection();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_running_app_grid, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        RunningAppInfo app = apps.get(position);
        app.loadIcon(holder.iconView);
        holder.nameView.setText(app.appName);
        holder.checkView.setVisibility(app.selected ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                RunningAppInfo clicked = apps.get(pos);
                clicked.selected = !clicked.selected;
                holder.checkView.setVisibility(clicked.selected ? View.VISIBLE : View.INVISIBLE);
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
        for (RunningAppInfo app : apps) {
            if (app.selected) {
                selectedCount++;
            }
        }
        listener.updateSelection(apps.size(), selectedCount);
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView nameView;
        final ImageView checkView;

        AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.running_app_icon);
            nameView = itemView.findViewById(R.id.running_app_name);
            checkView = itemView.findViewById(R.id.running_app_check);
        }
    }
}
