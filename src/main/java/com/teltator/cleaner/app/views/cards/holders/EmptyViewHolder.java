package com.teltator.cleaner.app.views.cards.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.awful.silence.R;

/**
 * First row of a result list: an empty container the adapter moves its header view into.
 */
public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public final ViewGroup container;

    public EmptyViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.container);
    }
}
