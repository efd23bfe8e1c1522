package com.teltator.cleaner.app.views.cards.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.awful.silence.R;

/**
 * Card holding a ready-made banner ad view, which the adapter adds to the container.
 */
public class AdContainerHolder extends RecyclerView.ViewHolder {
    public final ViewGroup container;

    public AdContainerHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.container);
    }
}
