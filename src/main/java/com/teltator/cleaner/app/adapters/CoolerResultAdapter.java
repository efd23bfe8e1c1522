/*
 * Builds and binds the rows of the cooling result screen from a list of integer view types. The
 * constructor fills that list from database flags, remote config, lock records, games and any ads
 * the two NativeAdManager slots already hold; onCreateViewHolder and onBindViewHolder then map
 * each type to a holder and a binder. After construction, ad load callbacks insert rows, card
 * actions remove them, and EventBus events refresh the network row or append the game card, each
 * followed by a notify call. Row 0 is always the header row hosting the caller's headerView, and
 * release() must be called to undo the EventBus registration and monitor start.
 */
package com.teltator.cleaner.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.awful.silence.R;
import com.batmobi.Ad;
import com.batmobi.BatNativeAd;
import com.bumptech.glide.Glide;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.lzx.lock.data.local.records.LockRecordStore;
import com.lzx.lock.core.LockManager;
import com.teltator.cleaner.app.activities.CoolingActivity;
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
import com.teltator.cleaner.models.BatteryStatusMonitor;
import com.teltator.cleaner.models.NetworkSpeedMonitor;
import com.teltator.cleaner.models.TemperatureMonitor;
import com.teltator.cleaner.utils.TemperatureFormatter;
import com.teltator.cleaner.values.DoubleValue;
import com.teltator.cleaner.values.StringPair;
import com.teltator.utils.ads.KaffNativeAd;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.ads.NativeAdWrapper;
import com.teltator.utils.AdUtils;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;
import com.teltator.utils.remoteconf.config.FloatingWindowConfigure;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CoolerResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes kept in itemTypes and returned unchanged by getItemViewType, so
     * CardViewHolderFactory receives them as the viewType; EMPTY marks the header row.
     */
    private static final int EMPTY = -1;
    private static final int NETWORK_SPEED_CARD = 2;
    private static final int NATIVE_AD_FB = 4;
    private static final int NATIVE_AD_ADMOB = 8;
    private static final int CPU_TEMPERATURE = 9;
    private static final int MEMORY_CARD = 11;
    private static final int STORAGE_CARD = 12;
    private static final int FB_NATIVE_AD_RESULT = 15;
    private static final int CHARGE_METER_CARD = 101;
    private static final int APP_LOCK_CARD = 102;
    private static final int AUTO_BOOST_CARD = 103;
    private static final int FLOATING_WINDOW_CARD = 104;
    private static final int NOTIFICATION_CLEANER_CARD = 105;
    private static final int GAME_CARD = 106;
    private static final int NATIVE_AD_BAT = 107;
    private static final int NATIVE_AD_INHOUSE = 109;
    /**
     * The second-slot ad types are distinct from the first-slot ones so onBindViewHolder can tell
     * whether a row binds firstAd or secondAd.
     */
    private static final int NATIVE_AD_FB_2 = 1004;
    private static final int NATIVE_AD_BAT_2 = 1007;
    private static final int NATIVE_AD_ADMOB_2 = 1008;
    private static final int NATIVE_AD_INHOUSE_2 = 1009;

    private Context context;
    private View headerView;
    private RecyclerView recyclerView;
    /**
     * Set either from the value getNativeAd returns in the constructor or later by its load
     * callback, and destroyed in release().
     */
    private NativeAdWrapper firstAd;
    private NativeAdWrapper secondAd;
    /**
     * One entry per row in display order; its size is the item count, so any change to it after
     * construction has to be followed by a notify call or the RecyclerView falls out of step.
     */
    private List<Integer> itemTypes;
    private int firstAdPosition = 1; // first ad goes right after the header
    /**
     * Target index for the second ad when the list is long enough; otherwise the ad is appended.
     */
    private int secondAdPosition = 5;

    /**
     * Rows are built in this order: header, dismissable cards, cached first ad, app lock card, the
     * three fixed cards, cached second ad, game card. This registers on EventBus and starts the
     * network monitor, and release() undoes both.
     */
    public CoolerResultAdapter(Context context, View headerView, RecyclerView recyclerView) {
        this.context = context;
        this.headerView = headerView;
        this.recyclerView = recyclerView;

        itemTypes = new ArrayList<>();
        itemTypes.add(EMPTY);

        AppDatabase db = new AppDatabase(context);

        // charge lock card
        if (ConfContainerHolderSingleton.isChargeLockEnabled()) {
            if (!db.isScreenLockEnabled()) {
                itemTypes.add(CHARGE_METER_CARD);
            }
        }

        if (!db.isAutoBoostEnabled()) {
            itemTypes.add(AUTO_BOOST_CARD);
        }

        if (db.isNotificationCleanerAvailable()) {
            if (!db.isNotificationCleanEnabled()) {
                itemTypes.add(NOTIFICATION_CLEANER_CARD);
            }
        }

        // floating window card
        if (FloatingWindowConfigure.enableFloatingWindow()) {
            if(!db.isFloatingWindowEnabled()) {
                itemTypes.add(FLOATING_WINDOW_CARD);
            }
        }

        NativeAdManager nativeAdManager = NativeAdManager.getInstance(context, NativeAdManager.coolerResultNative1);
        // The callback covers an ad that becomes available after construction: it stores the
        // wrapper, inserts the matching type and announces the row with notifyItemInserted.
        firstAd = nativeAdManager.getNativeAd(new NativeAdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(NativeAdWrapper adWrapper) {
                firstAd = adWrapper;
                if (firstAd != null) {
                    int position;
                    if (itemTypes.size() > firstAdPosition) {
                        position = firstAdPosition;
                    } else {
                        position = itemTypes.size();
                    }

                    if (firstAd.type.equals("fb")) {
                        itemTypes.add(position, NATIVE_AD_FB);
                    } else if (firstAd.type.equals("admob")) {
                        itemTypes.add(position, NATIVE_AD_ADMOB);
                    } else if (firstAd.type.equals("bat")) {
                        itemTypes.add(position, NATIVE_AD_BAT);
                    } else if (firstAd.type.equals("kaff")) {
                        Logger.log("CoolerResultAdapter", "load kaff1");
                        itemTypes.add(position, NATIVE_AD_INHOUSE);
                    }
                    notifyItemInserted(position);
                }
            }
        });

        // An ad returned directly goes in without a notify call, because the adapter is still
        // being constructed and nothing observes it yet.
        if (firstAd != null) {
            int position;
            if (itemTypes.size() > firstAdPosition) {
                position = firstAdPosition;
            } else {
                position = itemTypes.size();
            }

            // This path returns before the app lock card, the fixed cards, the second ad and the
            // game card are added, but it still registers on EventBus and starts the network
            // monitor, so release() undoes the same things on both paths.
            if (firstAd.type.equals("fb")) {
                // a cached facebook ad replaces all other cards
                itemTypes.clear();
                itemTypes.add(EMPTY);
                itemTypes.add(FB_NATIVE_AD_RESULT);
                EventBus.getDefault().register(this);
                NetworkSpeedMonitor monitor = NetworkSpeedMonitor.getInstance();
                monitor.start();
                return;
            } else  if (firstAd.type.equals("admob")) {
                itemTypes.add(position, NATIVE_AD_ADMOB);
            } else if (firstAd.type.equals("bat")) {
                itemTypes.add(position, NATIVE_AD_BAT);
            } else if (firstAd.type.equals("kaff")) {
                Logger.log("CoolerResultAdapter", "load kaff1");
                itemTypes.add(position, NATIVE_AD_INHOUSE);
            }
        }

        // The app lock card needs at least 4 records. With fewer, records are only loaded here,
        // and this adapter never adds the card later.
        if (!LockManager.getInstance().isLockEnabled()) {
            if (LockRecordStore.getInstance(context).getRecords().size() >= 4) {
                itemTypes.add(APP_LOCK_CARD);
            } else {
                LockRecordStore.getInstance(context).load();
            }

        }

        // These rows follow the first ad and the app lock card, so they decide which row sits at
        // secondAdPosition.
        itemTypes.add(MEMORY_CARD);
        itemTypes.add(STORAGE_CARD);
        itemTypes.add(NETWORK_SPEED_CARD);

        NativeAdManager nativeAdManager2 = NativeAdManager.getInstance(context, NativeAdManager.coolerResultNative2);
        // Same insertion scheme as the first ad, with the second-slot types and index 5.
        secondAd = nativeAdManager2.getNativeAd(new NativeAdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(NativeAdWrapper adWrapper) {
                secondAd = adWrapper;
                if (secondAd != null) {
                    int position;
                    // Example: rows EMPTY, AUTO_BOOST, NATIVE_AD_ADMOB, MEMORY, STORAGE,
                    // NETWORK_SPEED give size 6, greater than 5, so the ad goes in at index 5 just
                    // before the network card; with 5 rows or fewer it is appended instead.
                    if (itemTypes.size() > secondAdPosition) {
                        position = secondAdPosition;
                    } else {
                        position = itemTypes.size();
                    }

                    if (secondAd.type.equals("fb")) {
                        itemTypes.add(position, NATIVE_AD_FB_2);
                    } else if (secondAd.type.equals("admob")) {
                        itemTypes.add(position, NATIVE_AD_ADMOB_2);
                    } else if (secondAd.type.equals("bat")) {
                        itemTypes.add(position, NATIVE_AD_BAT_2);
                    } else if (secondAd.type.equals("kaff")) {
                        Logger.log("CoolerResultAdapter", "load kaff2");
                        itemTypes.add(position, NATIVE_AD_INHOUSE_2);
                    }
                    notifyItemInserted(position);
                }
            }
        });

        if (secondAd != null) {
            int position;
            if (itemTypes.size() > secondAdPosition) {
                position = secondAdPosition;
            } else {
                position = itemTypes.size();
            }

            if (secondAd.type.equals("fb")) {
                itemTypes.add(position, NATIVE_AD_FB_2);
            } else  if (secondAd.type.equals("admob")) {
                itemTypes.add(position, NATIVE_AD_ADMOB_2);
            } else if (secondAd.type.equals("bat")) {
                itemTypes.add(position, NATIVE_AD_BAT_2);
            } else if (secondAd.type.equals("kaff")) {
                Logger.log("CoolerResultAdapter", "load kaff2");
                itemTypes.add(position, NATIVE_AD_INHOUSE_2);
            }
        }

        // The default EventBus keeps a reference to every registered subscriber, so this
        // registration lasts until release() unregisters it.
        EventBus.getDefault().register(this);
        NetworkSpeedMonitor monitor = NetworkSpeedMonitor.getInstance();
        monitor.start();

        // With no games yet, only a request is made here; the GamesLoadedEvent handler appends the
        // card when that event arrives.
        if (GameGuide.getInstance().getGames().size() > 0) {
            itemTypes.add(GAME_CARD);
        } else {
            GameGuide.getInstance().requestGames(context);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // The header row does not inflate content of its own; its container hosts the caller's
        // headerView.
        if (viewType == EMPTY) {
            holder = CardViewHolderFactory.createViewHolder(parent, viewType);

            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;

            // A View can have only one parent and addView throws if it still has one, so the
            // header is detached from any earlier container before being added to this one.
            if (headerView != null && headerView.getParent() != null ) {
                ViewGroup vg = (ViewGroup)headerView.getParent();
                if (vg != null) {
                    vg.removeView(headerView);
                }
            }
            emptyViewHolder.container.addView(headerView);

            return holder;
        }

        holder = CardViewHolderFactory.createViewHolder(parent, viewType);

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return itemTypes.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = itemTypes.get(position);
        Context context = holder.itemView.getContext();

        if (itemType == FB_NATIVE_AD_RESULT) {
            if (firstAd != null) {
                // measure(0, 0) passes MeasureSpec value 0, an unspecified size for both
                // dimensions.
                holder.itemView.measure(0, 0);

                int cardSpace = context.getResources().getDimensionPixelSize(R.dimen.card_space);

                // the ad card fills the space left below the header
                Logger.log("CoolerResultAdapter", "headerView = " + headerView.getMeasuredHeight());
                Logger.log("CoolerResultAdapter", "recyclerView = " + recyclerView.getMeasuredHeight());
                Logger.log("CoolerResultAdapter", "recyclerView cardSpace = " + cardSpace);
                // Example: a 1800 px RecyclerView, a 700 px header and a card_space of 16 px give
                // 1800 - 700 - 64 = 1036 px for the ad card; both heights come from the last
                // measure pass.
                int height = recyclerView.getMeasuredHeight() - headerView.getMeasuredHeight() - cardSpace * 4;
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                lp.height = height;
                holder.itemView.setLayoutParams(lp);

                bindFacebookAd((FacebookAdHolder) holder, firstAd);
            }
            return;
        }

        // Each ad branch binds only when its wrapper is non-null and then returns, so a null
        // wrapper leaves the holder without ad content.
        if (itemType == NATIVE_AD_FB) {
            if (firstAd != null) {
                bindFacebookAd((FacebookAdHolder) holder, firstAd);
            }
            return;
        }

        if (itemType == NATIVE_AD_BAT) {
            if (firstAd != null) {
                bindBatAd((BatAdHolder) holder, firstAd);
            }
            return;
        }

        if (itemType == NATIVE_AD_BAT_2) {
            if (secondAd != null) {
                bindBatAd((BatAdHolder) holder, secondAd);
            }
            return;
        }

        if (itemType == NATIVE_AD_INHOUSE) {
            if (firstAd != null) {
                Logger.log("CoolerResultAdapter", "bindAd1");
                bindInhouseAd((AppAdHolder) holder, firstAd);
            }
            return;
        }

        if (itemType == NATIVE_AD_INHOUSE_2) {
            if (secondAd != null) {
                Logger.log("CoolerResultAdapter", "bindAd2");
                bindInhouseAd((AppAdHolder) holder, secondAd);
            }
            return;
        }

        if (itemType == NATIVE_AD_FB_2) {
            if (secondAd != null) {
                bindFacebookAd((FacebookAdHolder) holder, secondAd);
            }
            return;
        }

        // charge lock card
        if (itemType == CHARGE_METER_CARD) {
            bindChargeMeter(holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    StatisticManager.reportEnableSmartLock("cooler result");
                    // The row is found by type when the action fires rather than by the bound
                    // position, because ad insertions and other dismissals can shift rows after
                    // binding; if the row is already gone, indexOf gives -1 and nothing changes.
                    int position = itemTypes.indexOf(CHARGE_METER_CARD);
                    if (position != -1) {
                        itemTypes.remove(position);
                        notifyItemRemoved(position);
                    }
                }
            });
            return;
        }

        if (itemType == AUTO_BOOST_CARD) {
            bindAutoBoost(holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    StatisticManager.reportEnableAutoBoost("cooler result");
                    int position = itemTypes.indexOf(AUTO_BOOST_CARD);
                    if (position != -1) {
                        itemTypes.remove(position);
                        notifyItemRemoved(position);
                    }
                }
            });
            return;
        }

        // notification cleaner card
        if (itemType == NOTIFICATION_CLEANER_CARD) {
            // This card gets no callback, and this adapter has no code that removes its row.
            bindNotificationCleaner(holder);
            return;
        }

        if (itemType == FLOATING_WINDOW_CARD) {
            bindFloatingWindow(holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    // Same lookup-by-type removal as the charge meter card, but with no statistics
                    // report.
                    int position = itemTypes.indexOf(FLOATING_WINDOW_CARD);
                    if (position != -1) {
                        itemTypes.remove(position);
                        notifyItemRemoved(position);
                    }
                }
            });
            return;
        }

        // first ad
        if (itemType == NATIVE_AD_ADMOB) {
            // The admob ad is itself a ViewGroup that gets moved into this holder: it is detached
            // from any previous parent, and removeAllViews clears whatever the recycled container
            // held before.
            AdContainerHolder adContainerHolder = (AdContainerHolder) holder;

            if (firstAd != null && firstAd.ad instanceof ViewGroup) {
                ViewGroup adView = ((ViewGroup)firstAd.ad);
                if (adView != null && adView.getParent() != null ) {
                    ViewGroup vg = (ViewGroup)adView.getParent();
                    if (vg != null) {
                        vg.removeView(adView);
                    }
                }
                adContainerHolder.container.removeAllViews();
                adContainerHolder.container.addView(adView);
            }

            return;
        }

        // second ad
        if (itemType == NATIVE_AD_ADMOB_2) {
            AdContainerHolder adContainerHolder = (AdContainerHolder) holder;

            // Same move as the first admob row, using secondAd.
            if (secondAd != null && secondAd.ad instanceof ViewGroup) {
                ViewGroup adView = ((ViewGroup)secondAd.ad);
                if (adView != null && adView.getParent() != null ) {
                    ViewGroup vg = (ViewGroup)adView.getParent();
                    if (vg != null) {
                        vg.removeView(adView);
                    }
                }
                adContainerHolder.container.removeAllViews();
                adContainerHolder.container.addView(adView);
            }

            return;
        }

        if (itemType == CPU_TEMPERATURE) {
            bindTemperatureCard(holder);
            return;
        }

        if (itemType == MEMORY_CARD) {
            bindMemoryCard(holder, "cooler result");
            return;
        }

        if (itemType == STORAGE_CARD) {
            bindStorageCard(holder, "cooler result");
            return;
        }

        if (itemType == NETWORK_SPEED_CARD) {
            // The card reads the current speeds from NetworkSpeedMonitor on every bind, which is
            // how a StringPair refresh reaches it.
            bindNetworkCardText(holder);
            return;
        }

        if (itemType == APP_LOCK_CARD) {
            AppLockViewHolder appLockViewHolder = (AppLockViewHolder) holder;
            CardBinder.bindAppLock(appLockViewHolder);
            return;
        }

        if(itemType == GAME_CARD) {
            BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
            CardBinder.bindGameCard(bannerViewHolder, "cooler");
            return;
        }
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    /**
     * Binds only when the wrapper holds a Facebook NativeAd that reports isAdLoaded; otherwise the
     * holder is left as it was.
     */
    private void bindFacebookAd(FacebookAdHolder holder, NativeAdWrapper nativeAdWrapper) {
        NativeAd facebookAd = null;
        if (nativeAdWrapper.ad instanceof NativeAd){
            facebookAd = ((NativeAd) nativeAdWrapper.ad);
        }
        if (facebookAd == null) {
            return;
        }

        if (facebookAd.isAdLoaded()) {
            NativeAd.downloadAndDisplayImage(facebookAd.getAdIcon(), holder.iconView);
            holder.mediaView.setNativeAd(facebookAd);
            AdChoicesView adChoicesView = new AdChoicesView(holder.itemView.getContext(), facebookAd, true);
            holder.adChoicesContainer.removeAllViews();
            // The container is cleared first so that rebinding a recycled holder does not stack
            // AdChoicesView instances.
            holder.adChoicesContainer.addView(adChoicesView, 0);
            holder.titleView.setText(facebookAd.getAdTitle());
            holder.subtitleView.setText(facebookAd.getAdSubtitle());
            holder.bodyView.setText(facebookAd.getAdBody());
            holder.actionView.setText(facebookAd.getAdCallToAction());

            Logger.log("CoolerResultAdapter", "nativeHolder.ctr :" +  nativeAdWrapper.ctr);
            // The wrapper's ctr decides openAdFlag through AdUtils.isInPercent; the same flag is
            // reported to statistics and passed to registerAd, so every loaded bind reports once.
            boolean openAdFlag = AdUtils.isInPercent(nativeAdWrapper.ctr);
            StatisticManager.reportCoolerNative(openAdFlag);

            holder.registerAd(facebookAd, openAdFlag);
        }
    }

    /**
     * Only the first Ad in the loaded list is shown, so the list must be non-empty once isAdLoaded
     * is true; get(0) throws on an empty list.
     */
    private void bindBatAd(BatAdHolder holder, NativeAdWrapper batNativeAdWrapper) {
        BatNativeAd batNativeAd = null;
        if (batNativeAdWrapper.ad instanceof BatNativeAd){
            batNativeAd = ((BatNativeAd) batNativeAdWrapper.ad);
        }
        if (batNativeAd == null || !batNativeAd.isAdLoaded()) {
            return;
        }

        List<Ad> nativeAdList = batNativeAd.getAds();
        Ad mAdvertisement = nativeAdList.get(0);

        //show native ads icon
        String icon = mAdvertisement.getIcon();
        if (icon!=null && !icon.equals("")) {
            // Glide here is tied to the adapter's context field, not the holder's context.
            Glide.with(context)
                    .load(icon)
                    .into(holder.iconView);
        }

        //show banner
        List<String> mediaList = mAdvertisement.getCreatives(Ad.AD_CREATIVE_SIZE_1200x627);
        if (mediaList!=null && mediaList.size() > 0) {
            String mediaUrl = mediaList.get(0);
            if (mediaUrl != null) {
                Glide.with(context)
                        .load(mediaUrl)
                        .into(holder.coverView);
            }
        }

        holder.nameView.setText(mAdvertisement.getName());
        holder.descriptionView.setText(mAdvertisement.getDescription());
        // TextUtils.isEmpty is true for both null and "", so either one falls back to "Install".
        holder.actionView.setText(TextUtils.isEmpty(mAdvertisement.getRecommendMessage())
                ? "Install" : mAdvertisement.getRecommendMessage());
        holder.campIdView.setText(("CampId:" +mAdvertisement.getCampId()));
        batNativeAd.registerView(holder.itemView, mAdvertisement);
    }

    private void bindInhouseAd(AppAdHolder holder, NativeAdWrapper inhouseNativeAdWrapper) {
        KaffNativeAd kaffAd = null;
        if (inhouseNativeAdWrapper.ad instanceof KaffNativeAd){
            kaffAd = ((KaffNativeAd) inhouseNativeAdWrapper.ad);
        }
        // The image loads are wrapped so that an exception there does not stop the title,
        // description and click targets below from being set.
        try {
            Glide.with(context).load(kaffAd.item.getIconUrl()).crossFade().into(holder.iconView);
            Glide.with(context).load(kaffAd.item.getCoverUrl()).crossFade().into(holder.coverView);
        } catch (Exception e) {
            // image loading failures are ignored
        }

        holder.titleView.setText(kaffAd.item.getTitle());
        holder.descriptionView.setText(kaffAd.item.getDescription());

        holder.callToAction.setText("Install");
        // Only the call-to-action button and the cover image are registered as click targets; the
        // title and icon are not.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(holder.callToAction);
        clickViews.add(holder.coverView);
        kaffAd.loader.registerViews(kaffAd.item, clickViews);
    }

    private void bindTemperatureCard(RecyclerView.ViewHolder holder) {
        final Context context = holder.itemView.getContext();
        CardHolder cardHolder = (CardHolder) holder;

        // A tap opens CoolingActivity with entry_point "Result Card" and finishes the hosting
        // activity when the view's context is an Activity, so the new screen replaces this one
        // instead of stacking on it.
        cardHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                Intent intent = new Intent(context, CoolingActivity.class);
                intent.putExtra("entry_point", "Result Card");
                context.startActivity(intent);
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    activity.finish();
                }
            }
        });


        // The bar is driven by battery percent, not temperature, and integer division scales it
        // down: 87 percent gives progress 8.
        int battery = BatteryStatusMonitor.getInstance().getPercent();
        cardHolder.progressBar.setProgress(battery/10);
        cardHolder.titleView.setText(context.getResources().getString(R.string.card_title_temperature));
        cardHolder.summaryView.setText(TemperatureFormatter.format(context, TemperatureMonitor.getInstance().getTemperature()));
        cardHolder.iconView.setImageResource(R.mipmap.ic_card_temperature);
        cardHolder.actionTextView.setText(R.string.card_action_temp);
        Drawable progressBarDrawable = context.getResources().getDrawable(R.drawable.temperature_custom_progressbar);
        cardHolder.progressBar.setProgressDrawable(progressBarDrawable);
    }

    private void bindMemoryCard(RecyclerView.ViewHolder holder, String entryPoint) {
        CardHolder cardHolder = (CardHolder) holder;
        CardBinder.bindMemoryCard(cardHolder, entryPoint);
    }

    private void bindStorageCard(RecyclerView.ViewHolder holder, String entryPoint) {
        CardHolder cardHolder = (CardHolder) holder;
        CardBinder.bindStorageCard(cardHolder, entryPoint);
    }

    private void bindChargeMeter(RecyclerView.ViewHolder holder, CardBinder.ActionCallback callback) {
        CardActionHolder cardHolder = (CardActionHolder) holder;
        CardBinder.bindChargeMeter(cardHolder, callback);
    }

    private void bindFloatingWindow(RecyclerView.ViewHolder holder, CardBinder.ActionCallback callback) {
        CardActionHolder cardHolder = (CardActionHolder) holder;
        CardBinder.bindFloatingWindow(cardHolder, "Cooler", callback);
    }

    private void bindAutoBoost(RecyclerView.ViewHolder holder, CardBinder.ActionCallback callback) {
        CardActionHolder cardHolder = (CardActionHolder) holder;
        CardBinder.bindAutoBoost(cardHolder, callback);
    }

    private void bindNotificationCleaner(RecyclerView.ViewHolder holder) {
        CardActionHolder cardHolder = (CardActionHolder) holder;
        CardBinder.bindNotificationCleaner(cardHolder, "Cooler");
    }

    private void bindNetworkCardText(RecyclerView.ViewHolder holder) {
        SummaryHolder summaryHolder = (SummaryHolder) holder;
        CardBinder.bindNetworkCardText(summaryHolder, NetworkSpeedMonitor.getInstance().getUploadSpeedText(), NetworkSpeedMonitor.getInstance().getDownloadSpeedText());
    }

    /**
     * Undoes the constructor's EventBus registration and monitor start, drops the header reference
     * and destroys whichever ad wrappers are set; the adapter does none of this on its own.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        NetworkSpeedMonitor monitor = NetworkSpeedMonitor.getInstance();
        monitor.stop();
        headerView = null;

        if (firstAd != null) {
            firstAd.destroy();
        }

        if (secondAd != null) {
            secondAd.destroy();
        }
    }


    /**
     * MAIN thread mode delivers on the UI thread, where notify calls must run; only the first
     * matching row is refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DoubleValue value) {
        Logger.log("CoolerResultAdapter", "OnGetCpuTemperature :" + value.value);
        for (int position = 0; position < itemTypes.size(); position++) {
            if (itemTypes.get(position) == CPU_TEMPERATURE) {
                // change progress
                this.notifyItemChanged(position, new Object());
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StringPair networkSpeed) {
        Logger.log("CoolerResultAdapter", "NetworkSpeed :" + networkSpeed.first);

        for (int position = 0; position < itemTypes.size(); position++) {
            if (itemTypes.get(position) == NETWORK_SPEED_CARD) {
                // change progress
                this.notifyItemChanged(position, networkSpeed);
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GameGuide.GamesLoadedEvent event) {
        Logger.log("CoolerResultAdapter", "onEvent gameLoaded");
        // Each event appends one more GAME_CARD at the end with no check for an existing one, and
        // notifyDataSetChanged rebinds every row rather than announcing the single insertion.
        itemTypes.add(GAME_CARD);
        notifyDataSetChanged();
    }

}
