/*
 * Builds the card list for the saver result screen as a list of integer view types. The header
 * always comes first. Promotion cards are added only while their feature is off, and up to two
 * native ads are spliced in at preferred positions, either at once if getNativeAd returns an ad or
 * later from its load callback. onBindViewHolder switches on the stored type and hands most cards
 * to CardBinder. The constructor registers with the default EventBus and starts
 * NetworkSpeedMonitor, so release must be called when the adapter is discarded to undo both and
 * destroy the ads.
 */
package com.teltator.cleaner.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.teltator.cleaner.models.BatteryStatusMonitor;
import com.teltator.cleaner.models.GameGuide;
import com.teltator.cleaner.models.NetworkSpeedMonitor;
import com.teltator.cleaner.models.TemperatureMonitor;
import com.teltator.cleaner.utils.TemperatureFormatter;
import com.teltator.cleaner.values.DoubleValue;
import com.teltator.cleaner.values.StringPair;
import com.teltator.utils.AdUtils;
import com.teltator.utils.ads.KaffNativeAd;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.ads.NativeAdWrapper;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;
import com.teltator.utils.remoteconf.config.FloatingWindowConfigure;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SaverResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Negative so it cannot clash with the positive card and ad view types used in this class.
     */
    private static final int TYPE_HEADER = -1;

    private Context context;
    /**
     * Supplied by the caller and moved into the header holder's container on creation; release
     * sets it to null.
     */
    private View headerView;
    // view types of the cards; values above 1000 belong to the second ad slot
    private List<Integer> items;
    /**
     * Set either from getNativeAd's return value or later by the load callback; onBindViewHolder
     * reads whichever value is current.
     */
    private NativeAdWrapper firstAd;
    private NativeAdWrapper secondAd;
    /**
     * Preferred insertion positions for the two ads; a list too short for them gets the ad
     * appended at the end instead.
     */
    private int firstAdIndex = 1;
    private int secondAdIndex = 5;

    public SaverResultAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
        items = new ArrayList<>();
        // Added first so that the header row always sits at position 0.
        items.add(TYPE_HEADER);
        // Feature states are read once here; afterwards a promotion card leaves the list only
        // through its own action callback.
        AppDatabase appDatabase = new AppDatabase(context);
        if (!appDatabase.isAutoBoostEnabled()) {
            items.add(103);
        }

        if (ConfContainerHolderSingleton.isChargeLockEnabled() && !appDatabase.isScreenLockEnabled()) {
            items.add(101);
        }

        if (FloatingWindowConfigure.enableFloatingWindow() && !appDatabase.isFloatingWindowEnabled()) {
            items.add(104);
        }
        // The notification cleaner card needs both conditions, available and not enabled.
        if (appDatabase.isNotificationCleanerAvailable()) {
            if (!appDatabase.isNotificationCleanEnabled()) {
                items.add(105);
            }
        }

        // The callback may run after the adapter is attached, so it inserts the view type and
        // calls notifyItemInserted. The type strings fb, admob, bat and kaff map to view types 4,
        // 8, 107 and 109.
        firstAd = NativeAdManager.getInstance(context, NativeAdManager.saverResultNative1).getNativeAd(new NativeAdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(NativeAdWrapper wrapper) {
                firstAd = wrapper;
                if (firstAd != null) {
                    // With items [header, 103] and firstAdIndex 1, size 2 > 1, so the ad goes to
                    // position 1 and the auto-boost card moves to 2.
                    int index = items.size() > firstAdIndex ? firstAdIndex : items.size();
                    if (firstAd.type.equals("fb")) {
                        items.add(index, 4);
                    } else if (firstAd.type.equals("admob")) {
                        items.add(index, 8);
                    } else if (firstAd.type.equals("bat")) {
                        items.add(index, 107);
                    } else if (firstAd.type.equals("kaff")) {
                        Logger.log("SaverResultAdapter", "load kaff1");
                        items.add(index, 109);
                    }
                    notifyItemInserted(index);
                }
            }
        });
        // A returned ad is inserted without any notify call, because no RecyclerView can have read
        // the list while the constructor is still running.
        if (firstAd != null) {
            int index = items.size() > firstAdIndex ? firstAdIndex : items.size();
            if (firstAd.type.equals("fb")) {
                items.add(index, 4);
            } else if (firstAd.type.equals("admob")) {
                items.add(index, 8);
            } else if (firstAd.type.equals("bat")) {
                items.add(index, 107);
            } else if (firstAd.type.equals("kaff")) {
                Logger.log("SaverResultAdapter", "load kaff1");
                items.add(index, 109);
            }
        }

        // The app-lock card (102) needs locking off and at least 4 lock records already loaded.
        // Otherwise only a load is started, and nothing in this class adds the card later.
        if (!LockManager.getInstance().isLockEnabled()) {
            if (LockRecordStore.getInstance(context).getRecords().size() >= 4) {
                items.add(102);
            } else {
                LockRecordStore.getInstance(context).load();
            }
        }


        // Cards added unconditionally: CPU cooler (100), storage (12) and network speed (2). The
        // network row is refreshed by the StringPair event.
        items.add(100);
        items.add(12);
        items.add(2);

        // Same flow as the first ad, but with the 1000-range types so onBindViewHolder knows to
        // bind secondAd. Its position is counted after the feature cards, the fixed cards and any
        // first ad already in place.
        secondAd = NativeAdManager.getInstance(context, NativeAdManager.saverResultNative2).getNativeAd(new NativeAdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(NativeAdWrapper wrapper) {
                secondAd = wrapper;
                if (secondAd != null) {
                    int index = items.size() > secondAdIndex ? secondAdIndex : items.size();
                    if (secondAd.type.equals("fb")) {
                        items.add(index, 1004);
                    } else if (secondAd.type.equals("admob")) {
                        items.add(index, 1008);
                    } else if (secondAd.type.equals("bat")) {
                        items.add(index, 1007);
                    } else if (secondAd.type.equals("kaff")) {
                        Logger.log("SaverResultAdapter", "load kaff2");
                        items.add(index, 1009);
                    }
                    notifyItemInserted(index);
                }
            }
        });

        if (secondAd != null) {
            // For [header, 103, ad 4, 100, 12, 2], size 6 > 5, so the ad lands at position 5, just
            // before the network card.
            int index = items.size() > secondAdIndex ? secondAdIndex : items.size();
            if (secondAd.type.equals("fb")) {
                items.add(index, 1004);
            } else if (secondAd.type.equals("admob")) {
                items.add(index, 1008);
            } else if (secondAd.type.equals("bat")) {
                items.add(index, 1007);
            } else if (secondAd.type.equals("kaff")) {
                Logger.log("SaverResultAdapter", "load kaff2");
                items.add(index, 1009);
            }
        }

        // Registered before the game check so that a GamesLoadedEvent raised by requestGames
        // reaches onEvent; it must be balanced by release.
        EventBus.getDefault().register(this);
        NetworkSpeedMonitor.getInstance().start();

        // Cached games add the game card (106) now. Otherwise they are requested, and
        // onEvent(GamesLoadedEvent) appends the card when they arrive.
        if (GameGuide.getInstance().getGames().size() > 0) {
            items.add(106);
        } else {
            GameGuide.getInstance().requestGames(context);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A View may have only one parent, and addView throws if the header is still attached to
        // an earlier holder's container. The view is therefore detached first, which lets a
        // recreated header holder take it over.
        if (viewType == TYPE_HEADER) {
            EmptyViewHolder holder = (EmptyViewHolder) CardViewHolderFactory.createViewHolder(parent, viewType);
            if (headerView != null && headerView.getParent() != null) {
                ViewGroup parentGroup = (ViewGroup) headerView.getParent();
                if (parentGroup != null) {
                    parentGroup.removeView(headerView);
                }
            }
            holder.container.addView(headerView);
            return holder;
        }
        return CardViewHolderFactory.createViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // The stored integer is the view type, so any change to items must be paired with a
        // matching notify call.
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int type = items.get(position);
        // Types 4, 107, 109 and 8 bind firstAd, and 1004, 1007, 1009 and 1008 bind secondAd. If
        // the wrapper is null, the holder is left as the factory created it.
        if (type == 4) {
            if (firstAd != null) {
                bindFacebookAd((FacebookAdHolder) holder, firstAd);
            }
        } else if (type == 107) {
            if (firstAd != null) {
                bindBatAd((BatAdHolder) holder, firstAd);
            }
        } else if (type == 1007) {
            if (secondAd != null) {
                bindBatAd((BatAdHolder) holder, secondAd);
            }
        } else if (type == 109) {
            if (firstAd != null) {
                Logger.log("SaverResultAdapter", "bindAd1");
                bindKaffAd((AppAdHolder) holder, firstAd);
            }
        } else if (type == 1009) {
            if (secondAd != null) {
                Logger.log("SaverResultAdapter", "bindAd2");
                bindKaffAd((AppAdHolder) holder, secondAd);
            }
        } else if (type == 1004) {
            if (secondAd != null) {
                bindFacebookAd((FacebookAdHolder) holder, secondAd);
            }
        } else if (type == 101) {
            // The index is looked up when the action fires, not captured at bind time, because ad
            // insertions or earlier removals may have shifted the card's position. A missing card
            // (-1) is ignored.
            bindChargeMeter(holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    StatisticManager.reportEnableSmartLock("saver result");
                    int index = items.indexOf(101);
                    if (index != -1) {
                        items.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            });
        } else if (type == 103) {
            bindAutoBoost(holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    // Here the statistic is reported only when the card is still in the list.
                    int index = items.indexOf(103);
                    if (index != -1) {
                        StatisticManager.reportEnableAutoBoost("saver result");
                        items.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            });
        } else if (type == 105) {
            CardBinder.bindNotificationCleaner((CardActionHolder) holder, "Saver");
        } else if (type == 104) {
            bindFloatingWindow(holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    int index = items.indexOf(104);
                    if (index != -1) {
                        items.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            });
        } else if (type == 8) {
            // For this ad kind the ad object is itself a ViewGroup. It is detached from any
            // previous parent and made the container's only child, so rebinding a recycled holder
            // reuses the same view.
            AdContainerHolder containerHolder = (AdContainerHolder) holder;
            if (firstAd != null && firstAd.ad instanceof ViewGroup) {
                ViewGroup view = (ViewGroup) firstAd.ad;
                if (view != null && view.getParent() != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) {
                        parent.removeView(view);
                    }
                }
                containerHolder.container.removeAllViews();
                containerHolder.container.addView(view);
            }
        } else if (type == 1008) {
            AdContainerHolder containerHolder = (AdContainerHolder) holder;
            if (secondAd != null && secondAd.ad instanceof ViewGroup) {
                ViewGroup view = (ViewGroup) secondAd.ad;
                if (view != null && view.getParent() != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) {
                        parent.removeView(view);
                    }
                }
                containerHolder.container.removeAllViews();
                containerHolder.container.addView(view);
            }
        } else if (type == 9) {
            bindTemperatureCard(holder);
        } else if (type == 11) {
            bindMemoryCard(holder, "saver result");
        } else if (type == 12) {
            bindStorageCard(holder, "saver result");
        } else if (type == 2) {
            bindNetworkCardText(holder);
        } else if (type == 102) {
            bindAppLock(holder);
        } else if (type == 100) {
            CardBinder.bindCpuCooler((CardActionHolder) holder, "saver result");
        } else if (type == 106) {
            CardBinder.bindGameCard((BannerViewHolder) holder, "batterySaver");
        }
    }

    /**
     * Returns early unless the wrapper holds a loaded NativeAd. Otherwise it fills icon, media,
     * AdChoices, texts and call-to-action, then registers the holder for clicks.
     */
    private void bindFacebookAd(FacebookAdHolder nativeHolder, NativeAdWrapper adWrapper) {
        NativeAd nativeAd = null;
        if (adWrapper.ad instanceof NativeAd) {
            nativeAd = (NativeAd) adWrapper.ad;
        }
        if (nativeAd == null || !nativeAd.isAdLoaded()) {
            return;
        }
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeHolder.iconView);
        nativeHolder.mediaView.setNativeAd(nativeAd);
        AdChoicesView adChoicesView = new AdChoicesView(nativeHolder.itemView.getContext(), nativeAd, true);
        // The container is cleared first so that rebinding a recycled holder does not stack a
        // second AdChoicesView.
        nativeHolder.adChoicesContainer.removeAllViews();
        nativeHolder.adChoicesContainer.addView(adChoicesView, 0);
        nativeHolder.titleView.setText(nativeAd.getAdTitle());
        nativeHolder.bodyView.setText(nativeAd.getAdBody());
        nativeHolder.subtitleView.setText(nativeAd.getAdSocialContext());
        nativeHolder.actionView.setText(nativeAd.getAdCallToAction());
        Logger.log("SaverResultAdapter", "nativeHolder.ctr :" + adWrapper.ctr);
        // The same wholeCard value is both reported and passed to the holder, so the two always
        // agree.
        boolean wholeCard = AdUtils.isInPercent(adWrapper.ctr);
        StatisticManager.reportBoostNative(wholeCard);
        nativeHolder.registerAd(nativeAd, wholeCard);
    }

    /**
     * Only the first Ad from getAds is shown. Icon and 1200x627 cover images are loaded with Glide
     * only when their URLs are present. The whole item view is then registered with the ad so taps
     * on the card count.
     */
    private void bindBatAd(BatAdHolder holder, NativeAdWrapper wrapper) {
        BatNativeAd batNativeAd = null;
        if (wrapper.ad instanceof BatNativeAd) {
            batNativeAd = (BatNativeAd) wrapper.ad;
        }
        if (batNativeAd == null || !batNativeAd.isAdLoaded()) {
            return;
        }
        Ad ad = batNativeAd.getAds().get(0);
        String iconUrl = ad.getIcon();
        if (iconUrl != null && !iconUrl.equals("")) {
            Glide.with(context).load(iconUrl).into(holder.iconView);
        }
        List<String> creativeImages = ad.getCreatives(Ad.AD_CREATIVE_SIZE_1200x627);
        if (creativeImages != null && creativeImages.size() > 0) {
            String img = creativeImages.get(0);
            if (img != null) {
                Glide.with(context).load(img).into(holder.coverView);
            }
        }
        holder.nameView.setText(ad.getName());
        holder.descriptionView.setText(ad.getDescription());
        // With an empty recommend message the button reads Install.
        holder.actionView.setText(TextUtils.isEmpty(ad.getRecommendMessage()) ? "Install" : ad.getRecommendMessage());
        holder.campIdView.setText("CampId:" + ad.getCampId());
        batNativeAd.registerView(holder.itemView, ad);
    }

    /**
     * Image loads are wrapped in a try, so a failed load leaves the images empty while the texts
     * and click registration still run. Only the call-to-action and the cover are registered as
     * click targets.
     */
    private void bindKaffAd(AppAdHolder holder, NativeAdWrapper wrapper) {
        KaffNativeAd kaffNativeAd = null;
        if (wrapper.ad instanceof KaffNativeAd) {
            kaffNativeAd = (KaffNativeAd) wrapper.ad;
        }
        try {
            Glide.with(context).load(kaffNativeAd.item.getIconUrl()).crossFade().into(holder.iconView);
            Glide.with(context).load(kaffNativeAd.item.getCoverUrl()).crossFade().into(holder.coverView);
        } catch (Exception e) {
        }
        holder.titleView.setText(kaffNativeAd.item.getTitle());
        holder.descriptionView.setText(kaffNativeAd.item.getDescription());
        holder.callToAction.setText("Install");
        List<View> clickViews = new ArrayList<>();
        clickViews.add(holder.callToAction);
        clickViews.add(holder.coverView);
        kaffNativeAd.loader.registerViews(kaffNativeAd.item, clickViews);
    }

    /**
     * A tap opens CoolingActivity with entry_point "Result Card" and finishes the hosting screen
     * when its context is an Activity.
     */
    private void bindTemperatureCard(RecyclerView.ViewHolder holder) {
        final Context context = holder.itemView.getContext();
        CardHolder cardHolder = (CardHolder) holder;
        cardHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, CoolingActivity.class);
                intent.putExtra("entry_point", "Result Card");
                context.startActivity(intent);
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        // The monitor value is divided by 10 before use as progress, so a reading of 350 gives 35.
        cardHolder.progressBar.setProgress(BatteryStatusMonitor.getInstance().getBatteryTemperature() / 10);
        cardHolder.titleView.setText(context.getResources().getString(R.string.card_title_temperature));
        cardHolder.summaryView.setText(TemperatureFormatter.format(context, TemperatureMonitor.getInstance().getTemperature()));
        cardHolder.iconView.setImageResource(R.mipmap.ic_card_temperature);
        cardHolder.actionTextView.setText(R.string.card_action_temp);
        cardHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.temperature_custom_progressbar));
    }

    private void bindMemoryCard(RecyclerView.ViewHolder holder, String scene) {
        CardBinder.bindMemoryCard((CardHolder) holder, scene);
    }

    private void bindStorageCard(RecyclerView.ViewHolder holder, String scene) {
        CardBinder.bindStorageCard((CardHolder) holder, scene);
    }

    private void bindChargeMeter(RecyclerView.ViewHolder holder, CardBinder.ActionCallback callback) {
        CardBinder.bindChargeMeter((CardActionHolder) holder, callback);
    }

    private void bindFloatingWindow(RecyclerView.ViewHolder holder, CardBinder.ActionCallback callback) {
        CardBinder.bindFloatingWindow((CardActionHolder) holder, "BatterySaver", callback);
    }

    private void bindAutoBoost(RecyclerView.ViewHolder holder, CardBinder.ActionCallback callback) {
        CardBinder.bindAutoBoost((CardActionHolder) holder, callback);
    }

    /**
     * Reads the current speed text at bind time; the StringPair event triggers this rebind as the
     * speed changes.
     */
    private void bindNetworkCardText(RecyclerView.ViewHolder holder) {
        CardBinder.bindNetworkCardText((SummaryHolder) holder,
                NetworkSpeedMonitor.getInstance().getUploadSpeedText(),
                NetworkSpeedMonitor.getInstance().getDownloadSpeedText());
    }

    private void bindAppLock(RecyclerView.ViewHolder holder) {
        CardBinder.bindAppLock((AppLockViewHolder) holder);
    }

    /**
     * Undoes what the constructor started: EventBus registration, the network monitor and both
     * ads. The header reference is also cleared.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        NetworkSpeedMonitor.getInstance().stop();
        headerView = null;
        if (firstAd != null) {
            firstAd.destroy();
        }
        if (secondAd != null) {
            secondAd.destroy();
        }
    }

    /**
     * Refreshes only the first row of type 9. The non-null payload is a placeholder, and a
     * non-empty payload lets RecyclerView's default animator reuse the same holder instead of
     * cross-fading a new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DoubleValue value) {
        Logger.log("SaverResultAdapter", "OnGetCpuTemperature :" + value.value);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == 9) {
                notifyItemChanged(i, new Object());
                break;
            }
        }
    }

    /**
     * The StringPair itself is passed as payload. onBindViewHolder ignores payloads and rereads
     * the text from NetworkSpeedMonitor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StringPair value) {
        Logger.log("SaverResultAdapter", "NetworkSpeed :" + value.first);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == 2) {
                notifyItemChanged(i, value);
                break;
            }
        }
    }

    /**
     * Appends the game card at the end of the list and refreshes every row, which skips item
     * animations.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GameGuide.GamesLoadedEvent event) {
        Logger.log("SaverResultAdapter", "onEvent gameLoaded");
        items.add(106);
        notifyDataSetChanged();
    }
}
