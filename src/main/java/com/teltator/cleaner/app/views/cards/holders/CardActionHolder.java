package com.teltator.cleaner.app.views.cards.holders;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;

/**
 * Feature card with a coloured header, an icon, a title, a summary and an action label. The whole
 * card is the click target, set by CardBinder.
 */
public class CardActionHolder extends RecyclerView.ViewHolder {
    public final View headerBg;
    public final ImageView icon;
    public final TextView title;
    public final TextView description;
    public final TextView actionButton;

    public CardActionHolder(View itemView) {
        super(itemView);
        headerBg = itemView.findViewById(R.id.headerBg);
        icon = itemView.findViewById(R.id.icon);
        title = itemView.findViewById(R.id.title);
        description = itemView.findViewById(R.id.description);
        actionButton = itemView.findViewById(R.id.actionButton);
    }

    /**
     * Fills the card. The header's background must be a shape (GradientDrawable); it is mutated so
     * cards of other colours sharing the drawable keep theirs.
     */
    public void bind(int iconResId, int colorResId, int titleResId, int summaryResId, int actionResId) {
        int color = itemView.getContext().getResources().getColor(colorResId);
        ((GradientDrawable) headerBg.getBackground().mutate()).setColor(color);
        icon.setImageResource(iconResId);
        title.setText(titleResId);
        description.setText(summaryResId);
        actionButton.setText(actionResId);
    }
}
