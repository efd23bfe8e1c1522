package com.teltator.cleaner.app.views.cards.holders;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;

/**
 * Network card: coloured header with icon and title, the upload and download speeds, and an
 * action label.
 */
public class SummaryHolder extends RecyclerView.ViewHolder {
    public final View headerBg;
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView upSpeedView;
    public final TextView downSpeedView;
    public final TextView actionTextView;

    public SummaryHolder(View itemView) {
        super(itemView);
        headerBg = itemView.findViewById(R.id.headerBg);
        iconView = itemView.findViewById(R.id.iconView);
        titleView = itemView.findViewById(R.id.titleView);
        upSpeedView = itemView.findViewById(R.id.upSpeedView);
        downSpeedView = itemView.findViewById(R.id.downSpeedView);
        actionTextView = itemView.findViewById(R.id.actionTextView);
    }

    /** Recolours the header; its background must be a shape (GradientDrawable). */
    public void setCardColor(int colorResId) {
        int color = itemView.getContext().getResources().getColor(colorResId);
        ((GradientDrawable) headerBg.getBackground().mutate()).setColor(color);
    }
}
