/*
 * Holds the eleven views of the home dashboard row, looked up once when the holder is created; the
 * holder sets no values or listeners of its own.
 */
package com.teltator.cleaner.app.views.cards.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.views.widgets.DashView;

/**
 * Home dashboard row: gradient background, RAM percentage and device status, CPU temperature,
 * and the clean / boost / cool shortcuts.
 */
public class HomeMainViewHolder extends RecyclerView.ViewHolder {
    /**
     * DashView is a custom widget, so the layout must declare it as that class or this assignment
     * fails with a ClassCastException.
     */
    public final DashView dashView;
    public final View bigDashView;
    public final TextView percentText;
    public final TextView ramPercentText;
    public final TextView statusText;
    public final TextView temperatureText;
    public final View zoomInView;
    public final View zoomOutView;
    public final View cleanCard;
    public final View boostCard;
    public final View coolCard;

    public HomeMainViewHolder(View itemView) {
        super(itemView);
        // Every id must be present in the inflated layout; a missing one leaves its field null,
        // and the first use of that field throws.
        dashView = itemView.findViewById(R.id.dashView);
        bigDashView = itemView.findViewById(R.id.bigDashView);
        percentText = itemView.findViewById(R.id.percentText);
        ramPercentText = itemView.findViewById(R.id.ramPercentText);
        statusText = itemView.findViewById(R.id.statusText);
        temperatureText = itemView.findViewById(R.id.temperatureText);
        zoomInView = itemView.findViewById(R.id.zoomInView);
        zoomOutView = itemView.findViewById(R.id.zoomOutView);
        cleanCard = itemView.findViewById(R.id.cleanCard);
        boostCard = itemView.findViewById(R.id.boostCard);
        coolCard = itemView.findViewById(R.id.coolCard);
    }
}
