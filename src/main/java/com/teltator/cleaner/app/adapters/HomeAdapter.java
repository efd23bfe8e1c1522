/*
 * A RecyclerView adapter for a home screen, where each row is one integer card code in itemTypes
 * and code 0 is the main dashboard at position 0. The constructor builds the card list from
 * database settings, lock state and remote config, and places one native ad card at index 1,
 * either right away or when the ad callback fires. Later changes reach the rows as partial
 * updates: updateMemoryInfo, changeColor and the EventBus subscribers call notifyItemChanged with
 * a payload, and the payload overload of onBindViewHolder picks its work by the payload type. The
 * constructor registers on EventBus and starts NetworkSpeedMonitor, and release() must be called
 * to undo both.
 */
package com.teltator.cleaner.app.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.awful.silence.R;
import com.batmobi.Ad;
import com.batmobi.BatNativeAd;
import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.lzx.lock.data.local.records.LockRecordStore;
import com.lzx.lock.core.LockManager;
import com.teltator.cleaner.app.activities.CleanJunkActivity;
import com.teltator.cleaner.app.activities.CoolingActivity;
import com.teltator.cleaner.app.activities.DoBoostActivity;
import com.teltator.cleaner.app.adapters.viewholders.BannerViewHolder;
import com.teltator.cleaner.app.views.cards.CardBinder;
import com.teltator.cleaner.app.views.cards.CardViewHolderFactory;
import com.teltator.cleaner.app.views.cards.holders.AppAdHolder;
import com.teltator.cleaner.app.views.cards.holders.AppLockViewHolder;
import com.teltator.cleaner.app.views.cards.holders.BatAdHolder;
import com.teltator.cleaner.app.views.cards.holders.CardActionHolder;
import com.teltator.cleaner.app.views.cards.holders.FacebookAdHolder;
import com.teltator.cleaner.app.views.cards.holders.HomeMainViewHolder;
import com.teltator.cleaner.app.views.cards.holders.SummaryHolder;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.GameGuide;
import com.teltator.cleaner.models.HeaderColorManager;
import com.teltator.cleaner.models.NetworkSpeedMonitor;
import com.teltator.cleaner.models.TemperatureMonitor;
import com.teltator.cleaner.utils.MemoryUtils;
import com.teltator.cleaner.utils.TemperatureFormatter;
import com.teltator.cleaner.values.DoubleValue;
import com.teltator.cleaner.values.IntPair;
import com.teltator.cleaner.values.StringPair;
import com.teltator.utils.AdUtils;
import com.teltator.utils.ads.KaffNativeAd;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.ads.NativeAdWrapper;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Card codes in row order, so a row's position is its index here; 0 marks the dashboard and
     * has no CardType constant. The constructor, the ad callback, the two action callbacks and the
     * games event all change this list.
     */
    private List<Integer> itemTypes;
    private Context context;
    /**
     * Set as the dashboard row's height on every dashboard bind.
     */
    private int dashHeight;
    /**
     * Read only by the payload-less dashboard bind; it is set in the constructor and
     * updateMemoryInfo does not replace it.
     */
    private ActivityManager.MemoryInfo memoryInfo;
    /**
     * Taken from the launching Activity's intent; when it is non-empty, each dashboard click
     * reports it before starting an activity.
     */
    private String entryPoint;
    /**
     * 0 means the threshold is not resolved yet; onEvent(DoubleValue) fills it from remote config,
     * or falls back to 50.
     */
    private int cpuAlertTemp = 0;
    /**
     * Set once the full dashboard bind has run; temperature payloads are sent only after that.
     */
    private boolean dashBound = false;
    /**
     * Makes the RAM count-up animation run only once, and holds back updateMemoryInfo until it has
     * started.
     */
    private boolean dashAnimated = false;

    /**
     * The one ad shared by every ad card type; it is set from the return of getNativeAd or later
     * from its callback.
     */
    private NativeAdWrapper nativeAd;
    /**
     * Target position for the ad card, just below the dashboard; it is clamped to the list size
     * before use.
     */
    private int adInsertIndex = 1;

    /**
     * context is cast to Activity to read its intent, so it must be an Activity.
     */
    public HomeAdapter(Context context, int dashHeight, ActivityManager.MemoryInfo memoryInfo) {
        super();
        this.context = context;
        Intent intent = ((Activity) context).getIntent();
        if (intent.hasExtra("entry_point")) {
            this.entryPoint = intent.getStringExtra("entry_point");
        }
        this.memoryInfo = memoryInfo;
        this.itemTypes = new ArrayList<>();
        // The dashboard always comes first; none of the later removals touch code 0.
        this.itemTypes.add(0);

        AppDatabase database = new AppDatabase(context);
        if (ConfContainerHolderSingleton.isChargeLockEnabled() && database.isScreenLockEnabled() == false) {
            this.itemTypes.add(CardType.CHARGE_METER);
        }
        if (database.isAutoBoostEnabled() == false) {
            this.itemTypes.add(CardType.ENABLE_AUTO_BOOST);
        }
        if (database.isNotificationCleanerAvailable() && database.isNotificationCleanEnabled() == false) {
            this.itemTypes.add(CardType.NOTIFICATION_CLEANER);
        }
        if (LockManager.getInstance().isLockEnabled() == false) {
            // The app-lock card is offered only when at least 4 lock records exist; with fewer,
            // the records are cleared.
            if (LockRecordStore.getInstance(context).getRecords().size() >= 4) {
                this.itemTypes.add(CardType.APP_LOCK);
            } else {
                LockRecordStore.getInstance(context).clear();
            }
        }
        // The cooling and network summary cards are always present, after any optional cards.
        this.itemTypes.add(CardType.COOLING_MANAGEMENT);
        this.itemTypes.add(CardType.SUMMARY_NETWORK);
        this.dashHeight = dashHeight;
        // getNativeAd may hand back an ad at once, call back later, or both. The callback path
        // inserts the card and notifies, because by then the adapter may already be showing rows.
        nativeAd = NativeAdManager.getInstance("splash_native").getNativeAd(new NativeAdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(NativeAdWrapper ad) {
                nativeAd = ad;
                if (nativeAd != null) {
                    // Clamps the target position to the list size. Example: with 5 cards, 5 > 1
                    // gives 1; with only the dashboard, size 1 is not > 1, so the result is size,
                    // which is again 1.
                    int insertIndex = itemTypes.size() > adInsertIndex ? adInsertIndex : itemTypes.size();
                    // The wrapper's type string picks which of the four ad card codes is inserted.
                    if (nativeAd.type.equals("fb")) {
                        itemTypes.add(insertIndex, CardType.AD_FACEBOOK);
                    } else if (nativeAd.type.equals("admob")) {
                        itemTypes.add(insertIndex, CardType.AD_ADMOB);
                    } else if (nativeAd.type.equals("bat")) {
                        itemTypes.add(insertIndex, CardType.AD_BAT);
                    } else if (nativeAd.type.equals("kaff")) {
                        Logger.log("HomeAdapter", "load kaff1");
                        itemTypes.add(insertIndex, CardType.AD_KAFF);
                    }
                    notifyItemInserted(insertIndex);
                }

            }
        });
        // Handles an ad returned at once. No notify call is made here because the constructor runs
        // before the adapter is attached to a RecyclerView.
        if (nativeAd != null) {
            int insertIndex = itemTypes.size() > adInsertIndex ? adInsertIndex : itemTypes.size();
            if (nativeAd.type.equals("fb")) {
                itemTypes.add(insertIndex, CardType.AD_FACEBOOK);
            } else if (nativeAd.type.equals("admob")) {
                itemTypes.add(insertIndex, CardType.AD_ADMOB);
            } else if (nativeAd.type.equals("bat")) {
                itemTypes.add(insertIndex, CardType.AD_BAT);
            } else if (nativeAd.type.equals("kaff")) {
                Logger.log("HomeAdapter", "load kaff1");
                itemTypes.add(insertIndex, CardType.AD_KAFF);
            }
        }
        // Registers the @Subscribe methods below; release() is the matching unregister.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        NetworkSpeedMonitor.getInstance().start();

        // The game card is added now if games are already cached; otherwise the request is sent
        // and the card is appended when GamesLoadedEvent arrives.
        if (GameGuide.getInstance().getGames().size() > 0) {
            itemTypes.add(CardType.GAME_GUIDE);
        } else {
            GameGuide.getInstance().requestGames(context);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the card code itself, so the factory builds the holder from the same
        // codes as itemTypes.
        return CardViewHolderFactory.createViewHolder(parent, viewType);
    }

    /**
     * Sends the new memory info to the dashboard as a payload. It is dropped until the first full
     * bind has started the animation, and it is not stored, so a later full rebind shows the
     * constructor's memoryInfo again.
     */
    public void updateMemoryInfo(ActivityManager.MemoryInfo memoryInfo) {
        if (dashAnimated)
            notifyItemChanged(0, memoryInfo);
    }

    @Override
    public int getItemViewType(int position) {
        return itemTypes.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView binds through the payload overload, which is overridden below and does not
        // call this one, so this path only runs when called directly. It only covers the
        // dashboard.
        if (itemTypes.get(position) == 0) {
            Logger.log("HomeAdapter", " bindMainDashViewHolder 2");
            bindMainDash((HomeMainViewHolder) holder, null, null);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Only the first payload is looked at. An IntPair only recolours the dashboard and
        // returns; a MemoryInfo updates the RAM text; a DoubleValue shows the temperature; no
        // payload, or any other type, does the full dashboard bind.
        int cardType = itemTypes.get(position);
        if (cardType == 0) {
            DoubleValue doubleValue = null;
            ActivityManager.MemoryInfo memoryInfo = null;
            if (payloads != null && payloads.size() > 0) {
                if (payloads.get(0) instanceof ActivityManager.MemoryInfo) {
                    Logger.log("HomeAdapter", "bind meminfo");
                    memoryInfo = (ActivityManager.MemoryInfo) payloads.get(0);
                } else if (payloads.get(0) instanceof DoubleValue) {
                    Logger.log("HomeAdapter", "bind temp");
                    doubleValue = (DoubleValue) payloads.get(0);
                } else if (payloads.get(0) instanceof IntPair) {
                    Logger.log("HomeAdapter", "bind color change");
                    bindColorChange((HomeMainViewHolder) holder, (IntPair) payloads.get(0));
                    return;
                }
            }
            bindMainDash((HomeMainViewHolder) holder, memoryInfo, doubleValue);
        } else if (cardType == CardType.COOLING_MANAGEMENT) {
            // Non-dashboard cards ignore the payload and are fully rebound. For example, the
            // StringPair sent by onEvent(StringPair) just rebinds the network card.
            CardBinder.bindCpuCooler((CardActionHolder) holder, "Home Card");
        } else if (cardType == CardType.CHARGE_METER) {
            CardBinder.bindChargeMeter((CardActionHolder) holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {

                    StatisticManager.reportEnableSmartLock("Home Card");

                    // The index is looked up when the action fires, not taken from the bind
                    // position, because earlier inserts or removals may have moved the card. -1
                    // means the card is already gone, so a second action does nothing.
                    int index = itemTypes.indexOf(CardType.CHARGE_METER);
                    if (index != -1) {
                        itemTypes.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            });
        } else if (cardType == CardType.APP_LOCK) {
            CardBinder.bindAppLock((AppLockViewHolder) holder);
        } else if (cardType == CardType.ENABLE_AUTO_BOOST) {
            CardBinder.bindAutoBoost((CardActionHolder) holder, new CardBinder.ActionCallback() {
                @Override
                public void onAction() {

                    StatisticManager.reportEnableAutoBoost("Home Card");

                    int index = itemTypes.indexOf(CardType.ENABLE_AUTO_BOOST);
                    if (index != -1) {
                        itemTypes.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            });
        } else if (cardType == CardType.NOTIFICATION_CLEANER) {
            CardBinder.bindNotificationCleaner((CardActionHolder) holder, "Home2");
        } else if (cardType == CardType.SUMMARY_NETWORK) {
            CardBinder.bindNetworkCard((SummaryHolder) holder);
        } else if (cardType == CardType.AD_FACEBOOK) {
            // Ad cards are left unbound while no ad is held.
            if (nativeAd != null) {
                bindFacebookAd((FacebookAdHolder) holder, nativeAd);
            }
        } else if (cardType == CardType.AD_BAT) {
            if (nativeAd != null) {
                bindBatAd((BatAdHolder) holder, nativeAd);
            }
        } else if (cardType == CardType.AD_KAFF) {
            if (nativeAd != null) {
                Logger.log("HomeAdapter", "bindAd1");
                bindAppAd((AppAdHolder) holder, nativeAd);
            }
        } else if (cardType == CardType.GAME_GUIDE) {
            CardBinder.bindGameCard((BannerViewHolder) holder, "home");
        }
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    private void bindColorChange(HomeMainViewHolder holder, IntPair value) {
        // Only the dashboard gradient colours change; the texts and the animation are left as they
        // are.
        Logger.log("HomeAdapter", "updateMainDashColor ..." + value.first);
        holder.dashView.setColors(value.first, value.second);
    }

    /**
     * Runs in one of three modes: with memoryInfo, only the RAM text and status are updated; with
     * cpuTemperature, only the temperature text is shown; with neither, everything is bound,
     * including the colours, the one-time animation and all click listeners.
     */
    private void bindMainDash(final HomeMainViewHolder holder, ActivityManager.MemoryInfo memoryInfo, DoubleValue cpuTemperature) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // The height is forced on every bind so a recycled holder always takes the size passed to
        // the constructor.
        params.height = dashHeight;
        holder.itemView.setLayoutParams(params);
        Context context = holder.itemView.getContext();

        AppDatabase database = new AppDatabase(context);
        // the temperature hint stays hidden for 30 minutes after a cool-down
        if (System.currentTimeMillis() - database.getLastCoolTime() < 1800000L) {
            holder.temperatureText.setVisibility(View.INVISIBLE);
        }

        if (memoryInfo != null) {
            int usedRam = MemoryUtils.getUsedPercent(memoryInfo);
            holder.ramPercentText.setText(context.getString(R.string.home_dash_ram_percent_fmt, usedRam));
            // The boolean from HeaderColorManager picks both the bad or good status text and its
            // matching icon.
            boolean warning = HeaderColorManager.getInstance().isRefreshDue(usedRam);
            holder.statusText.setText(context.getString(warning ? R.string.device_status_bad : R.string.device_status_good));
            holder.statusText.setCompoundDrawablesWithIntrinsicBounds(warning ? R.mipmap.ic_bad : R.mipmap.ic_good, 0, 0, 0);
        } else if (cpuTemperature != null) {
            Logger.log("HomeAdapter", "temp:" + TemperatureMonitor.getInstance().getTemperature());
            // The text shown is read again from TemperatureMonitor rather than from the payload,
            // and it is made visible even if the 30-minute rule above hid it.
            holder.temperatureText.setVisibility(View.VISIBLE);
            holder.temperatureText.setText(TemperatureFormatter.format(context, TemperatureMonitor.getInstance().getTemperature()));
        } else {
            // Full bind, using the memory info given to the constructor.
            int usedRam = MemoryUtils.getUsedPercent(this.memoryInfo);
            boolean warning = HeaderColorManager.getInstance().isRefreshDue(usedRam);
            holder.statusText.setText(context.getString(warning ? R.string.device_status_bad : R.string.device_status_good));
            holder.statusText.setCompoundDrawablesWithIntrinsicBounds(warning ? R.mipmap.ic_bad : R.mipmap.ic_good, 0, 0, 0);

            holder.ramPercentText.setText(context.getString(R.string.home_dash_ram_percent_fmt, usedRam));
            int startColor = HeaderColorManager.getInstance().getCurrentStartColor();
            int endColor = HeaderColorManager.getInstance().getCurrentEndColor();
            holder.dashView.setColors(startColor, endColor);
            // From here on, onEvent(DoubleValue) may send temperature payloads.
            dashBound = true;
            if (!dashAnimated) {

                // Counts the percent text up from 0 to the used RAM over 2 seconds. Example: at
                // 63% it shows 0..63, then the status appears with the zoom and stand-up effects.
                ValueAnimator animator = ValueAnimator.ofInt(0, usedRam);
                animator.setDuration(2000);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.addUpdateListener(
                        new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int cur = (int) valueAnimator.getAnimatedValue();
                                // Values above 100 are not shown.
                                if (cur <= 100)
                                    holder.percentText.setText(String.valueOf(cur));
                            }
                        });
                animator.addListener(
                        new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                holder.statusText.setVisibility(View.VISIBLE);
                                YoYo.with(Techniques.ZoomIn).duration(600).playOn(holder.zoomInView);
                                YoYo.with(Techniques.ZoomOut).duration(600).playOn(holder.zoomOutView);
                                YoYo.with(Techniques.StandUp).duration(1000).playOn(holder.statusText);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });

                animator.start();
                dashAnimated = true;

                // The header colours are updated from the same usedRam, once, together with the
                // animation.
                HeaderColorManager.getInstance().updateColors(usedRam);
            }
        }

        // The listeners are set again on every full bind. Each one reports entryPoint when it is
        // set, then starts its activity with the "HomeEntry" entry point.
        holder.cleanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!TextUtils.isEmpty(entryPoint)) {
                    StatisticManager.reportBackHomeEnter(v.getContext(), entryPoint);
                }
                Intent intent = new Intent(v.getContext(), CleanJunkActivity.class);
                intent.putExtra("entry_point", "HomeEntry");
                v.getContext().startActivity(intent);
            }
        });

        holder.boostCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!TextUtils.isEmpty(entryPoint)) {
                    StatisticManager.reportBackHomeEnter(v.getContext(), entryPoint);
                }
                Intent intent = new Intent(v.getContext(), DoBoostActivity.class);
                intent.putExtra("entry_point", "HomeEntry");
                v.getContext().startActivity(intent);
            }
        });

        holder.coolCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(entryPoint)) {
                    StatisticManager.reportBackHomeEnter(v.getContext(), entryPoint);
                }
                Intent intent = new Intent(v.getContext(), CoolingActivity.class);
                intent.putExtra("entry_point", "HomeEntry");
                // SINGLE_TOP reuses the cooling activity if it is already on top, instead of
                // stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                v.getContext().startActivity(intent);

            }
        });

        // The big dash also opens the boost activity, but under the separate entry point
        // "NewBigDash".
        holder.bigDashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!TextUtils.isEmpty(entryPoint)) {
                    StatisticManager.reportBackHomeEnter(v.getContext(), entryPoint);
                }
                Intent intent = new Intent(v.getContext(), DoBoostActivity.class);
                intent.putExtra("entry_point", "NewBigDash");
                v.getContext().startActivity(intent);
            }
        });


    }

    public void refresh() {
        // Every row is rebound without payloads, so the dashboard takes the full branch again but
        // skips the animation because dashAnimated is already set.
        notifyDataSetChanged();
    }

    public void release() {
        // Must follow the constructor's register and start, or the adapter stays subscribed and
        // the monitor keeps running.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        NetworkSpeedMonitor.getInstance().stop();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StringPair value) {
        for (int i = 0; i < itemTypes.size(); ++i) {
            if (itemTypes.get(i) == CardType.SUMMARY_NETWORK) {
                notifyItemChanged(i, value);
                break;
            }
        }
    }

    /**
     * Row and view type codes. They must differ from each other and from 0, the dashboard code,
     * since getItemViewType returns them directly.
     */
    public static class CardType {
        public static final int SUMMARY_NETWORK = 2;
        public static final int COOLING_MANAGEMENT = 100;
        public static final int CHARGE_METER = 101;
        public static final int APP_LOCK = 102;
        public static final int ENABLE_AUTO_BOOST = 103;
        public static final int NOTIFICATION_CLEANER = 105;
        public static final int GAME_GUIDE = 106;
        public static final int AD_FACEBOOK = 4;
        public static final int AD_BAT = 107;
        public static final int AD_KAFF = 109;
        public static final int AD_ADMOB = 8;
    }

    /**
     * Binds only when the wrapper holds a Facebook NativeAd that has finished loading; otherwise
     * the holder is left as it was.
     */
    private void bindFacebookAd(FacebookAdHolder holder, NativeAdWrapper wrapper) {
        NativeAd ad = null;
        if (wrapper.ad instanceof NativeAd) {
            ad = (NativeAd) wrapper.ad;
        }
        if (ad != null) {

            if (!ad.isAdLoaded()) {
                return;
            }

            NativeAd.downloadAndDisplayImage(ad.getAdIcon(), holder.iconView);
            holder.mediaView.setNativeAd(ad);

            AdChoicesView adChoicesView = new AdChoicesView(holder.itemView.getContext(), ad, true);
            // The container is emptied first so a recycled holder does not collect several
            // AdChoices views.
            holder.adChoicesContainer.removeAllViews();
            holder.adChoicesContainer.addView(adChoicesView, 0);

        /* Render title, body and CTA */
            holder.titleView.setText(ad.getAdTitle());
            holder.bodyView.setText(ad.getAdBody());
            holder.actionView.setText(ad.getAdCallToAction());


        /* Render social context */
            holder.subtitleView.setText(ad.getAdSocialContext());
            Logger.log("HomeAdapter", "nativeHolder.ctr :" + wrapper.ctr);
            // The ad's ctr decides isPercent, and that one value goes to both the statistics
            // report and registerAd.
            boolean isPercent = AdUtils.isInPercent(wrapper.ctr);
            StatisticManager.reportCoolerNative(isPercent);
            holder.registerAd(ad, isPercent);
        }

    }

    /**
     * Expects a KaffNativeAd. Image load exceptions are swallowed so the texts and the click
     * registration still run.
     */
    private void bindAppAd(AppAdHolder holder, NativeAdWrapper wrapper) {
        KaffNativeAd item = null;
        if (wrapper.ad instanceof KaffNativeAd) {
            item = (KaffNativeAd) wrapper.ad;
        }
        try {
            Glide.with(context).load(item.item.getIconUrl()).crossFade().into(holder.iconView);
            Glide.with(context).load(item.item.getCoverUrl()).crossFade().into(holder.coverView);
        } catch (Exception ignored) {

        }

        holder.titleView.setText(item.item.getTitle());
        holder.descriptionView.setText(item.item.getDescription());
        // The call-to-action text is fixed, and only the button and the cover image are registered
        // for clicks.
        holder.callToAction.setText("Install");
        List<View> viewList = new ArrayList<>();
        viewList.add(holder.callToAction);
        viewList.add(holder.coverView);
        item.loader.registerViews(item.item, viewList);
    }

    private void bindBatAd(BatAdHolder holder, NativeAdWrapper wrapper) {

        BatNativeAd item = null;
        if (wrapper.ad instanceof BatNativeAd) {
            item = (BatNativeAd) wrapper.ad;
        }

        // Only the first ad of a loaded BatNativeAd is shown. The icon is skipped when it is null
        // or empty, the cover is the first 1200x627 creative, and the action text falls back to
        // "Install" when no recommend message exists.
        if (item != null && item.isAdLoaded()) {
            Ad ad = item.getAds().get(0);

            if (ad.getIcon() != null && !ad.getIcon().equals(""))
                Glide.with(context).load(ad.getIcon()).into(holder.iconView);

            List<String> creatives = ad.getCreatives(Ad.AD_CREATIVE_SIZE_1200x627);
            if (creatives != null && creatives.size() > 0) {
                if (creatives.get(0) != null) {
                    Glide.with(context).load(creatives.get(0)).into(holder.coverView);
                }
            }
            holder.nameView.setText(ad.getName());
            holder.descriptionView.setText(ad.getDescription());

            holder.actionView.setText(TextUtils.isEmpty(ad.getRecommendMessage()) ? "Install" : ad.getRecommendMessage());

            holder.campIdView.setText("CampId:" + ad.getCampId());

            // The whole card view is registered, so any tap on it counts for the ad.
            item.registerView(holder.itemView, ad);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DoubleValue event) {
        Logger.log("HomeAdapter", "OnGetCpuTemperature : " + event.value);
        if (cpuAlertTemp == 0) {
            ContainerHolder containerHolder = ConfContainerHolderSingleton.getContainerHolder();
            Container container = containerHolder == null ? null : containerHolder.getContainer();
            if (container != null) {
                cpuAlertTemp = (int) container.getLong("cpu_cooler_condition");
            }
        }
        if (cpuAlertTemp == 0) {
            cpuAlertTemp = 50;
        }
        Logger.log("HomeAdapter", "temperatureAlert : " + cpuAlertTemp);
        for (int i = 0; i < itemTypes.size(); ++i) {
            if (itemTypes.get(i) == 0) {
                AppDatabase database = new AppDatabase(context);
                if (System.currentTimeMillis() - database.getLastCoolTime() > 1800000L &&
                        event.value > cpuAlertTemp && dashBound) {
                    notifyItemChanged(i, event);
                }
                break;
            }
        }
    }

    /**
     * The notify is posted to a Handler made on the calling thread, so it runs on that thread's
     * Looper, and the caller's thread must have one.
     */
    public void changeColor(final IntPair value) {
        Logger.log("HomeAdapter", "onChangeColor" + value.first);
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < itemTypes.size(); ++i) {
                    if (itemTypes.get(i) == 0) {
                        notifyItemChanged(i, value);
                        break;
                    }
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GameGuide.GamesLoadedEvent value) {
        Logger.log("HomeAdapter", "onEvent gameLoaded");
        itemTypes.add(CardType.GAME_GUIDE);
        notifyDataSetChanged();
    }
}
