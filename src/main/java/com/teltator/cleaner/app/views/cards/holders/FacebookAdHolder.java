package com.teltator.cleaner.app.views.cards.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

/**
 * Facebook native ad card (small, medium and big layouts, and the full-screen cover ad): icon,
 * media, AdChoices corner, title, subtitle, body and call-to-action.
 */
public class FacebookAdHolder extends RecyclerView.ViewHolder {
    public final ImageView iconView;
    public final MediaView mediaView;
    public final ViewGroup adChoicesContainer;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView bodyView;
    public final TextView actionView;

    public FacebookAdHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon);
        mediaView = itemView.findViewById(R.id.media_view);
        adChoicesContainer = itemView.findViewById(R.id.ad_choices_container);
        titleView = itemView.findViewById(R.id.title);
        subtitleView = itemView.findViewById(R.id.sub_title);
        bodyView = itemView.findViewById(R.id.detail);
        actionView = itemView.findViewById(R.id.action_btn);
    }

    /**
     * Registers the ad's click area. With wholeCard (the ad's click-through share drawn true) the
     * whole card opens the ad; otherwise only the call-to-action does.
     */
    public void registerAd(NativeAd nativeAd, boolean wholeCard) {
        nativeAd.registerViewForInteraction(wholeCard ? itemView : actionView);
    }
}
