/*
 * Holds one app row's views, looked up once by id when the holder is created, so an adapter can
 * set the icon, name and check box without repeated lookups.
 */
package com.teltator.cleaner.app.adapters.viewholders;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;

public class AppViewHolder extends RecyclerView.ViewHolder {
    public ImageView appIcon;
    public TextView appName;
    public AppCompatCheckBox checkbox;

    public AppViewHolder(View itemView) {
        super(itemView);
        appIcon = itemView.findViewById(R.id.appIcon);
        appName = itemView.findViewById(R.id.appName);
        checkbox = itemView.findViewById(R.id.checkbox);
    }
}
