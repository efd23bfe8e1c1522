/*
 * Holds a banner card's views and fills them in bind: a header tint, an icon, a title, a styled
 * description, an action label and up to four game icons taken from the shared GameGuide list. The
 * four icon views are looked up once in the constructor in slot order, and the loop in bind
 * indexes them in that same order.
 */
package com.teltator.cleaner.app.adapters.viewholders;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.bumptech.glide.Glide;
import com.teltator.cleaner.models.GameGuide;

import java.util.List;

public class BannerViewHolder extends RecyclerView.ViewHolder {
    public final View headerBg;
    public final ImageView icon;
    public final TextView title;
    public final TextView description;
    public final TextView actionButton;
    public final ImageView[] appIcons = new ImageView[4];

    public BannerViewHolder(View itemView) {
        super(itemView);
        headerBg = itemView.findViewById(R.id.headerBg);
        icon = itemView.findViewById(R.id.icon);
        title = itemView.findViewById(R.id.title);
        description = itemView.findViewById(R.id.description);
        actionButton = itemView.findViewById(R.id.actionButton);
        appIcons[0] = itemView.findViewById(R.id.app_icon_1);
        appIcons[1] = itemView.findViewById(R.id.app_icon_2);
        appIcons[2] = itemView.findViewById(R.id.app_icon_3);
        appIcons[3] = itemView.findViewById(R.id.app_icon_4);
    }

    /**
     * Every argument except descriptionStr is a resource id; the description comes as a prepared
     * spannable, so any spans already applied to it are kept.
     */
    public void bind(int iconResId, int headerColorResId, int titleResId,
                     SpannableStringBuilder descriptionStr, int actionResId) {
        // The header background must be a GradientDrawable, because it is cast to one to change
        // its fill color in place; any other drawable type throws ClassCastException at that cast.
        int headerColor = itemView.getContext().getResources().getColor(headerColorResId);
        ((GradientDrawable) headerBg.getBackground()).setColor(headerColor);

        icon.setImageResource(iconResId);

        title.setText(titleResId);
        description.setText(descriptionStr);
        actionButton.setText(actionResId);

        // The list is read on every bind, so the icons follow whatever games the singleton holds
        // at that moment.
        List<GameGuide.GameInfo> games = GameGuide.getInstance().getGames();
        // Always four slots; slots beyond the number of loaded games become INVISIBLE, which keeps
        // their space in the row, and show again once a later bind has a game for them.
        for (int i = 0; i < 4; i++) {
            if (i < games.size()) {
                appIcons[i].setVisibility(View.VISIBLE);
                // Each game's icon URL is parsed as the image Uri for its icon.
                Glide.with(itemView.getContext())
                        .load(Uri.parse(games.get(i).getIconUrl())).crossFade()
                        .into(appIcons[i]);
            } else {
                appIcons[i].setVisibility(View.INVISIBLE);
            }
        }
    }
}
