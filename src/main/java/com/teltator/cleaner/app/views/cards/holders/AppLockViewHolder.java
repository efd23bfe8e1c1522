package com.teltator.cleaner.app.views.cards.holders;

import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.lzx.lock.data.local.records.LockRecordStore;

import java.util.List;

/**
 * App lock card: like the feature cards, plus a row of the first four apps that can be locked
 * (the adapters show this card only when there are at least four).
 */
public class AppLockViewHolder extends RecyclerView.ViewHolder {
    public final View headerBg;
    public final ImageView icon;
    public final TextView title;
    public final TextView description;
    public final TextView actionButton;
    public final ImageView[] appIcons = new ImageView[4];

    public AppLockViewHolder(View itemView) {
        super(itemView);
        headerBg = itemView.findViewById(R.id.headerBg);
        icon = itemView.findViewById(R.id.icon);
        title = itemView.findViewById(R.id.title);
        description = itemView.findViewById(R.id.description);
        actionButton = itemView.findViewById(R.id.actionButton);
        appIcons[0] = itemView.findViewById(R.id.app_icon_1);
        appIcons[1] = itemView.findViewById(R.id.app_icon_2);
        appIcons[2] = itemView.findViewById(R.id.app_icon_3);
        appIcons[3] = itemView.findViewById(R.id.app_icon_4);
    }

    /**
     * Fills the card and the app icons. A slot without an app, or whose app has gone, is hidden.
     */
    public void bind(int iconResId, int colorResId, int titleResId, int summaryResId, int actionResId) {
        int color = itemView.getContext().getResources().getColor(colorResId);
        ((GradientDrawable) headerBg.getBackground().mutate()).setColor(color);
        icon.setImageResource(iconResId);
        title.setText(titleResId);
        description.setText(summaryResId);
        actionButton.setText(actionResId);

        PackageManager packageManager = itemView.getContext().getPackageManager();
        List<LockRecordStore.Record> records = LockRecordStore.getInstance(itemView.getContext()).getRecords();
        for (int i = 0; i < appIcons.length; i++) {
            appIcons[i].setVisibility(View.INVISIBLE);
            if (i < records.size()) {
                try {
                    appIcons[i].setImageDrawable(packageManager.getApplicationIcon(records.get(i).packageName));
                    appIcons[i].setVisibility(View.VISIBLE);
                } catch (PackageManager.NameNotFoundException e) {
                    // uninstalled since the records were loaded: the slot stays hidden
                }
            }
        }
    }
}
