package com.teltator.cleaner.app.views.cards.holders;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import com.awful.silence.R;
import com.lzx.lock.data.local.records.LockRecordStore;

import java.util.List;

/**
 * App lock card: like the feature cards, plus a row of the first four apps that can be locked
 * (the adapters show this card only when there are at least four).
 */
public class AppLockViewHolder extends CardActionHolder {
    public final ImageView[] appIcons = new ImageView[4];

    public AppLockViewHolder(View itemView) {
        super(itemView);
        appIcons[0] = itemView.findViewById(R.id.app_icon_1);
        appIcons[1] = itemView.findViewById(R.id.app_icon_2);
        appIcons[2] = itemView.findViewById(R.id.app_icon_3);
        appIcons[3] = itemView.findViewById(R.id.app_icon_4);
    }

    /**
     * Fills the card and the app icons. A slot without an app, or whose app has gone, is hidden.
     */
    @Override
    public void bind(int iconResId, int colorResId, int titleResId, int summaryResId, int actionResId) {
        super.bind(iconResId, colorResId, titleResId, summaryResId, actionResId);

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
