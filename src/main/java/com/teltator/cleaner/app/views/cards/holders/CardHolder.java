package com.teltator.cleaner.app.views.cards.holders;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.awful.silence.R;

/**
 * Progress card (memory, storage, temperature): coloured header with icon and title, a bar with
 * a summary next to it, and an action row.
 */
public class CardHolder extends RecyclerView.ViewHolder {
    public final View cardView;
    public final View headerBg;
    public final ImageView iconView;
    public final TextView titleView;
    public final ProgressBar progressBar;
    public final TextView summaryView;
    public final View actionView;
    public final TextView actionTextView;

    public CardHolder(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.cardView);
        headerBg = itemView.findViewById(R.id.headerBg);
        iconView = itemView.findViewById(R.id.iconView);
        titleView = itemView.findViewById(R.id.titleView);
        progressBar = itemView.findViewById(R.id.progressBar);
        summaryView = itemView.findViewById(R.id.summaryView);
        actionView = itemView.findViewById(R.id.actionView);
        actionTextView = itemView.findViewById(R.id.actionTextView);
    }

    /** Recolours the header; its background must be a shape (GradientDrawable). */
    public void setCardColor(int colorResId) {
        int color = itemView.getContext().getResources().getColor(colorResId);
        ((GradientDrawable) headerBg.getBackground().mutate()).setColor(color);
    }
}
