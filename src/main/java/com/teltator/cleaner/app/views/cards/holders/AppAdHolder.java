/*
 * Looks up the five views of the card once per holder so binding does not search the layout again;
 * the holder fills nothing itself.
 */
package com.teltator.cleaner.app.views.cards.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;

/**
 * In-house (kaff) native ad card: icon, cover image, title, description and install button.
 */
public class AppAdHolder extends RecyclerView.ViewHolder {
    public final ImageView iconView;
    public final ImageView coverView;
    public final TextView titleView;
    public final TextView descriptionView;
    public final TextView callToAction;

    public AppAdHolder(View itemView) {
        super(itemView);
        // findViewById returns null for an id missing from the inflated layout, so that layout
        // must define all five ids.
        iconView = itemView.findViewById(R.id.icon);
        coverView = itemView.findViewById(R.id.image_cover);
        titleView = itemView.findViewById(R.id.title);
        descriptionView = itemView.findViewById(R.id.detail);
        callToAction = itemView.findViewById(R.id.action_btn);
    }
}
