/*
 * Builds the card list shown after a boost as a list of integer view-type codes, one per adapter
 * position, and binds each row by branching on its code. The constructor fills itemTypes from
 * database flags, remote config, lock records and cached games. It also asks the native ad manager
 * for two ads and splices each ad's code in at a fixed slot, whether the ad is returned at once or
 * arrives later through the callback. Dismiss callbacks and EventBus subscribers edit or refresh
 * that same list and notify the RecyclerView, so itemTypes is the state shared by construction,
 * binding and events. The constructor registers with EventBus and starts the network speed
 * monitor, and release() undoes both and destroys the ads.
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

public class BoostResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "BoostResultAdapter";
    private Context context;
    /**
     * One view-type code per adapter position; getItemViewType, onBindViewHolder, the dismiss
     * callbacks and the event handlers all read or edit this list, so an edit must be followed by
     * the matching notify call.
     */
    private List<Integer> itemTypes;
    private View headerView;
    private NativeAdWrapper primaryAd;
    private NativeAdWrapper secondaryAd;
    private boolean enabled = true;
    /**
     * Target positions for the two ad rows; if the list is still shorter than the slot, the ad is
     * appended at the end instead.
     */
    private int primaryAdIndex = 1;
    private int secondaryAdIndex = 5;
    public BoostResultAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;

        itemTypes = new ArrayList<>();
        // Header goes first, and ad insertion never uses an index below 1 because the list already
        // has at least this entry, so the header stays at position 0.
        itemTypes.add(-1); // -1 is for header view
        AppDatabase db = new AppDatabase(context);
        // Each promo card is added only while its feature is still off; the codes are matched in
        // onBindViewHolder (103 auto boost, 105 notification cleaner, 104 floating window, 101
        // charge meter).
        if (!db.isAutoBoostEnabled()) {
            itemTypes.add(103);
        }

        // The notification cleaner card needs the feature to be available and not yet enabled.
        if (db.isNotificationCleanerAvailable() && !db.isNotificationCleanEnabled()) {
            itemTypes.add(105);
        }

        if (FloatingWindowConfigure.enableFloatingWindow() && !db.isFloatingWindowEnabled()) {
            itemTypes.add(104);
        }

        if (ConfContainerHolderSingleton.isChargeLockEnabled() && !db.isScreenLockEnabled()) {
            itemTypes.add(101);
        }

            // The ad may arrive later through the callback or be returned right away
            primaryAd = NativeAdManager.getInstance(context,
                    NativeAdManager.boostResultNative1).getNativeAd(new NativeAdManager.NativeAdCallback() {
                // Late-arrival path: stores the wrapper, inserts its code at the primary slot and
                // calls notifyItemInserted so the RecyclerView adds the row.
                @Override
                public void onNativeAdLoaded(NativeAdWrapper ad) {
                    primaryAd = ad;
                    if (primaryAd != null) {
                        // Example: with itemTypes [-1, 103, 100], size 3 > 1 so the ad goes to
                        // index 1; with only the header, size 1 is not > 1 so index is 1, which
                        // appends.
                        int index = (itemTypes.size() > primaryAdIndex) ? primaryAdIndex : itemTypes.size();
                        // Ad type picks the row code: "fb" 4, "admob" 8, "bat" 107, "kaff" 109;
                        // onBindViewHolder binds these codes from primaryAd.
                        if (primaryAd.type.equals("fb")) {
                            itemTypes.add(index, 4);
                        }else if(primaryAd.type.equals("admob")){
                            itemTypes.add(index, 8);
                        }else if(primaryAd.type.equals("bat")){
                            Logger.info(TAG,"loadfirst");
                            itemTypes.add(index, 107);
                        }else if(primaryAd.type.equals("kaff")){
                            Logger.info(TAG,"add kaff");
                            itemTypes.add(index, 109);
                        }
                        notifyItemInserted(index);
                    }
                }
            });
            // Immediate-return path: same insertion, but no notify, because the constructor has
            // not returned and no RecyclerView can hold this adapter yet.
            if (primaryAd != null) {
                int index = (itemTypes.size() > primaryAdIndex) ? primaryAdIndex : itemTypes.size();
                if (primaryAd.type.equals("fb")) {
                    itemTypes.add(index, 4);
                }else if(primaryAd.type.equals("admob")){
                    itemTypes.add(index, 8);
                }else if(primaryAd.type.equals("bat")){
                    Logger.info(TAG,"loadfirst");
                    itemTypes.add(index, 107);
                }else if(primaryAd.type.equals("kaff")){
                    Logger.info(TAG,"add kaff");
                    itemTypes.add(index, 109);
                }
            }

        // The app lock card needs the lock to be off and at least 4 stored records; otherwise the
        // store is only asked to load, and this adapter has no handler that adds 102 afterwards.
        if (!LockManager.getInstance().isLockEnabled()) {
            if (LockRecordStore.getInstance(context).getRecords().size() >= 4) {
                itemTypes.add(102);
            } else {
                LockRecordStore.getInstance(context).load();
            }
        }

        // These three cards are added on every construction: 100 CPU cooler, 12 storage and 2
        // network speed, judging by their bind branches.
        itemTypes.add(100);
        itemTypes.add(12);
        itemTypes.add(2);

            // The second placement uses codes offset by 1000 (1004, 1008, 1007, 1009), so
            // onBindViewHolder can tell them apart and bind them from secondaryAd instead of
            // primaryAd.
            secondaryAd = NativeAdManager.getInstance(context,
                    NativeAdManager.boostResultNative2).getNativeAd(new NativeAdManager.NativeAdCallback() {
                @Override
                public void onNativeAdLoaded(NativeAdWrapper ad) {
                    secondaryAd = ad;
                    if (secondaryAd != null) {
                        // The slot is counted against the rows present at that moment. Example:
                        // with 4 rows, 4 is not > 5, so the ad is appended at index 4.
                        int index = (itemTypes.size() > secondaryAdIndex) ? secondaryAdIndex : itemTypes.size();
                        if(secondaryAd.type.equals("fb")) {
                            itemTypes.add(index, 1004);
                        }else if(secondaryAd.type.equals("admob")) {
                            itemTypes.add(index, 1008);
                        }else if(secondaryAd.type.equals("bat")){
                            Logger.info(TAG,"load2");
                            itemTypes.add(index, 1007);
                        }else if(secondaryAd.type.equals("kaff")){
                            Logger.debug(TAG,"load kaff2");
                            itemTypes.add(index, 1009);
                        }
                        notifyItemInserted(index);
                    }
                }
            });

            // Immediate-return path for the second ad, again without notify during construction.
            if (secondaryAd != null) {
                int index = (itemTypes.size() > secondaryAdIndex) ? secondaryAdIndex : itemTypes.size();
                if(secondaryAd.type.equals("fb")) {
                    itemTypes.add(index, 1004);
                }else if(secondaryAd.type.equals("admob")) {
                    itemTypes.add(index, 1008);
                }else if(secondaryAd.type.equals("bat")){
                    Logger.info(TAG,"load2");
                    itemTypes.add(index, 1007);
                }else if(secondaryAd.type.equals("kaff")){
                    Logger.debug(TAG,"load kaff2");
                    itemTypes.add(index, 1009);
                }
            }
        // Needed for the three onEvent subscribers below; release() unregisters, and without that
        // call the bus keeps a reference to this adapter.
        EventBus.getDefault().register(this);
        // Keeps speed values fresh for the network card and drives the StringPair events;
        // release() stops it.
        NetworkSpeedMonitor.getInstance().start();

        // The games card is added now only if games are cached; otherwise they are requested and
        // the GamesLoadedEvent handler appends 106 when they arrive.
        if (GameGuide.getInstance().getGames().size() > 0) {
            itemTypes.add(106);
        } else {
            GameGuide.getInstance().requestGames(context);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The header is a single View instance reused for every header holder, so it is detached
        // from any earlier parent first; Android throws if a view that still has a parent is
        // added.
        if (viewType == -1) {
            holder = CardViewHolderFactory.createViewHolder(parent, viewType);
            EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
            if (headerView != null && headerView.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) headerView.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(headerView);
                }
            }
            emptyHolder.container.addView(headerView);
        } else {
            holder = CardViewHolderFactory.createViewHolder(parent, viewType);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The stored code is the view type, so onCreateViewHolder gets the code and the factory
        // picks the matching holder class.
        return itemTypes.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch casts the holder to the class the factory made for that code; ad branches
        // skip binding when the wrapper is null, and a code with no branch leaves the holder
        // unbound.
        int type = itemTypes.get(position);
        final Context context = holder.itemView.getContext();
        if (type == 4) {
            if (primaryAd != null) {
                bindFacebookAd((FacebookAdHolder) holder, primaryAd);
            }
        }else if(type == 107){
            if(primaryAd != null){
                Logger.info(TAG,"bindAd1");
                bindBatAd((BatAdHolder)holder,primaryAd);
            }
        }else if(type == 1007){
            if(secondaryAd != null){
                Logger.info(TAG,"bindAd2");
                bindBatAd((BatAdHolder)holder,secondaryAd);
            }
        }else if (type == 109){
            if(primaryAd != null){
                Logger.debug(TAG,"bindAd1");
                bindAppAd((AppAdHolder)holder,primaryAd);
            }
        }  else if (type == 1009){
            if(secondaryAd != null){
                Logger.debug(TAG,"bindAd2");
                bindAppAd((AppAdHolder)holder, secondaryAd);
            }
        } else if (type == 1004) {
            if (secondaryAd != null) {
                bindFacebookAd((FacebookAdHolder) holder, secondaryAd);
            }
        } else if (type == 101) {
            // Dismiss callback: the position is looked up again with indexOf when the action
            // fires, because ad inserts or other removals may have shifted rows since binding.
            bindChargeMeter(holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    StatisticManager.reportEnableSmartLock("boost result");
                    int pos = itemTypes.indexOf(101);
                    if (pos != -1) {
                        itemTypes.remove(pos);
                        notifyItemRemoved(pos);
                    }
                }
            });
        } else if (type == 103) {
            bindAutoBoost(holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    // Unlike the charge meter card, the enable event here is reported only when
                    // the card is still in the list.
                    int pos = itemTypes.indexOf(103);
                    if (pos != -1) {
                        StatisticManager.reportEnableAutoBoost("boost result");
                        itemTypes.remove(pos);
                        notifyItemRemoved(pos);
                    }
                }
            });
        } else if (type == 105) {
            bindNotificationCleaner(holder);
        } else if (type == 104) {
            bindFloatingWindow(holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {
                    int pos = itemTypes.indexOf(104);
                    if (pos != -1) {
                        itemTypes.remove(pos);
                        notifyItemRemoved(pos);
                    }
                }
            });
        } else if (type == 8) {
            // For the "admob" type the wrapper holds a ready-made ViewGroup. It is taken from any
            // previous container, and this container is cleared so it shows exactly one ad view
            // even when a recycled holder is rebound.
            AdContainerHolder containerHolder = (AdContainerHolder) holder;
            if (primaryAd != null && primaryAd.ad instanceof ViewGroup) {
                ViewGroup adView = (ViewGroup) primaryAd.ad;
                if (adView != null) {
                    if (adView.getParent() != null) {
                        ViewGroup viewGroup = (ViewGroup) adView.getParent();
                        if (viewGroup != null) {
                            viewGroup.removeView(adView);
                        }
                    }

                    containerHolder.container.removeAllViews();
                    containerHolder.container.addView(adView);
                }
            }
        }else if(type == 1008){
            // Same detach-and-attach handling as code 8, using the second ad's view.
            AdContainerHolder containerHolder = (AdContainerHolder) holder;
            if (secondaryAd != null && secondaryAd.ad instanceof ViewGroup) {
                ViewGroup adView = (ViewGroup) secondaryAd.ad;
                if (adView != null) {
                    if (adView.getParent() != null) {
                        ViewGroup viewGroup = (ViewGroup) adView.getParent();
                        if (viewGroup != null) {
                            viewGroup.removeView(adView);
                        }
                    }

                    containerHolder.container.removeAllViews();
                    containerHolder.container.addView(adView);
                }
            }

        }else if (type == 9) {
            bindTemperatureCard(holder);
        } else if (type == 11) {
            bindMemoryCard(holder, "boost result");
        } else if (type == 12) {
            bindStorageCard(holder, "boost result");
        } else if (type == 2) {
            bindNetworkCardText(holder);
        } else if (type == 102) {
            bindAppLock(holder);
        } else if (type == 100) {
            CardBinder.bindCpuCooler((CardActionHolder) holder, "boost result");
        }else if(type == 106){
            CardBinder.bindGameCard((BannerViewHolder) holder,"boost");
        }
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    /**
     * Binds only when the wrapper holds a NativeAd that reports loaded; the text fields are
     * filled, then the ad is registered either on the whole card or not, based on the wrapper's
     * ctr.
     */
    private void bindFacebookAd(FacebookAdHolder holder, NativeAdWrapper adWrapper) {
        NativeAd nativeAd = null;
        if (adWrapper.ad instanceof NativeAd) {
            nativeAd = (NativeAd) adWrapper.ad;
        }
        if (nativeAd != null) {

            if (nativeAd.isAdLoaded()) {
                // Download and display the cover image.
                NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), holder.iconView);
                holder.mediaView.setNativeAd(nativeAd);
                // Add adChoicesView in place of the one an earlier bind added
                AdChoicesView adChoicesView = new AdChoicesView(holder.itemView.getContext(), nativeAd, true);
                // Clearing first keeps one AdChoices view when a recycled holder is bound again.
                holder.adChoicesContainer.removeAllViews();
                holder.adChoicesContainer.addView(adChoicesView, 0);

                // Set the Text.
                holder.titleView.setText(nativeAd.getAdTitle());
                holder.subtitleView.setText(nativeAd.getAdSubtitle());
                holder.bodyView.setText(nativeAd.getAdBody());
                holder.actionView.setText(nativeAd.getAdCallToAction());
                Logger.debug(TAG,"nativeHolder.ctr :"+adWrapper.ctr);

                // The same flag is reported to statistics and passed to registerAd, so the report
                // matches how the click area was registered.
                boolean wholeCard = AdUtils.isInPercent(adWrapper.ctr);
                StatisticManager.reportBoostNative(wholeCard);
                holder.registerAd(nativeAd,wholeCard);
            }
        }
    }

    /**
     * Uses only the first Ad in the loaded list. Icon and 1200x627 creative are loaded with Glide
     * only when present, and the action text falls back to "Install" when the recommend message is
     * empty.
     */
    private void bindBatAd(BatAdHolder holder ,NativeAdWrapper adWrapper){
        BatNativeAd batNativeAd = null;
        if(adWrapper.ad instanceof BatNativeAd){
            batNativeAd = (BatNativeAd) adWrapper.ad;
        }
        if(batNativeAd != null){
            if(batNativeAd.isAdLoaded() ){
                List<Ad> ads = batNativeAd.getAds();
                Logger.info(TAG,"ads.size:"+(ads != null ? ads.size() : 0));
                if(ads!= null&& ads.size()> 0){
                    Ad ad = batNativeAd.getAds().get(0);
                    String adIcon = ad.getIcon();
                    if (adIcon != null && !adIcon.equals("")){
                        Glide.with(context).load(adIcon).into(holder.iconView);
                    }

                    List<String> creatives = ad.getCreatives(Ad.AD_CREATIVE_SIZE_1200x627);
                    if(creatives != null && creatives.size()>0 && creatives.get(0) != null){
                        Glide.with(context).load(creatives.get(0)).into(holder.coverView);
                    }
                    holder.nameView.setText(ad.getName());
                    holder.descriptionView.setText(ad.getDescription());
                    String bt = ad.getRecommendMessage();
                    holder.actionView.setText(TextUtils.isEmpty(bt)?"Install":bt);
                    holder.campIdView.setText("CampId:"+ad.getCampId());
                    // Registers the whole item view as the click target for this ad.
                    batNativeAd.registerView(holder.itemView,ad);
                }
            }
        }
    }

    /**
     * Starts the icon and cover loads inside a try; an exception there is swallowed, so the text
     * and click registration below still run. Only the call-to-action and cover views are
     * registered as clickable.
     */
    private void bindAppAd(AppAdHolder holder, NativeAdWrapper adWrapper) {
        KaffNativeAd ad = null;
        if(adWrapper.ad instanceof  KaffNativeAd){
            ad = (KaffNativeAd) adWrapper.ad;
        }

        try {
            Glide.with(context).load(ad.item.getIconUrl()).crossFade().into(holder.iconView);
            Glide.with(context).load(ad.item.getCoverUrl()).crossFade().into(holder.coverView);
        }catch (Exception e){

        }
        holder.titleView.setText(ad.item.getTitle());
        holder.descriptionView.setText(ad.item.getDescription());
        holder.callToAction.setText("Install");

        List<View> clickViewList = new ArrayList<View>();
        clickViewList.add(holder.callToAction);
        clickViewList.add(holder.coverView);

        ad.loader.registerViews(ad.item, clickViewList);
    }

    /**
     * Clicking the card opens CoolingActivity with the entry_point extra "Result Card" and then
     * finishes the host when its context is an Activity.
     */
    private void bindTemperatureCard(RecyclerView.ViewHolder viewHolder) {
        final Context context = viewHolder.itemView.getContext();
        CardHolder holder = (CardHolder) viewHolder;
        holder.cardView.setOnClickListener(new View.OnClickListener() {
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

        // Integer division of the battery reading by 10; for example 357 gives progress 35.
        int progress = BatteryStatusMonitor.getInstance().getBatteryTemperature() / 10;
        holder.progressBar.setProgress(progress);
        // The summary text uses TemperatureMonitor's value, not the battery reading that sets the
        // progress bar.
        int temperature = TemperatureMonitor.getInstance().getTemperature();
        holder.titleView.setText(context.getResources().getString(R.string.card_title_temperature));
        holder.summaryView.setText(TemperatureFormatter.format(context, temperature));
        holder.iconView.setImageResource(R.mipmap.ic_card_temperature);
        holder.actionTextView.setText(R.string.card_action_temp);
        holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.temperature_custom_progressbar));
    }

    private void bindMemoryCard(RecyclerView.ViewHolder holder, String screenName) {
        CardBinder.bindMemoryCard((CardHolder) holder, screenName);
    }

    private void bindStorageCard(RecyclerView.ViewHolder holder, String screenName) {
        CardBinder.bindStorageCard((CardHolder) holder, screenName);
    }

    /**
     * These small wrappers only cast to the holder class CardBinder expects; a code mapped by the
     * factory to a different holder would fail here with ClassCastException.
     */
    private void bindChargeMeter(RecyclerView.ViewHolder holder, CardBinder.ActionCallback dismissCallback) {
        CardBinder.bindChargeMeter((CardActionHolder) holder, dismissCallback);
    }

    private void bindFloatingWindow(RecyclerView.ViewHolder holder, CardBinder.ActionCallback dismissCallback) {
        CardBinder.bindFloatingWindow((CardActionHolder) holder, "Boost", dismissCallback);
    }

    private void bindAutoBoost(RecyclerView.ViewHolder holder, CardBinder.ActionCallback dismissCallback) {
        CardBinder.bindAutoBoost((CardActionHolder) holder, dismissCallback);
    }

    private void bindNetworkCardText(RecyclerView.ViewHolder holder) {
        SummaryHolder networkHolder = (SummaryHolder) holder;
        // Speed texts are read from the monitor at bind time, so each rebind triggered by a
        // StringPair event shows the latest values.
        CardBinder.bindNetworkCardText(networkHolder, NetworkSpeedMonitor.getInstance().getUploadSpeedText(), NetworkSpeedMonitor.getInstance().getDownloadSpeedText());
    }

    private void bindAppLock(RecyclerView.ViewHolder holder) {
        AppLockViewHolder lockViewHolder = (AppLockViewHolder) holder;
        CardBinder.bindAppLock(lockViewHolder);
    }

    private void bindNotificationCleaner(RecyclerView.ViewHolder holder) {
        CardBinder.bindNotificationCleaner((CardActionHolder) holder, "Boost");
    }

    /**
     * Pairs with the constructor: unregisters from EventBus, stops the speed monitor, drops the
     * header reference and destroys whichever ads were obtained.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        NetworkSpeedMonitor.getInstance().stop();
        headerView = null;

        if (primaryAd != null) {
            primaryAd.destroy();
        }

        if (secondaryAd != null) {
            secondaryAd.destroy();
        }

    }

    /**
     * Refreshes only the first row with code 9; a fresh Object payload marks a partial change, and
     * the default three-argument bind still calls onBindViewHolder.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DoubleValue event) {
        Logger.debug(TAG, "OnGetCpuTemperature :" + event.value);
        for (int i = 0; i < itemTypes.size(); i++) {
            if (itemTypes.get(i) == 9) {
                notifyItemChanged(i, new Object());
                break;
            }
        }
    }

    /**
     * Refreshes the first code-2 row. The event is passed as payload but not read, because the
     * bind takes speeds from NetworkSpeedMonitor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StringPair event) {
        Logger.debug(TAG, "NetworkSpeed :" + event.first);
        for (int i = 0; i < itemTypes.size(); i++) {
            if (itemTypes.get(i) == 2) {
                notifyItemChanged(i, event);
                break;
            }
        }
    }

    /**
     * Appends the games card at the end and refreshes the whole list rather than notifying a
     * single insert.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GameGuide.GamesLoadedEvent gamesLoadedEvent) {
        Logger.debug(TAG, "onEvent gameLoaded");
        itemTypes.add(106);
        notifyDataSetChanged();
    }
}
