/*
 * Builds the card list for a result screen as a list of integer view-type codes, where each index
 * is an adapter position and each value picks the card shown there. The constructor fills that
 * list in a fixed order: a header row, feature cards whose settings are still off, two native ad
 * slots, the lock card, fixed cards, and a games card. Ads can arrive either as the return value
 * of getNativeAd or later through its callback, and both paths insert a code into the same list.
 * onCreateViewHolder delegates to CardViewHolderFactory, and onBindViewHolder dispatches on the
 * code to CardBinder or to the ad binders, which read the shared primaryAd and secondaryAd fields.
 * Card callbacks and the EventBus games event edit the list and notify RecyclerView, and release()
 * undoes the EventBus registration and destroys both ads.
 */
package com.teltator.cleaner.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.batmobi.Ad;
import com.batmobi.BatNativeAd;
import com.bumptech.glide.Glide;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.lzx.lock.data.local.records.LockRecordStore;
import com.lzx.lock.core.LockManager;
import com.teltator.cleaner.app.adapters.viewholders.BannerViewHolder;
import com.teltator.cleaner.app.views.cards.CardBinder;
import com.teltator.cleaner.app.views.cards.CardViewHolderFactory;
import com.teltator.cleaner.app.views.cards.holders.AdContainerHolder;
import com.teltator.cleaner.app.views.cards.holders.AppAdHolder;
import com.teltator.cleaner.app.views.cards.holders.AppLockViewHolder;
import com.teltator.cleaner.app.views.cards.holders.BatAdHolder;
import com.teltator.cleaner.app.views.cards.holders.CardActionHolder;
import com.teltator.cleaner.app.views.cards.holders.CardHolder;
import com.teltator.cleaner.app.views.cards.holders.EmptyViewHolder;
import com.teltator.cleaner.app.views.cards.holders.FacebookAdHolder;
import com.teltator.cleaner.app.views.cards.holders.SummaryHolder;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.GameGuide;
import com.teltator.utils.AdUtils;
import com.teltator.utils.ads.KaffNativeAd;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.ads.NativeAdWrapper;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;
import com.teltator.utils.remoteconf.config.FloatingWindowConfigure;
import com.teltator.utils.events.StatisticManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CleanResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The adapter's only model: getItemViewType, getItemCount and onBindViewHolder all read it, so
     * every edit must be followed by the matching notify call.
     */
    private List<Integer> itemTypes;
    /**
     * Bound by codes 4, 8, 107 and 109, and set from either the return value of getNativeAd or its
     * load callback.
     */
    private NativeAdWrapper primaryAd;
    /**
     * Bound by codes 1004, 1008, 1007 and 1009, which are the primary codes plus 1000.
     */
    private NativeAdWrapper secondaryAd;
    private View headerView;
    /**
     * With the header at 0, slot 1 puts the primary ad right after the header.
     */
    private int primaryAdIndex = 1;
    /**
     * Counted against the list as it stands when the ad arrives. With 6 or more items the ad goes
     * to 5, and with fewer it goes to the end.
     */
    private int secondaryAdIndex = 5;

    /**
     * The order of the adds matters because the ad slots are absolute indexes: anything added
     * before an ad shifts what sits around it.
     */
    public CleanResultAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
        itemTypes = new ArrayList<>();
        // Code -1 is the header row, always at position 0; onCreateViewHolder places headerView
        // inside it.
        itemTypes.add(-1);
        AppDatabase appDatabase = new AppDatabase(context);

        //是否显示充电锁
        if (ConfContainerHolderSingleton.isChargeLockEnabled() && !appDatabase.isScreenLockEnabled()) {
            itemTypes.add(101);
        }
        // Cards 101, 103 and 104 are each removed again by their action callback in
        // onBindViewHolder; card 105 has no such callback.
        if (!appDatabase.isAutoBoostEnabled()) {
            itemTypes.add(103);
        }
        if (FloatingWindowConfigure.enableFloatingWindow()
                && !appDatabase.isFloatingWindowEnabled()) {
            itemTypes.add(104);
        }
        if (appDatabase.isNotificationCleanerAvailable() && !appDatabase.isNotificationCleanEnabled()) {
            itemTypes.add(105);
        }

        // An ad card goes to a fixed slot, or to the end when the list is still shorter
        primaryAd = NativeAdManager.getInstance(context, NativeAdManager.cleanResultNative1)
        .getNativeAd(new NativeAdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(NativeAdWrapper nativeAdWrapper) {
                primaryAd = nativeAdWrapper;
                if (primaryAd != null) {
                    int insertPos;
                    if (itemTypes.size() > primaryAdIndex) {
                        insertPos = primaryAdIndex;
                    }else {
                        insertPos = itemTypes.size();
                    }
                    // The type string picks the view type: "fb" gives 4, "admob" 8, "bat" 107 and
                    // "kaff" 109. Any other string inserts nothing.
                    if (primaryAd.type.equals("fb")) {
                        itemTypes.add(insertPos, 4);
                    }else if (primaryAd.type.equals("admob")) {
                        itemTypes.add(insertPos, 8);
                    }else if (primaryAd.type.equals("bat")) {
                        itemTypes.add(insertPos, 107);
                    }else if (primaryAd.type.equals("kaff")) {
                        Logger.log("CleanResultAdapter", "load kaff1");
                        itemTypes.add(insertPos, 109);
                    }
                    // Needed here because the callback can run after the list is already shown.
                    notifyItemInserted(insertPos);
                }
            }
        });
        // The ad returned directly is placed the same way. No notify is needed, because the
        // adapter cannot be attached to a RecyclerView before its constructor returns. Example:
        // header plus 101 and 103 gives size 3 > 1, so the ad goes to 1, ahead of both cards.
        if (primaryAd != null) {
            int insertPos;
            if (itemTypes.size() > primaryAdIndex) {
                insertPos = primaryAdIndex;
            }else {
                insertPos = itemTypes.size();
            }
            if (primaryAd.type.equals("fb")) {
                itemTypes.add(insertPos, 4);
            }else if (primaryAd.type.equals("admob")) {
                itemTypes.add(insertPos, 8);
            }else if (primaryAd.type.equals("bat")) {
                itemTypes.add(insertPos, 107);
            }else if (primaryAd.type.equals("kaff")) {
                Logger.log("CleanResultAdapter", "load kaff1");
                itemTypes.add(insertPos, 109);
            }
        }

        // The lock card needs at least 4 records. With fewer, load() is called and the card is
        // left out of this list.
        if (!LockManager.getInstance().isLockEnabled()) {
            if (LockRecordStore
                    .getInstance(context)
                    .getRecords()
                    .size() >= 4) {
                itemTypes.add(102);
            }else
                LockRecordStore
                        .getInstance(context)
                        .load();
        }

        // These fixed cards bind as memory (11), CPU cooler (100) and network (2).
        itemTypes.add(11);
        itemTypes.add(100);
        itemTypes.add(2);
        // Example: [-1, 101, ad, 11, 100, 2] has size 6 > 5, so the secondary ad goes to 5,
        // between 100 and 2.
        secondaryAd = NativeAdManager.getInstance(context, NativeAdManager.cleanResultNative2)
                .getNativeAd(new NativeAdManager.NativeAdCallback() {
                    @Override
                    public void onNativeAdLoaded(NativeAdWrapper nativeAdWrapper) {
                        secondaryAd = nativeAdWrapper;
                        if (secondaryAd != null) {
                            int insertPos;
                            if (itemTypes.size() > secondaryAdIndex) {
                                insertPos = secondaryAdIndex;
                            }else {
                                insertPos = itemTypes.size();
                            }
                            if (secondaryAd.type.equals("fb")) {
                                itemTypes.add(insertPos, 1004);
                            }else if (secondaryAd.type.equals("admob")) {
                                itemTypes.add(insertPos, 1008);
                            }else if (secondaryAd.type.equals("bat")) {
                                itemTypes.add(insertPos, 1007);
                            }else if (secondaryAd.type.equals("kaff")) {
                                Logger.log("CleanResultAdapter", "load kaff2");
                                itemTypes.add(insertPos, 1009);
                            }
                            notifyItemInserted(insertPos);
                        }
                    }
                });
        if (secondaryAd != null) {
            int insertPos;
            if (itemTypes.size() > secondaryAdIndex) {
                insertPos = secondaryAdIndex;
            }else {
                insertPos = itemTypes.size();
            }
            if (secondaryAd.type.equals("fb")) {
                itemTypes.add(insertPos, 1004);
            }else if (secondaryAd.type.equals("admob")) {
                itemTypes.add(insertPos, 1008);
            }else if (secondaryAd.type.equals("bat")) {
                itemTypes.add(insertPos, 1007);
            }else if (secondaryAd.type.equals("kaff")) {
                Logger.log("CleanResultAdapter", "load kaff2");
                itemTypes.add(insertPos, 1009);
            }
        }

        // Registering is what lets onEvent receive GamesLoadedEvent; release() must unregister.
        EventBus.getDefault().register(this);

        // With games already present the card is appended now. Otherwise requestGames runs, and
        // onEvent appends the card when a GamesLoadedEvent is received.
        if (GameGuide.getInstance().getGames().size() > 0) {
            itemTypes.add(106);
        }else
            GameGuide.getInstance().requestGames(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // A view can have only one parent, so headerView is detached from any earlier holder
        // before it is added; addView would throw otherwise.
        if (viewType == -1) {
            holder = CardViewHolderFactory.createViewHolder(parent, viewType);
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            if (headerView != null && headerView.getParent() != null) {
                ViewGroup headerParentView = (ViewGroup) headerView.getParent();
                if (headerParentView != null) {
                    headerParentView.removeView(headerView);
                }
            }
            emptyViewHolder.container.addView(headerView);
        }else
            holder = CardViewHolderFactory.createViewHolder(parent, viewType);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return itemTypes.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Payloads are passed as null and never read, so every bind is a full bind.
        onBindViewHolder(holder, position, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        int itemType = itemTypes.get(position);
        if (itemType == 100) {
            CardBinder.bindCpuCooler((CardActionHolder) holder, "clean result");
        }else if (itemType == 101) {
            // The callback looks up the card's current index instead of using the bound position,
            // because ad inserts and removals may have shifted it since binding.
            CardBinder.bindChargeMeter((CardActionHolder) holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    StatisticManager.reportEnableSmartLock("clean result");
                    int chargePos = itemTypes.indexOf(101);
                    if (chargePos != -1) {
                        itemTypes.remove(chargePos);
                        notifyItemRemoved(chargePos);
                    }
                }
            });
        }else if (itemType == 102) {
            CardBinder.bindAppLock((AppLockViewHolder) holder);
        }else if (itemType == 103) {
            CardBinder.bindAutoBoost((CardActionHolder) holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    StatisticManager.reportEnableAutoBoost("clean result");
                    int autoBoostPos = itemTypes.indexOf(103);
                    if (autoBoostPos != -1) {
                        itemTypes.remove(autoBoostPos);
                        notifyItemRemoved(autoBoostPos);
                    }
                }
            });
        }else if (itemType == 105) {
            bindNotificationCleaner(holder);
        }else if (itemType == 104) {
            bindFloatingWindow(holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    int floatingWindowPos = itemTypes.indexOf(104);
                    if (floatingWindowPos != -1) {
                        itemTypes.remove(floatingWindowPos);
                        notifyItemRemoved(floatingWindowPos);
                    }
                }
            });
        }else if (itemType == 11) {
            CardBinder.bindMemoryCard((CardHolder) holder, "clean result");
        }else if (itemType == 2) {
            CardBinder.bindNetworkCard((SummaryHolder) holder);
        }else if (itemType == 4) {
            // Ad codes bind only while the matching wrapper is set; otherwise the holder is left
            // as the factory created it.
            if (primaryAd != null)
                bindFacebookAd((FacebookAdHolder) holder, primaryAd);
        }else if (itemType == 107) {
            if (primaryAd != null)
                bindBatAd((BatAdHolder) holder, primaryAd);
        }else if (itemType == 1007) {
            if (secondaryAd != null)
                bindBatAd((BatAdHolder) holder, secondaryAd);
        }else if (itemType == 109) {
            if (primaryAd != null) {
                Logger.log("CleanResultAdapter", "bindAd1");
                bindKaffAd((AppAdHolder) holder, primaryAd);
            }
        }else if (itemType == 1009) {
            if (secondaryAd != null) {
                Logger.log("CleanResultAdapter", "bindAd2");
                bindKaffAd((AppAdHolder) holder, secondaryAd);
            }
        }else if (itemType == 1004) {
            if (secondaryAd != null)
                bindFacebookAd((FacebookAdHolder) holder, secondaryAd);
        }else if (itemType == 8) {
            AdContainerHolder containerHolder = (AdContainerHolder) holder;
            // Here the ad object is itself a ViewGroup. It is moved out of any previous container,
            // such as a recycled holder, before being added here.
            if (primaryAd != null && (primaryAd.ad instanceof ViewGroup)) {
                ViewGroup admobAd = (ViewGroup) primaryAd.ad;
                if (admobAd != null && admobAd.getParent() != null) {
                    ViewGroup lastAdParent = (ViewGroup) admobAd.getParent();
                    if (lastAdParent != null) {
                        lastAdParent.removeView(admobAd);
                    }

                }
                // Clears the container first so it holds only this ad view.
                containerHolder.container.removeAllViews();
                containerHolder.container.addView(admobAd);
            }
        }else if (itemType == 1008) {
            AdContainerHolder containerHolder = (AdContainerHolder) holder;
            // Same move-and-attach as code 8, for the secondary wrapper.
            if (secondaryAd != null && (secondaryAd.ad instanceof ViewGroup)) {
                ViewGroup admobAd = (ViewGroup) secondaryAd.ad;
                if (admobAd != null && admobAd.getParent() != null) {
                    ViewGroup lastAdParent = (ViewGroup) admobAd.getParent();
                    if (lastAdParent != null) {
                        lastAdParent.removeView(admobAd);
                    }

                }
                containerHolder.container.removeAllViews();
                containerHolder.container.addView(admobAd);
            }
        }else if (itemType == 106) {
            CardBinder.bindGameCard((BannerViewHolder) holder, "clean");
        }
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    /**
     * Stops event delivery and destroys both ad wrappers. Afterwards, binds for ad codes still see
     * the fields, since they are not cleared.
     */
    public void release() {
        headerView = null;
        EventBus.getDefault().unregister(this);
        if (primaryAd != null) {
            primaryAd.destroy();
        }
        if (secondaryAd != null) {
            secondaryAd.destroy();
        }
    }

    /**
     * Binds only when the wrapper holds a NativeAd. The wrapper's ctr, checked by
     * AdUtils.isInPercent, sets the wholeCard flag that is tracked and passed to registerAd.
     */
    private void bindFacebookAd(FacebookAdHolder nativeHolder, NativeAdWrapper nativeAdWrapper) {
        NativeAd fbAd = null;
        // Binds only when the wrapper holds a NativeAd; any other ad object leaves the holder
        // untouched.
        if (nativeAdWrapper.ad instanceof NativeAd) {
            fbAd = (NativeAd) nativeAdWrapper.ad;
        }
        if (fbAd != null && fbAd.isAdLoaded()) {
            NativeAd.downloadAndDisplayImage(fbAd.getAdIcon(), nativeHolder.iconView);
            nativeHolder.mediaView.setNativeAd(fbAd);

            AdChoicesView adChoicesView = new AdChoicesView(nativeHolder.itemView.getContext(), fbAd, true);
            // The container is cleared so repeated binds of a recycled holder do not stack
            // AdChoices views.
            nativeHolder.adChoicesContainer.removeAllViews();
            nativeHolder.adChoicesContainer.addView(adChoicesView, 0);

            nativeHolder.titleView.setText(fbAd.getAdTitle());
            nativeHolder.subtitleView.setText(fbAd.getAdSubtitle());
            nativeHolder.bodyView.setText(fbAd.getAdBody());
            nativeHolder.actionView.setText(fbAd.getAdCallToAction());

            Logger.log("CleanResultAdapter", "nativeHolder.ctr :" + nativeAdWrapper.ctr);
            boolean wholeCard = AdUtils.isInPercent(nativeAdWrapper.ctr);
            StatisticManager.reportCleanNative(wholeCard);
            nativeHolder.registerAd(fbAd, wholeCard);
        }
    }

    private void bindBatAd(BatAdHolder batAdHolder, NativeAdWrapper nativeAdWrapper) {

        BatNativeAd batNativeAd = null;
        // Binding requires both a BatNativeAd instance and a loaded ad.
        if (nativeAdWrapper.ad instanceof BatNativeAd) {
            batNativeAd = (BatNativeAd) nativeAdWrapper.ad;
        }

        if (batNativeAd != null && batNativeAd.isAdLoaded()) {
            // Only the first ad in the batch is shown and registered.
            Ad ad = batNativeAd.getAds().get(0);
            String iconUrl = ad.getIcon();

            // The icon is loaded only for a non-null, non-empty URL, and the cover only when a
            // 1200x627 creative exists.
            if (iconUrl != null && !iconUrl.equals("")) {
                Glide.with(context).load(iconUrl).into(batAdHolder.iconView);
            }
            List<String> imgUrls = ad.getCreatives(Ad.AD_CREATIVE_SIZE_1200x627);
            if (imgUrls != null && imgUrls.size() > 0 && imgUrls.get(0) != null) {
                String imageUrl = imgUrls.get(0);
                Glide.with(context).load(imageUrl).into(batAdHolder.coverView);
            }
            batAdHolder.nameView.setText(ad.getName());
            batAdHolder.descriptionView.setText(ad.getDescription());
            // Falls back to the label "Install" when the recommend message is null or empty.
            batAdHolder.actionView.setText(TextUtils.isEmpty(ad.getRecommendMessage())?"Install":ad.getRecommendMessage());
            batAdHolder.campIdView.setText("CampId:" + ad.getCampId());

            // Registers the whole row, so the ad SDK handles the view as the ad.
            batNativeAd.registerView(batAdHolder.itemView, ad);
        }
    }

    /**
     * Fills icon, cover, title and description from the wrapped item, then hands the
     * call-to-action and cover views to the loader as the ad's registered views.
     */
    private void bindKaffAd(AppAdHolder holder, NativeAdWrapper nativeAdWrapper) {

        KaffNativeAd kaffNativeAd = null;
        if (nativeAdWrapper.ad instanceof KaffNativeAd) {
            kaffNativeAd = (KaffNativeAd) nativeAdWrapper.ad;
        }
        try {
            Glide.with(context).load(kaffNativeAd.item.getIconUrl())
                    .crossFade()
                    .into(holder.iconView);
            Glide.with(context).load(kaffNativeAd.item.getCoverUrl())
                    .crossFade()
                    .into(holder.coverView);
        }catch (Exception e) {
        }
        holder.titleView.setText(kaffNativeAd.item.getTitle());
        holder.descriptionView.setText(kaffNativeAd.item.getDescription());
        // The action label is always "Install" for this ad type.
        holder.callToAction.setText("Install");

        List<View> viewList = new ArrayList<>();
        viewList.add(holder.callToAction);
        viewList.add(holder.coverView);
        // Only these two views are registered with the loader; the title and icon are not.
        kaffNativeAd.loader.registerViews(kaffNativeAd.item, viewList);
    }

    private void bindNotificationCleaner(RecyclerView.ViewHolder holder) {
        // The "Clean" argument is passed through to CardBinder, as in bindFloatingWindow.
        CardBinder.bindNotificationCleaner((CardActionHolder) holder, "Clean");
    }

    private void bindFloatingWindow(RecyclerView.ViewHolder holder, CardBinder.ActionCallback actionCallback) {
        CardBinder.bindFloatingWindow((CardActionHolder) holder, "Clean", actionCallback);
    }

    /**
     * Runs on the main thread because it edits itemTypes and notifies RecyclerView. Each event
     * received appends one 106 code at the end and rebinds the whole list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GameGuide.GamesLoadedEvent event) {
        Logger.log("CleanResultAdapter", "onEvent gameLoaded");
        itemTypes.add(106);
        notifyDataSetChanged();
    }
}
