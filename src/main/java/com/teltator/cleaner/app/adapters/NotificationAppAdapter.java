/*
 * Shows the apps of the notification cleaner in a RecyclerView, each row with icon, name and a
 * white-list switch. setData swaps the whole list and redraws; onBindViewHolder fills a row and
 * wires its switch so that a toggle updates both the app object and the repository at once. The
 * list given to setData is held, not copied, and the switch listener reads it by the row's current
 * position.
 */
package com.teltator.cleaner.app.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.models.notification.NotificationAppRepository;
import com.teltator.cleaner.models.notification.SCNotificationAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Apps of the notification cleaner settings, each with a switch that keeps the app on the white
 * list (its notifications are left alone). A switch change is stored at once.
 */
public class NotificationAppAdapter extends RecyclerView.Adapter<NotificationAppAdapter.AppViewHolder> {

    private final PackageManager packageManager;
    private final NotificationAppRepository repository;
    /**
     * Starts empty so the list shows nothing before setData.
     */
    private List<SCNotificationAppInfo> apps = new ArrayList<>();

    public NotificationAppAdapter(Context context) {
        packageManager = context.getPackageManager();
        // The repository stores each switch change as it happens; nothing is saved in a batch
        // later.
        repository = new NotificationAppRepository(context);
    }

    public void setData(List<SCNotificationAppInfo> apps) {
        // The caller's list is kept as is, so later changes to it need another notify to show.
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_app, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        SCNotificationAppInfo app = apps.get(position);
        holder.nameView.setText(app.getAppName());
        try {
            holder.iconView.setImageDrawable(packageManager.getApplicationIcon(app.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            // Null clears the icon a recycled row may still show.
            holder.iconView.setImageDrawable(null);
        }
        // The listener is cleared first, so showing a recycled row's state stores nothing.
        holder.whiteSwitch.setOnCheckedChangeListener(null);
        holder.whiteSwitch.setChecked(app.isWhite());
        holder.whiteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Position is read when the switch changes, not captured at bind time, so a row
                // moved since binding updates the right app; NO_POSITION, such as a row being
                // removed, stores nothing.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                SCNotificationAppInfo changed = apps.get(pos);
                // Updating the in-memory app too means a later rebind of this row shows the new
                // state.
                changed.setIsWhite(isChecked);
                repository.updateWhite(changed.getPackageName(), isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Holds the row's three views so each bind skips findViewById.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView nameView;
        final SwitchCompat whiteSwitch;

        AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.notification_app_icon);
            nameView = itemView.findViewById(R.id.notification_app_name);
            whiteSwitch = itemView.findViewById(R.id.notification_app_switch);
        }
    }
}
