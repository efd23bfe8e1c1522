/*
 * Creates a RecyclerView view holder for an integer card type: it picks a layout, inflates it
 * under the parent and wraps it in the holder class that type needs. Several types share a holder
 * and layout, and a type that is not listed yields null. The holder only provides the views; the
 * CardBinder methods fill them and set their click handling.
 */
package com.teltator.cleaner.app.views.cards;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.viewholders.BannerViewHolder;
import com.teltator.cleaner.app.views.cards.holders.AdContainerHolder;
import com.teltator.cleaner.app.views.cards.holders.AppAdHolder;
import com.teltator.cleaner.app.views.cards.holders.AppLockViewHolder;
import com.teltator.cleaner.app.views.cards.holders.BatAdHolder;
import com.teltator.cleaner.app.views.cards.holders.CardActionHolder;
import com.teltator.cleaner.app.views.cards.holders.CardHolder;
import com.teltator.cleaner.app.views.cards.holders.EmptyViewHolder;
import com.teltator.cleaner.app.views.cards.holders.FacebookAdHolder;
import com.teltator.cleaner.app.views.cards.holders.HomeMainViewHolder;
import com.teltator.cleaner.app.views.cards.holders.SummaryHolder;

/**
 *
 * Description : 所有卡片在这里初始化
 */

public class CardViewHolderFactory {

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type) {

        // The inflater takes the parent's context, so inflated cards use the parent's theme.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Every layout is inflated with attachToRoot false; the parent is used only for layout
        // params, because RecyclerView attaches the view itself.
        if (type == 0) {
            return new HomeMainViewHolder(inflater.inflate(R.layout.card_home_main, parent, false));
        } else if (type == 2) {
            return new SummaryHolder(inflater.inflate(R.layout.card_hint_network, parent, false));
        } else if (type == -1) {
            return new EmptyViewHolder(inflater.inflate(R.layout.recyle_empty_header, parent, false));
        } else if (type == 9 || type == 11 || type == 12) {
            return new CardHolder(inflater.inflate(R.layout.card_hint_progress, parent, false));
        } else if (type == 4 || type == 1004) {
            return new FacebookAdHolder(inflater.inflate(R.layout.card_native_ad_medium, parent, false));
        } else if (type == 3) {
            return new FacebookAdHolder(inflater.inflate(R.layout.card_native_ad_small, parent, false));
        } else if (type == 100) {
            // Types 100, 101, 103, 104 and 105 all produce a CardActionHolder over card_hint, the
            // holder that the CardActionHolder-based binders fill.
            return new CardActionHolder(inflater.inflate(R.layout.card_hint, parent, false));
        } else if (type == 101) {
            return new CardActionHolder(inflater.inflate(R.layout.card_hint, parent, false));
        } else if (type == 102) {
            return new AppLockViewHolder(inflater.inflate(R.layout.card_hint_app_lock, parent, false));
        } else if (type == 103) {
            return new CardActionHolder(inflater.inflate(R.layout.card_hint, parent, false));
        } else if (type == 105) {
            return new CardActionHolder(inflater.inflate(R.layout.card_hint, parent, false));
        } else if (type == 104) {
            return new CardActionHolder(inflater.inflate(R.layout.card_hint, parent, false));
        } else if (type == 8 || type == 1008) {
            return new AdContainerHolder(inflater.inflate(R.layout.card_mob_banner_ad_medium, parent, false));
        } else if (type == 15) {
            return new FacebookAdHolder(inflater.inflate(R.layout.card_native_ad_big, parent, false));
        } else if (type == 106) {
            // This type reuses the app lock layout but wraps it in BannerViewHolder, the holder
            // type bindGameCard takes.
            return new BannerViewHolder(inflater.inflate(R.layout.card_hint_app_lock, parent, false));
        } else if (type == 107 || type == 1007) {
            return new BatAdHolder(inflater.inflate(R.layout.item_native, parent, false));
        } else if (type == 109 || type == 1009) {
            return new AppAdHolder(inflater.inflate(R.layout.card_native_ad_kaff, parent, false));
        } else {
            // Any type not matched above yields null here, so callers must pass only the types
            // listed.
            return null;
        }
    }
}
