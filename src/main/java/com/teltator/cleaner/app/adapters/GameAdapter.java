/*
 * Lists game promotions in a RecyclerView and can put a banner ad row above them. The viewTypes
 * list drives the adapter: it starts with one game row (12) per game, and the native ad callback
 * can insert a banner row (11) at the front and then refresh the whole list. getItemViewType and
 * getItemCount read only viewTypes, while binding maps each game row back to its game by
 * subtracting the number of banner rows. Tapping a game row or its button launches the game if it
 * is installed, or otherwise opens its store page, and reports which path was taken.
 */
package com.teltator.cleaner.app.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.awful.silence.R;
import com.batmobi.BatBannerAd;
import com.bumptech.glide.Glide;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.teltator.cleaner.app.views.widgets.AspectRatioImageView;
import com.teltator.cleaner.app.views.widgets.NativeAdView;
import com.teltator.cleaner.utils.AppNameResolver;
import com.teltator.cleaner.models.GameGuide;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.ads.NativeAdWrapper;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class GameAdapter extends RecyclerView.Adapter {
    /**
     * Game data in display order, indexed by adapter position minus the number of banner rows in
     * front of it.
     */
    private List<GameGuide.GameInfo> games;

    /**
     * Set only by the ad callback; banner rows read its type and ad object when bound, and banner
     * rows are only added inside that callback.
     */
    private NativeAdWrapper currentAd;
    // View types per row: 12 = game item, 11 = banner ad
    private List<Integer> viewTypes;
    private Context context;

    /**
     * Builds one game row type per game, then requests a native ad asynchronously, so the list can
     * be shown before any ad arrives.
     */
    public GameAdapter(List<GameGuide.GameInfo> games, Context context) {
        this.context = context;
        this.games = games;
        viewTypes = new ArrayList<>();
        for (GameGuide.GameInfo g: games) {
            viewTypes.add(12);
        }

        Logger.info("GamesAdapter", "GameAdapter()...,mNativeHolderFirst:" + currentAd);
        NativeAdManager.getInstance(context, NativeAdManager.gameCenterNative).requestNativeAd(context, new NativeAdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(NativeAdWrapper ad) {
                Logger.debug("GamesAdapter", "on bat adloaded callback");

                currentAd = ad;
                // Only a "bat" ad adds a banner row; other types are stored but add no row here.
                // Inserting at index 0 shifts every game row down by one, and onBindViewHolder
                // undoes that shift.
                if (currentAd.type.equals("bat")) {
                    viewTypes.add(0, 11);
                    Logger.debug("GamesAdapter", "add bat medium");
                }
                // A full refresh is used because every position after the insert has moved.
                GameAdapter.this.notifyDataSetChanged();
                Logger.debug("GamesAdapter", "bat notifyItemInserted");
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Any type other than 12 is inflated as a banner row.
        if (viewType == 12) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.games_item, parent, false);
            viewHolder = new GameViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fb_ad_banner_item, parent, false);
            viewHolder = new BannerViewHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Example: 3 games plus one banner row gives 4 types and an offset of 4 - 3 = 1, so
        // position 2 shows games.get(1).
        if (holder instanceof GameViewHolder) {
            // Ad rows are inserted at the top, so shift the position past them
            GameGuide.GameInfo game = games.get(position - (viewTypes.size()-games.size()));
            GameViewHolder gameViewHolder = (GameViewHolder) holder;
            gameViewHolder.actionButton.setText(game.getButtonText());
            gameViewHolder.detail.setText(game.getDescription());
            gameViewHolder.title.setText(game.getName());
            Glide.with(holder.itemView.getContext())
                    .load(Uri.parse(game.getCoverUrl()))
                    .into(gameViewHolder.coverImage);
            Glide.with(holder.itemView.getContext())
                    .load(Uri.parse(game.getIconUrl()))
                    .into(gameViewHolder.icon);
            // Both listeners recompute the offset when tapped rather than at bind time, using the
            // position captured at bind time.
            gameViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGame(view, position - (viewTypes.size()-games.size()));
                }
            });

            gameViewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGame(view, position - (viewTypes.size()-games.size()));
                }
            });
        } else if (holder instanceof BannerViewHolder) {
            BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
            // The banner content depends on which network filled the ad, and the ad object is cast
            // to that network's type.
            if (currentAd.type.equals("fb")) {
                Logger.debug("GamesAdapter", "add in cons");

                bindFacebookAd(bannerViewHolder, (NativeAd) currentAd.ad);
            } else if (currentAd.type.equals("admob")) {
                bannerViewHolder.adContainer.removeAllViews();
                // The one ad view may still sit in another banner row's container.
                View v = (View) currentAd.ad;
                if (v.getParent() != null) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                bannerViewHolder.adContainer.addView(v);
            } else if (currentAd.type.equals("bat")) {
                // The container is emptied first so that repeated binds do not stack views.
                bannerViewHolder.adContainer.removeAllViews();
                // Only a BatBannerAd's view is attached; any other ad object leaves the container
                // empty.
                if (currentAd.ad instanceof BatBannerAd) {
                    View v = ((BatBannerAd) currentAd.ad).getView();
                    // Detaches the ad view from any earlier container, which is cast to
                    // RelativeLayout to match the banner containers.
                    RelativeLayout p = (RelativeLayout) v.getParent();
                    if (p != null) {
                        p.removeView(v);
                    }
                    bannerViewHolder.adContainer.addView(v);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 11 or 12, matching the branch taken in onCreateViewHolder.
        return viewTypes.get(position);
    }

    @Override
    public int getItemCount() {
        return viewTypes.size();
    }

    /**
     * Caches the game row's subviews, which are looked up once when the holder is created.
     */
    private class GameViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        AspectRatioImageView coverImage;
        TextView actionButton;
        TextView title;
        TextView detail;

        GameViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            coverImage = (AspectRatioImageView) itemView.findViewById(R.id.coverImage);
            actionButton = (TextView) itemView.findViewById(R.id.action_btn);
            title = (TextView) itemView.findViewById(R.id.title);
            detail = (TextView) itemView.findViewById(R.id.detail);
        }
    }

    /**
     * Holds the container that each banner bind empties and refills.
     */
    private class BannerViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout adContainer;

        BannerViewHolder(View itemView) {
            super(itemView);
            adContainer = (RelativeLayout) itemView.findViewById(R.id.ad_container);
        }
    }


    /**
     * pos is an index into games that is already offset past the banner rows.
     */
    private void openGame(View view, int pos) {
        String name = games.get(pos).getPackageName();
        Logger.debug("GamePkgName", "name = " + name);
        // The package name is launched, or looked up in the store.
        if (AppNameResolver.isPackageInstalled(name, view.getContext().getPackageManager())) {
            StatisticManager.reportGameClick(view.getContext(),"Installed_open",name);
            Intent i = view.getContext().getPackageManager()
                    .getLaunchIntentForPackage(name);
            // If there is no launch intent, the tap does nothing beyond the click report already
            // sent.
            if (i != null) {
                view.getContext().startActivity(i);
            }
        } else {
            // com.android.vending is the Play Store package. When it is present, the market: URI
            // is tried first, and the web page is used if no activity handles that URI.
            if (AppNameResolver.isPackageInstalled("com.android.vending", view.getContext().getPackageManager())) {
                StatisticManager.reportGameClick(view.getContext(),"market_install",name);
                Uri uri = Uri.parse("market://details?id=" + name + "&referrer=utm_source%3DSCleaner");
                Intent marketIntent
                        = new Intent(android.content.Intent.ACTION_VIEW, uri);
                // These flags open the store page as a separate task entry that is not kept in
                // history.
                marketIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    view.getContext().startActivity(marketIntent);
                } catch (ActivityNotFoundException ex) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + name + "&referrer=utm_source%3DSCleaner")));
                }
            } else {
                // Without the store app the web page is opened directly, and this startActivity
                // call has no catch.
                StatisticManager.reportGameClick(view.getContext(),"web_install",name);
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + name + "&referrer=utm_source%3DSCleaner")));
            }
        }
    }

    /**
     * Builds a new ad view on every bind and replaces the container's content with it.
     */
    private void bindFacebookAd(BannerViewHolder bannerViewHolder, NativeAd ad) {
        NativeAdView adView =
                new NativeAdView(bannerViewHolder.itemView.getContext());
        adView.setVisibility(View.VISIBLE);

        adView.setAdTitle(ad.getAdTitle());
        // Uses the social-context line when the ad gives no subtitle.
        if (ad.getAdSubtitle() != null)
            adView.setAdSubTitle(ad.getAdSubtitle());
        else
            adView.setAdSubTitle(ad.getAdSocialContext());
        NativeAd.downloadAndDisplayImage(ad.getAdIcon(), adView.getAdIconView());
        adView.setAdActionText(ad.getAdCallToAction());
        // The AdChoices control is added at index 0 and then raised above the other children.
        AdChoicesView adChoicesView = new AdChoicesView(bannerViewHolder.itemView.getContext(), ad, true);
        adView.addView(adChoicesView, 0);
        adView.bringChildToFront(adChoicesView);

        // Only the action button is registered, so only it handles ad clicks.
        ad.registerViewForInteraction(adView.getActionButton());

        bannerViewHolder.adContainer.removeAllViews();
        bannerViewHolder.adContainer.addView(adView);
    }

}
