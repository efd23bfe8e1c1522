/*
 * Caches the six views of the card when the holder is created; the holder sets no text, images or
 * clicks, which are left to whoever binds the ad.
 */
package com.teltator.cleaner.app.views.cards.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;

/**
 * Batmobi native ad card: icon, creative image, name, description, action label and campaign id.
 */
public class BatAdHolder extends RecyclerView.ViewHolder {
    public final ImageView iconView;
    public final ImageView coverView;
    public final TextView nameView;
    public final TextView descriptionView;
    public final TextView actionView;
    /**
     * Looked up from text_camp_id; like every field here, it is null if the inflated layout lacks
     * that id.
     */
    public final TextView campIdView;

    public BatAdHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon);
        coverView = itemView.findViewById(R.id.img_big);
        nameView = itemView.findViewById(R.id.app_name);
        descriptionView = itemView.findViewById(R.id.app_des);
        actionView = itemView.findViewById(R.id.btn_install);
        campIdView = itemView.findViewById(R.id.text_camp_id);
    }
}
