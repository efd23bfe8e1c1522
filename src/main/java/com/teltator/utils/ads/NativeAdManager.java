/*
 * Serves ads for named app slots through one manager per slot key, kept in a static map, each
 * driven by a built-in JSON config that lists ad-network placements in priority order with a daily
 * cap. Native loads either try one placement at a time and fall back to the next (seq) or start
 * all placements at once (con). A loaded ad goes straight to a waiting NativeAdCallback, or else
 * waits in a per-network field until getNativeAd takes it. requestNativeAd applies the same gating
 * to bat banners, and loadInterstitial and showInterstitial preload and show full-screen ads
 * behind a stored percent flag. A per-slot counter in the native_config_settings preferences,
 * cleared by the load methods once more than a day has passed, blocks further loads once it
 * reaches maxcount.
 */
package com.teltator.utils.ads;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.batmobi.BatBannerAd;
import com.batmobi.BatNativeAd;
import com.mopub.nativeads.NativeAd;
import com.teltator.utils.AdUtils;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdManager {

    /**
     * One manager per slot key. Entries stay until releaseInstance removes them, so cached ads,
     * loaders and the pending callback outlive the screen that requested them.
     */
    private static Map<String, NativeAdManager> instances = new HashMap<>();

    /**
     * A slot's key is the lookup key for instances and configs and the suffix of its preference
     * keys, so it must equal a configs entry name for the manager to get a config.
     */
    public static final NativeSlot boostResultNative1 = new NativeSlot("boost_result_native_1");
    public static final NativeSlot boostResultNative2 = new NativeSlot("boost_result_native_2");
    public static final NativeSlot cleanResultNative1 = new NativeSlot("clean_result_native_1");
    public static final NativeSlot cleanResultNative2 = new NativeSlot("clean_result_native_2");
    public static final NativeSlot coolerResultNative1 = new NativeSlot("cooler_result_native_1");
    public static final NativeSlot coolerResultNative2 = new NativeSlot("cooler_result_native_2");
    public static final NativeSlot fastBoostNative = new NativeSlot("fast_boost_native");
    public static final NativeSlot lockScreenNative = new NativeSlot("lock_screen_native");
    public static final NativeSlot appManagerNative = new NativeSlot("app_manager_native");
    public static final NativeSlot notificationCleanerNative = new NativeSlot("notification_cleaner_native");
    public static final NativeSlot appLockNative = new NativeSlot("app_lock_native");
    public static final NativeSlot saverResultNative1 = new NativeSlot("saver_result_native_1");
    public static final NativeSlot saverResultNative2 = new NativeSlot("saver_result_native_2");
    public static final NativeSlot gameCenterNative = new NativeSlot("game_center_native");
    /**
     * The three interstitial slots use the same NativeSlot type; their configs carry adx pids and
     * a percent, which only loadInterstitial and showInterstitial act on.
     */
    public static final NativeSlot boostBackHomeInterstitial = new NativeSlot("boost_back_home_interstitial");
    public static final NativeSlot cleanBackHomeInterstitial = new NativeSlot("clean_back_home_interstitial");
    public static final NativeSlot coolerBackHomeInterstitial = new NativeSlot("cooler_back_home_interstitial");

    // Built-in ad configs (JSON) keyed by slot name
    private static HashMap<String, String> configs = new HashMap<>();
    static {
        // Each entry has a name, a mode (seq, con or rate), and pids listed in priority order,
        // each with sdk, pid and ctr. maxcount is the daily cap, and interstitial entries also
        // carry percent. The pid order decides which cached ad getNativeAd returns and which
        // interstitial showInterstitial shows first.
        configs.put("boost_result_native_1",
                "{\"name\":\"boost_result_native_1\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_1\",\"ctr\":100},{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_1\",\"ctr\":100}],\"maxcount\":100}");
        // Lists kaff before bat, the reverse of boost_result_native_1, so when both networks have
        // an ad cached, getNativeAd hands out the kaff one first for this slot.
        configs.put("boost_result_native_2",
                "{\"name\":\"boost_result_native_2\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_2\",\"ctr\":100},{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_2\",\"ctr\":100}],\"maxcount\":100}");
        configs.put("clean_result_native_1",
                "{\"name\":\"clean_result_native_1\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_3\",\"ctr\":100},{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_3\",\"ctr\":100}],\"maxcount\":100}");
        configs.put("clean_result_native_2",
                "{\"name\":\"clean_result_native_2\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_4\",\"ctr\":100},{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_4\",\"ctr\":100}],\"maxcount\":100}");
        configs.put("cooler_result_native_1",
                "{\"name\":\"cooler_result_native_1\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_5\",\"ctr\":100},{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_5\",\"ctr\":100}],\"maxcount\":100}");
        configs.put("cooler_result_native_2",
                "{\"name\":\"cooler_result_native_2\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_6\",\"ctr\":100},{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_6\",\"ctr\":100}],\"maxcount\":100}");
        configs.put("saver_result_native_1",
                "{\"name\":\"saver_result_native_1\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_7\",\"ctr\":100},{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_7\",\"ctr\":100}],\"maxcount\":100}");
        configs.put("saver_result_native_2",
                "{\"name\":\"saver_result_native_2\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_8\",\"ctr\":100},{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_8\",\"ctr\":100}],\"maxcount\":100}");
        configs.put("fast_boost_native",
                "{\"name\":\"fast_boost_native\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_9\",\"ctr\":100},{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_9\",\"ctr\":100}],\"maxcount\":100}");
        configs.put("app_lock_native",
                "{\"name\":\"app_lock_native\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_10\",\"ctr\":100},{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_10\",\"ctr\":100}],\"maxcount\":100}");
        configs.put("lock_screen_native",
                "{\"name\":\"lock_screen_native\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_11\",\"ctr\":100},{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_11\",\"ctr\":100}],\"maxcount\":100}");
        // splash_native has a config but no NativeSlot constant, so only getInstance(String) with
        // this exact key reaches it.
        configs.put("splash_native",
                "{\"name\":\"splash_native\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_12\",\"ctr\":100},{\"sdk\":\"kaff\",\"pid\":\"KAFF_PLACEMENT_ID_12\",\"ctr\":100}],\"maxcount\":100}");
        // The game center, notification cleaner and app manager configs list a single bat pid, so
        // every load for these slots depends on that one network.
        configs.put("game_center_native",
                "{\"name\":\"game_center_native\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_13\",\"ctr\":100}],\"maxcount\":100}");
        configs.put("notification_cleaner_native",
                "{\"name\":\"notification_cleaner_native\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_14\",\"ctr\":100}],\"maxcount\":100}");
        configs.put("app_manager_native",
                "{\"name\":\"app_manager_native\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_15\",\"ctr\":100}],\"maxcount\":100}");
        // adx pids are handled only by loadInterstitial and showInterstitial; the native load
        // paths skip them.
        configs.put("boost_back_home_interstitial",
                "{\"name\":\"boost_back_home_interstitial\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"adx\",\"pid\":\"ADX_AD_UNIT_ID_1\",\"ctr\":100},{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_16\",\"ctr\":100}],\"maxcount\":100,\"percent\":100}");
        configs.put("clean_back_home_interstitial",
                "{\"name\":\"clean_back_home_interstitial\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"adx\",\"pid\":\"ADX_AD_UNIT_ID_2\",\"ctr\":100},{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_17\",\"ctr\":100}],\"maxcount\":100,\"percent\":100}");
        configs.put("cooler_back_home_interstitial",
                "{\"name\":\"cooler_back_home_interstitial\",\"mode\":\"con\",\"pids\":[{\"sdk\":\"adx\",\"pid\":\"ADX_AD_UNIT_ID_3\",\"ctr\":100},{\"sdk\":\"bat\",\"pid\":\"BAT_PLACEMENT_ID_18\",\"ctr\":100}],\"maxcount\":100,\"percent\":100}");
    }

    /**
     * The two attribution values read from the settings preferences are only logged; which manager
     * is dropped depends on slot.key alone.
     */
    public static void releaseInstance(Context context, NativeSlot slot){
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String status = sp.getString("af_status", "");
        String mediaSource = sp.getString("af_media_source", "");
        Logger.debug("NativeModel", "status " + status + " mediaSource" + mediaSource);
        releaseInstance(slot.key);
    }

    /**
     * Drops the cached manager. A later getInstance builds a fresh one without cached ads,
     * pending callback or loaders. The daily count is kept, since it lives in shared preferences
     * under the slot's key.
     */
    public static void releaseInstance(String pid){
        Logger.debug("NativeModel", "releaseInstance pid = " + pid);
        if(instances.containsKey(pid)){
            instances.remove(pid);
        }
    }

    /**
     * Like releaseInstance(Context, NativeSlot), it reads the two settings values only for the log
     * and then resolves the manager by slot.key.
     */
    public static NativeAdManager getInstance(Context context, NativeSlot slot){
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String status = sp.getString("af_status", "");
        String mediaSource = sp.getString("af_media_source", "");
        Logger.debug("NativeModel", "status"  + " = " + status + " mediaSource" + " = " + mediaSource);
        return getInstance(slot.key);
    }

    /**
     * Returns the cached manager for the key or builds one. A new manager has its config parsed
     * from the built-in map before it is put in instances, so later lookups get a manager whose
     * config is already set.
     */
    public static NativeAdManager getInstance(String pid){
        NativeAdManager instance = instances.get(pid);
        Logger.info("NativeModel", "getInstance()...,pid:" + pid + ",instance:" + instance);
        if(instance == null){
            synchronized (NativeAdManager.class){
                if(instance == null){
                    instance = new NativeAdManager(pid);
                    instance.loadConfig();
                    instances.put(pid, instance);
                }
            }
        }
        return instance;
    }

    /**
     * Holds the slot key, not a network placement id; it selects the configs entry and builds the
     * three preference keys.
     */
    private String placementId;
    /**
     * Parsed slot config. The order of its pids decides both which placements a load starts and
     * which cached ad getNativeAd or showInterstitial picks first.
     */
    private NativeConfig config;
    /**
     * Reopened by every load method and by getNativeAd and showInterstitial from appContext. It
     * stays null until one of the load or request methods has run, and getNativeAd then returns
     * null without counting.
     */
    private SharedPreferences prefs;
    private String countKey;
    private String interKey;
    private String resetKey;
    /**
     * Application context captured by the load and request methods. getNativeAd and
     * showInterstitial read preferences through it, so calling them before any load leaves them
     * without preferences.
     */
    private Context appContext;

    /**
     * Each network has one loader, built on first use with that pid and reused afterwards, plus
     * one cache field holding a single ad. A newer ad that arrives with no waiting callback
     * overwrites the older one.
     */
    private FbNativeLoader fbLoaderNative;
    private com.facebook.ads.NativeAd fbNativeAd;
    private AdmobNativeLoader adExpLoaderNative;
    private com.google.android.gms.ads.NativeExpressAdView nativeExpressAdView;
    private DuNativeLoader duNativeLoader;
    private com.duapps.ad.e duNativeAd;
    private MoPubNativeLoader moPubNativeLoader;
    private NativeAd moPubNative;
    private KaffNativeLoader kaffNativeLoader;
    private KaffNativeAd kaffNative;
    private BatNativeLoader batNativeLoader;
    private BatNativeAd batNativeAd;
    private AdmobInterstitialLoader adxInterstitialLoader;
    private FbInterstitialLoader fbInterstitialLoader;
    private BatInterstitialLoader batInterstitialLoader;

    /**
     * Queue of placements still to try in seq mode. It is filled from config.pids when empty,
     * shrinks by one per attempt and is cleared when an ad loads.
     */
    private List<NativeConfig.PidConfig> pendingPids = new ArrayList<>();
    /**
     * Set only by loadNativeAd(Context); getNativeAd measures the age of the cached fb ad against
     * it.
     */
    private long lastLoadNativeTime = 0;
    /**
     * At most one waiting requester. Every load callback hands its ad to it and then nulls it, so
     * each registered callback receives one ad and later ads go to the cache fields.
     */
    private NativeAdCallback callback;
    private NativeAdWrapper fallbackAd;
    /**
     * Banner delivered by requestNativeAd when no callback was waiting; nothing in this class
     * reads it back.
     */
    private BatBannerAd batBannerAd;
    private BatBannerLoader batBannerLoader;

    /**
     * Private, so managers come only from getInstance, and each slot key maps to that one instance
     * until it is released.
     */
    private NativeAdManager(String pid){
        this.placementId = pid;
        // Per-slot preference keys in native_config_settings, so the daily cap, its reset time and
        // the interstitial flag survive process restarts and releaseInstance.
        countKey = "count_" + placementId;
        interKey = "inter_" + placementId;
        resetKey = "reset_" + placementId;
    }


    /**
     * Re-parses this slot's built-in JSON. The seq and con failure paths also call it when no
     * placements remain; that replaces config but starts no new load.
     */
    public void loadConfig(){
        config = NativeConfig.parse(configs.get(placementId));

    }


    /**
     * Clears any waiting callback first, so ads from this load are cached for a later getNativeAd
     * rather than handed to an earlier requester. It loads at 320 by 300, which only the admob
     * loader uses, and stamps the load time after starting, which starts the 30-minute age check
     * in getNativeAd.
     */
    public void loadNativeAd(final Context context){
        callback = null;
        int width = 320;
        int height = 300;
        loadNativeAd(context, width, height);
        lastLoadNativeTime = System.currentTimeMillis();
    }

    /**
     * Resets the daily counter if it is due, stops when the counter is at maxcount, then starts
     * loads by mode. Results arrive asynchronously through the loader callbacks, which either feed
     * the waiting callback or fill a cache field. An unknown sdk matches no branch and starts no
     * load.
     */
    public void loadNativeAd(final Context context, final int width, final int height){
        appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences("native_config_settings", Context.MODE_PRIVATE);
        // On first use the reset stamp is 0, so the gap exceeds AlarmManager.INTERVAL_DAY
        // (86,400,000 ms) and the counter is zeroed and stamped. For example, a stamp at T and a
        // call at T plus 25 hours resets; a call at T plus 23 hours keeps the count.
        long last = prefs.getLong(resetKey, 0);
        if(System.currentTimeMillis() - last > AlarmManager.INTERVAL_DAY){
            prefs.edit().putLong(countKey, 0)
                    .putLong(resetKey, System.currentTimeMillis()).apply();
        }

        Logger.debug("NativeModel", "loadNative start");
        // Loads the config lazily; getInstance normally parsed it already, but loadConfig can be
        // called again from failure paths.
        if(config == null)loadConfig();
        Logger.debug("NativeModel", "loadNative mNativeConfig = " + config);
        if(config != null){
            long lastCount = prefs.getLong(countKey, 0);
            Logger.debug("NativeModel", "loadNative lastCount = " + lastCount + " mKeyCount " + countKey);

            // The counter is raised in getNativeAd and in showInterstitial. Once it reaches the
            // config's maxcount, no load is started until the counter is reset.
            if (lastCount >= config.maxCount) {
                Logger.debug("NativeModel", "loadNative > maxCount");
                return;
            }

            Logger.debug("NativeModel", "loadNative mNativeConfig.mode = " + config.mode);
            // seq tries one placement per call. A failure calls this method again with the same
            // size to try the next queued placement.
            if(config.mode.equals("seq")){
                final int size;
                Logger.debug("NativeModel", "loadNative mNativeConfig.pids.size() = " + config.pids.size());
                size = config.pids.size();
                if(size > 0){
                    // Refills the queue only when it is empty, so a chain of failures walks the
                    // pids once in order rather than restarting from the top.
                    if(pendingPids.size() == 0)pendingPids.addAll(config.pids);
                    final NativeConfig.PidConfig nativePID = pendingPids.get(0);
                    // The placement is taken off the queue before its load starts, so the failure
                    // callback sees only the placements still left.
                    pendingPids.remove(nativePID);
                    Logger.debug("NativeModel", "loadNative nativePID.sdk = " + nativePID.sdk);
                    if(nativePID.sdk.equals("fb")){
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        if(fbLoaderNative == null)fbLoaderNative = new FbNativeLoader(appContext, nativePID.pid);
                        fbLoaderNative.load();
                        fbLoaderNative.fetchNativeAd(new FbNativeLoader.Callback() {
                            @Override
                            public void onLoaded(com.facebook.ads.NativeAd ad) {
                                // Clearing the queue on success makes the next seq load start
                                // again at the highest-priority pid.
                                pendingPids.clear();
                                Logger.debug("NativeModel", "onAdLoaded fb mOnAdLoaded = " + callback);
                                if(callback != null){
                                    callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    callback = null;
                                } else {
                                    fbNativeAd = ad;
                                }
                            }
                            @Override
                            public void onFailed() {
                                // With pids [bat, kaff]: bat fails while kaff is still queued, so
                                // kaff is tried next; if kaff then fails the queue is empty, the
                                // config is re-parsed and the chain stops until the next load
                                // call.
                                if(pendingPids.size() > 0){
                                    loadNativeAd(appContext, width, height);
                                }else{
                                    loadConfig();
                                }
                            }
                        });
                    }else if(nativePID.sdk.equals("admob")){
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        // admob is the only network that takes the requested size. Its loader gets
                        // setAdSize before fetchNativeAd, and no separate load() call is made.
                        if(adExpLoaderNative == null)adExpLoaderNative = new AdmobNativeLoader(appContext.getApplicationContext(), nativePID.pid);
                        adExpLoaderNative.setAdSize(width, height);
                        adExpLoaderNative.fetchNativeAd(new AdmobNativeLoader.Callback() {
                            @Override
                            public void onLoaded(com.google.android.gms.ads.NativeExpressAdView ad) {
                                pendingPids.clear();
                                Logger.debug("NativeModel", "onAdLoaded am onAdLoaded = " + callback);
                                if(callback != null){
                                    callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    callback = null;
                                } else {
                                    nativeExpressAdView = ad;
                                }
                            }
                            @Override
                            public void onFailed() {
                                if(pendingPids.size() > 0){
                                    loadNativeAd(appContext, width, height);
                                }else{
                                    loadConfig();
                                }
                            }
                        });
                    }else if(nativePID.sdk.equals("dap")){
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        // The dap pid is passed through Integer.valueOf, so it must be a decimal
                        // integer string, or a NumberFormatException is thrown here.
                        if(duNativeLoader == null)duNativeLoader = new DuNativeLoader(context, Integer.valueOf(nativePID.pid));
                        duNativeLoader.load();
                        duNativeLoader.fetchNativeAd(new DuNativeLoader.Callback() {
                            @Override
                            public void onLoaded(com.duapps.ad.e ad) {
                                pendingPids.clear();
                                Logger.debug("NativeModel", "onAdLoaded dap onAdLoaded = " + callback);
                                if(callback != null){
                                    callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    callback = null;
                                } else {
                                    duNativeAd = ad;
                                }
                            }
                            @Override
                            public void onFailed() {
                                Logger.debug("NativeModel", "onAdLoadError dap");
                                if(pendingPids.size() > 0){
                                    loadNativeAd(appContext, width, height);
                                }else{
                                    loadConfig();
                                }
                            }
                        });

                    }else if(nativePID.sdk.equals("mopub")){
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        // The mopub, kaff and bat loaders get the caller's context as passed,
                        // while the fb and admob loaders get the application context.
                        if(moPubNativeLoader == null)moPubNativeLoader = new MoPubNativeLoader(context, nativePID.pid);
                        moPubNativeLoader.load();
                        moPubNativeLoader.fetchNativeAd(new MoPubNativeLoader.Callback() {
                            @Override
                            public void onLoaded(NativeAd ad) {
                                pendingPids.clear();
                                Logger.debug("NativeModel", "onAdLoaded mopub onAdLoaded = " + callback);
                                if(callback != null){
                                    callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    callback = null;
                                } else {
                                    moPubNative = ad;
                                }

                            }
                            @Override
                            public void onFailed() {
                                Logger.debug("NativeModel", "onAdLoadError mopub");
                                if(pendingPids.size() > 0){
                                    loadNativeAd(appContext, width, height);
                                }else{
                                    loadConfig();
                                }
                            }
                        });

                    }else if(nativePID.sdk.equals("kaff")){
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        if(kaffNativeLoader == null)kaffNativeLoader = new KaffNativeLoader(context, nativePID.pid);
                        kaffNativeLoader.load();
                        kaffNativeLoader.fetchNativeAd(new KaffNativeLoader.Callback() {
                            @Override
                            public void onLoaded(KaffNativeAd ad) {
                                pendingPids.clear();
                                Logger.debug("NativeModel", "onAdLoaded kaffNative onAdLoaded = " + callback);
                                if(callback != null){
                                    callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    callback = null;
                                } else {
                                    kaffNative = ad;
                                }
                            }
                            @Override
                            public void onFailed() {
                                Logger.debug("NativeModel", "onAdLoadError kaffNative");
                                if(pendingPids.size() > 0){
                                    loadNativeAd(appContext, width, height);
                                }else{
                                    loadConfig();
                                }
                            }
                        });

                    } else if (nativePID.sdk.equals("bat")) {
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        if (batNativeLoader == null) batNativeLoader = new BatNativeLoader(context, nativePID.pid);
                        batNativeLoader.load();
                        batNativeLoader.fetchNativeAd(new BatNativeLoader.Callback() {
                            @Override
                            public void onLoaded(BatNativeAd ad) {
                                pendingPids.clear();
                                Logger.debug("NativeModel", "onAdLoaded batNativeAd onAdLoaded = " + callback);
                                if (callback != null) {
                                    callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    callback = null;
                                } else {
                                    batNativeAd = ad;
                                }
                            }

                            @Override
                            public void onFailed() {
                                Logger.debug("NativeModel", "onAdLoadError kaffNative");
                                if (pendingPids.size() > 0) {
                                    loadNativeAd(appContext, width, height);
                                } else {
                                    loadConfig();
                                }
                            }
                        });

                    }
                }
            }else if(config.mode.equals("con")){
                final int size;
                size = config.pids.size();
                Logger.debug("NativeModel", "loadNative mNativeConfig.pids.size() = " + size);
                for(int i = 0 ; i < size ; i ++){
                    final NativeConfig.PidConfig nativePID = config.pids.get(i);
                    Logger.debug("NativeModel", "loadNative nativePID.sdk = " + nativePID.sdk);
                    if(nativePID.sdk.equals("fb")){
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        // The loader is built with the first fb pid seen and reused, so a later
                        // load for this manager keeps that pid even if the config changes.
                        if(fbLoaderNative == null)fbLoaderNative = new FbNativeLoader(appContext, nativePID.pid);
                        fbLoaderNative.load();
                        fbLoaderNative.fetchNativeAd(new FbNativeLoader.Callback() {
                            @Override
                            public void onLoaded(com.facebook.ads.NativeAd ad) {
                                Logger.debug("NativeModel", "onAdLoaded fb mOnAdLoaded = " + callback);
                                if(callback != null){
                                    callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    callback = null;
                                } else {
                                    fbNativeAd = ad;
                                }
                            }
                            @Override
                            public void onFailed() {
                                // A failed fb load empties the fb cache field, so an ad cached by
                                // an earlier load is lost when the next load for that network
                                // fails.
                                fbNativeAd = null;
                            }
                        });
                    }else if(nativePID.sdk.equals("admob")){
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        if(adExpLoaderNative == null)adExpLoaderNative = new AdmobNativeLoader(appContext.getApplicationContext(), nativePID.pid);
                        adExpLoaderNative.setAdSize(width, height);
                        adExpLoaderNative.fetchNativeAd(new AdmobNativeLoader.Callback() {
                            @Override
                            public void onLoaded(com.google.android.gms.ads.NativeExpressAdView ad) {
                                Logger.debug("NativeModel", "onAdLoaded am onAdLoaded = " + callback);
                                if(callback != null){
                                    callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    callback = null;
                                } else {
                                    nativeExpressAdView = ad;
                                }
                            }
                            @Override
                            public void onFailed() {
                                // As with fb, failure clears any cached admob view from an earlier
                                // load.
                                nativeExpressAdView = null;
                            }
                        });
                    }else if(nativePID.sdk.equals("mopub")){
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        if(moPubNativeLoader == null)moPubNativeLoader = new MoPubNativeLoader(context, nativePID.pid);
                        moPubNativeLoader.load();
                        moPubNativeLoader.fetchNativeAd(new MoPubNativeLoader.Callback() {
                            @Override
                            public void onLoaded(NativeAd ad) {
                                pendingPids.clear();
                                Logger.debug("NativeModel", "onAdLoaded mopub onAdLoaded = " + callback);
                                if(callback != null){
                                    callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    callback = null;
                                } else {
                                    moPubNative = ad;
                                }
                            }

                            @Override
                            public void onFailed() {
                                // A failed mopub load clears any previously cached mopub ad.
                                moPubNative = null;
                            }
                        });
                    } else if (nativePID.sdk.equals("bat")) {
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        if (batNativeLoader == null) batNativeLoader = new BatNativeLoader(context, nativePID.pid);
                        batNativeLoader.load();
                        batNativeLoader.fetchNativeAd(new BatNativeLoader.Callback() {
                            @Override
                            public void onLoaded(BatNativeAd ad) {
                                pendingPids.clear();
                                Logger.debug("NativeModel", "onAdLoaded mopub onAdLoaded = " + callback);
                                if (callback != null) {
                                    callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    callback = null;
                                } else {
                                    batNativeAd = ad;
                                }
                            }

                            @Override
                            public void onFailed() {
                                // pendingPids is filled only by the seq branches, so here a retry
                                // happens only if a seq chain left entries behind; otherwise the
                                // config is re-parsed and no new load starts.
                                if (pendingPids.size() > 0) {
                                    loadNativeAd(appContext, width, height);
                                } else {
                                    loadConfig();
                                }
                            }
                        });

                    } else if (nativePID.sdk.equals("kaff")) {
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        if (kaffNativeLoader == null)
                            kaffNativeLoader = new KaffNativeLoader(context, nativePID.pid);
                        kaffNativeLoader.load();
                        kaffNativeLoader.fetchNativeAd(new KaffNativeLoader.Callback() {
                            @Override
                            public void onLoaded(KaffNativeAd ad) {
                                pendingPids.clear();
                                Logger.debug("NativeModel", "onAdLoaded kaffNative onAdLoaded = " + callback);
                                if(callback != null){
                                    callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    callback = null;
                                } else {
                                    kaffNative = ad;
                                }
                            }

                            @Override
                            public void onFailed() {
                                Logger.debug("NativeModel", "onAdLoadError kaffNative");
                                // Same rule as the bat failure above: a retry only when queued seq
                                // placements remain, else the config is re-parsed.
                                if (pendingPids.size() > 0) {
                                    loadNativeAd(appContext, width, height);
                                } else {
                                    loadConfig();
                                }
                            }
                        });

                    }
                }
            }else if(config.mode.equals("rate")){

            }
        }
    }

    /**
     * Applies the same daily reset and maxcount gate as loadNativeAd, but registers the caller's
     * callback and fetches bat banners, not native ads. Other sdks get no load here, and the
     * counter is not raised by this method.
     */
    public void requestNativeAd(final Context context, NativeAdCallback callback){
        appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences("native_config_settings", Context.MODE_PRIVATE);
        long last = prefs.getLong(resetKey, 0);
        if(System.currentTimeMillis() - last > AlarmManager.INTERVAL_DAY){
            prefs.edit().putLong(countKey, 0).putLong(resetKey, System.currentTimeMillis()).apply();
        }

        Logger.debug("NativeModel", "loadNative start");
        if(config == null)loadConfig();
        Logger.debug("NativeModel", "loadNative mNativeConfig = " + config);
        if (config != null) {
            long lastCount = prefs.getLong(countKey, 0);
            Logger.debug("NativeModel", "loadNative lastCount = " + lastCount + " mKeyCount " + countKey);

            if (lastCount >= config.maxCount) {
                Logger.debug("NativeModel", "loadNative > maxCount");
                return;
            }

            // The callback is stored only after the cap check, so a capped request leaves any
            // earlier waiting callback in place and this one never fires.
            this.callback = callback;

            Logger.debug("NativeModel", "loadNative mNativeConfig.mode = " + config.mode);
            // Pops the head of the shared pendingPids queue. If that placement is not bat, it is
            // consumed with no load, and the next seq request moves on to the following one.
            if (config.mode.equals("seq")) {
                final int size;
                Logger.debug("NativeModel", "loadNative mNativeConfig.pids.size() = " + config.pids.size());
                size = config.pids.size();
                if (size > 0) {
                    if (pendingPids.size() == 0) pendingPids.addAll(config.pids);
                    final NativeConfig.PidConfig nativePID = pendingPids.get(0);
                    pendingPids.remove(nativePID);
                    Logger.debug("NativeModel", "loadNative nativePID.sdk = " + nativePID.sdk);
                    if (nativePID.sdk.equals("bat")) {
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        // The banner loader is built once with the first bat pid and then reused
                        // for every request on this manager.
                        if (batBannerLoader == null) batBannerLoader = new BatBannerLoader(context, nativePID.pid);
                        batBannerLoader.loadBanner(new BatBannerLoader.Callback() {
                            @Override
                            public void onLoaded(BatBannerAd ad) {
                                Logger.debug("NativeModel", "onBannerAdLoaded()...,batBannerAd:" + ad);
                                if (NativeAdManager.this.callback != null) {
                                    NativeAdManager.this.callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    NativeAdManager.this.callback = null;
                                } else {
                                    batBannerAd = ad;
                                }
                            }

                            @Override
                            public void onFailed() {
                                // A banner failure is only logged; unlike the native paths, no
                                // other placement is tried.
                                Logger.debug("NativeModel", "onBannerAdLoadError()...");
                            }
                        });
                    }
                }
            } else if (config.mode.equals("con")) {
                // Starts a banner load for each bat pid in the list. With the built-in configs
                // each slot has at most one bat pid, so one banner request runs per call.
                final int size;
                size = config.pids.size();
                Logger.debug("NativeModel", "loadNative mNativeConfig.pids.size() = " + size);
                for (int i = 0; i < size; i++) {
                    final NativeConfig.PidConfig nativePID = config.pids.get(i);
                    Logger.debug("NativeModel", "loadNative nativePID.sdk = " + nativePID.sdk);
                    if (nativePID.sdk.equals("bat")) {
                        Logger.debug("NativeModel", "loadNative nativePID.pid = " + nativePID.pid);
                        if (batBannerLoader == null) batBannerLoader = new BatBannerLoader(context, nativePID.pid);
                        batBannerLoader.loadBanner(new BatBannerLoader.Callback() {
                            @Override
                            public void onLoaded(BatBannerAd ad) {
                                Logger.debug("NativeModel", "onBannerAdLoaded()...,batBannerAd...:" + ad);
                                if (NativeAdManager.this.callback != null) {
                                    NativeAdManager.this.callback.onNativeAdLoaded(new NativeAdWrapper(nativePID.sdk, ad, nativePID.ctr));
                                    NativeAdManager.this.callback = null;
                                } else {
                                    batBannerAd = ad;
                                }
                            }

                            @Override
                            public void onFailed() {
                                Logger.debug("NativeModel", "onBannerAdLoadError()...");
                            }
                        });
                    }
                }
            } else if (config.mode.equals("rate")) {

            }
        }
    }

    /**
     * True when any of the fb, admob, dap or bat cache fields currently holds an ad.
     */
    public boolean hasCachedAd(){
        return fbNativeAd != null
                || nativeExpressAdView != null
                || duNativeAd != null
                || batNativeAd != null;
    }

    /**
     * Raises the daily counter, then returns the first cached ad in config pid order and clears
     * that field, so each cached ad is handed out once. If none is cached, it registers the
     * callback for the next loaded ad. It returns null without counting when config or preferences
     * are missing.
     */
    public NativeAdWrapper getNativeAd(NativeAdCallback callback){
        if(config != null){
            long time = System.currentTimeMillis() - lastLoadNativeTime;
            Logger.debug("NativeModel", "getNative duration = " + time);

            // 1,800,000 ms is 30 minutes. A cached fb ad older than that since
            // loadNativeAd(Context) is dropped; with no such load, lastLoadNativeTime is 0 and the
            // fb cache is always dropped here.
            if (time > 1800000) {
                fbNativeAd = null;
            }

            Logger.debug("NativeModel", "getNative mContext = " + appContext);
            // Without appContext, prefs keeps whatever an earlier call set. For a manager that
            // never loaded, it is still null, and the method falls through to return null.
            if(appContext != null){
                prefs = appContext.getSharedPreferences("native_config_settings", Context.MODE_PRIVATE);
            }
            Logger.debug("NativeModel", "getNative sp = " + prefs);
            if(prefs != null){
                long lastCount = prefs.getLong(countKey, 0);
                // The count rises before the lookup, so a call that finds nothing cached still
                // counts toward maxcount; 100 such calls in a day block further loads until the
                // reset.
                prefs.edit().putLong(countKey, lastCount + 1).apply();

                // Any other mode skips the lookup but still registers the callback below.
                if(config.mode.equals("seq") || config.mode.equals("con") || config.mode.equals("rate")){
                    final int size;
                    size = config.pids.size();
                    Logger.debug("NativeModel", "getNative mNativeConfig.pids.size() = " + size);
                    // Walks pids in priority order. With [kaff, bat] and both cached, the kaff ad
                    // is returned and the bat ad stays for the next call. adx entries match no
                    // branch.
                    for(int i = 0 ; i < size ; i ++){
                        final NativeConfig.PidConfig nativePID = config.pids.get(i);
                        if(nativePID.sdk.equals("fb")){
                            Logger.debug("NativeModel", "getNative fbNativeAd = " + fbNativeAd);
                            if(fbNativeAd != null){
                                Logger.debug("NativeModel", "getNative nativePID.sdk = " + nativePID.sdk);
                                NativeAdWrapper wrapper = new NativeAdWrapper(nativePID.sdk, fbNativeAd, nativePID.ctr);
                                fbNativeAd = null;
                                return wrapper;
                            }
                        }else if(nativePID.sdk.equals("admob")){
                            Logger.debug("NativeModel", "getNative nativeExpressAdView = " + nativeExpressAdView);
                            if(nativeExpressAdView != null){
                                Logger.debug("NativeModel", "getNative nativePID.sdk = " + nativePID.sdk);
                                NativeAdWrapper wrapper = new NativeAdWrapper(nativePID.sdk, nativeExpressAdView, nativePID.ctr);
                                nativeExpressAdView = null;
                                return wrapper;
                            }
                        }else if(nativePID.sdk.equals("dap")){
                            Logger.debug("NativeModel", "getNative duNativeAd = " + duNativeAd);
                            if(duNativeAd != null){
                                Logger.debug("NativeModel", "getNative nativePID.sdk = " + nativePID.sdk);
                                NativeAdWrapper wrapper = new NativeAdWrapper(nativePID.sdk, duNativeAd, nativePID.ctr);
                                duNativeAd = null;
                                return wrapper;
                            }
                        }else if(nativePID.sdk.equals("mopub")){
                            Logger.debug("NativeModel", "getNative moPubNative = " + moPubNative);
                            if(moPubNative != null){
                                Logger.debug("NativeModel", "getNative nativePID.sdk = " + nativePID.sdk);
                                NativeAdWrapper wrapper = new NativeAdWrapper(nativePID.sdk, moPubNative, nativePID.ctr);
                                moPubNative = null;
                                return wrapper;
                            }
                        }else if(nativePID.sdk.equals("kaff")){
                            Logger.debug("NativeModel", "getNative kaffNative = " + kaffNative);
                            if(kaffNative != null){
                                Logger.debug("NativeModel", "getNative nativePID.sdk = " + nativePID.sdk);
                                NativeAdWrapper wrapper = new NativeAdWrapper(nativePID.sdk, kaffNative, nativePID.ctr);
                                kaffNative = null;
                                return wrapper;
                            }
                        } else if (nativePID.sdk.equals("bat") && batNativeAd != null) {
                            NativeAdWrapper wrapper = new NativeAdWrapper(nativePID.sdk, batNativeAd, nativePID.ctr);
                            batNativeAd = null;
                            return wrapper;
                        }
                    }
                }
                // Nothing cached: deliver the next loaded ad through the callback
                this.callback = callback;
                return fallbackAd;
            }
            // Reached when no preferences are available: no count is taken and the callback is not
            // registered.
            return null;
        }
        return null;
    }

    /**
     * True when any interstitial loader exists and reports a loaded ad; a loader that was never
     * created counts as not loaded.
     */
    public boolean hasInterstitialAd(){
        return (fbInterstitialLoader != null && fbInterstitialLoader.isLoaded())
                || (adxInterstitialLoader != null && adxInterstitialLoader.isLoaded())
                || (batInterstitialLoader != null && batInterstitialLoader.isLoaded());
    }

    /**
     * Resets the daily counter if due, re-rolls the percent flag, and when the flag is set and the
     * cap not reached, starts a load for each fb, adx and bat placement in the config and reports
     * each start to StatisticManager.
     */
    public void loadInterstitial(Context context){
        appContext = context.getApplicationContext();
        // The fb and adx loaders are dropped so each call builds fresh ones, discarding any ad
        // they had loaded. The bat loader is kept and loaded again.
        adxInterstitialLoader = null;
        fbInterstitialLoader = null;

        prefs = context.getSharedPreferences("native_config_settings", Context.MODE_PRIVATE);

        Logger.debug("NativeModel", "loadInterstitial start");
        if(config == null)loadConfig();
        if(config != null){
            long last = prefs.getLong(resetKey, 0);
            if(System.currentTimeMillis() - last > AlarmManager.INTERVAL_DAY){
                prefs.edit().putLong(countKey, 0).putLong(resetKey, System.currentTimeMillis()).apply();
            }

            // The flag is decided anew on every call from config.percent, so it is re-rolled
            // before each preload rather than fixed per day.
            updateInterstitialEnabled();

            boolean enableInter = prefs.getBoolean(interKey, false);
            Logger.debug("NativeModel", "loadInterstitial enableInter = " + enableInter);
            // With the flag off nothing is loaded, and showInterstitial finds no freshly built fb
            // or adx loader to show.
            if(!enableInter)return;


            long lastCount = prefs.getLong(countKey, 0);
            Logger.debug("NativeModel", "loadInterstitial lastCount = " + lastCount + " mKeyCount " + countKey);

            // Interstitials share the slot's counter with getNativeAd, so shows and native
            // pick-ups on the same slot use the same maxcount.
            if (lastCount >= config.maxCount) {
                Logger.debug("NativeModel", "loadInterstitial > maxCount");
                return;
            }

            Logger.debug("NativeModel", "loadInterstitial mNativeConfig.mode = " + config.mode);
            if(config.mode.equals("seq")){

            }else if(config.mode.equals("con")){
                // Each matching pid starts its load right away; with [adx, bat] both load in
                // parallel and showInterstitial later picks by list order.
                final int size;
                size = config.pids.size();
                Logger.debug("NativeModel", "loadInterstitial mNativeConfig.pids.size() = " + size);
                for(int i = 0 ; i < size ; i ++){
                    final NativeConfig.PidConfig nativePID = config.pids.get(i);
                    Logger.debug("NativeModel", "loadInterstitial nativePID.sdk = " + nativePID.sdk);
                    Logger.debug("NativeModel", "loadInterstitial nativePID.pid = " + nativePID.pid);
                    if(nativePID.sdk.equals("fb")){
                        if(fbInterstitialLoader == null)fbInterstitialLoader = new FbInterstitialLoader(appContext, nativePID.pid);
                        fbInterstitialLoader.load();
                        StatisticManager.reportLoadBackFb(context, config.name);
                    }else if(nativePID.sdk.equals("admob")){

                    }else if (nativePID.sdk.equals("adx")) {
                        if(adxInterstitialLoader == null)adxInterstitialLoader = new AdmobInterstitialLoader(appContext, nativePID.pid);
                        adxInterstitialLoader.load();
                        StatisticManager.reportLoadBackAdx(context, config.name);
                    } else if (nativePID.sdk.equals("bat")) {
                        // Reported with appContext while the fb and adx reports above use the
                        // caller's context.
                        if (batInterstitialLoader == null) batInterstitialLoader = new BatInterstitialLoader(appContext, nativePID.pid);
                        batInterstitialLoader.load();
                        StatisticManager.reportLoadBackBat(appContext, config.name);
                    }
                }
            }else if(config.mode.equals("rate")){

            }
        }

    }

    /**
     * Writes AdUtils.isInPercent(config.percent) under interKey for loadInterstitial to read back.
     * It does nothing when appContext is null, and it reads config without a null check, so
     * callers must have a config loaded first.
     */
    private void updateInterstitialEnabled(){
        if(appContext != null){
            prefs = appContext.getSharedPreferences("native_config_settings", Context.MODE_PRIVATE);

            boolean enableInter = prefs.getBoolean(interKey, false);
            Logger.debug("NativeModel", "checkInterEnable enableInter = " + enableInter);

            int percent = config.percent;
            Logger.debug("NativeModel", "checkInterEnable percent = " + percent);
            prefs.edit().putBoolean(interKey, AdUtils.isInPercent(percent)).apply();
        }
    }

    /**
     * Shows the first loaded interstitial in pid order whose show() returns true, raises the daily
     * counter and reports the show, then stops. With [adx, bat], a loaded adx ad is shown and bat
     * is not tried; if adx is not loaded or its show returns false, bat is tried next.
     */
    public void showInterstitial(){
        if(config != null){
            if(appContext != null){
                prefs = appContext.getSharedPreferences("native_config_settings", Context.MODE_PRIVATE);
            }
            // With no appContext and no prefs from an earlier call, nothing is shown.
            if(prefs != null){
                if(config.mode.equals("seq")){

                }else if(config.mode.equals("con")){
                    final int size;
                    size = config.pids.size();
                    Logger.debug("NativeModel", "getInterstitial mNativeConfig.pids.size() = " + size);
                    for(int i = 0 ; i < size ; i ++){
                        final NativeConfig.PidConfig nativePID = config.pids.get(i);
                        if(nativePID.sdk.equals("fb")){
                            if(fbInterstitialLoader != null && fbInterstitialLoader.isLoaded()){
                                boolean status = fbInterstitialLoader.show();
                                // The count is read before the show result is checked, but it is
                                // written only when show() returned true, so a refused show costs
                                // nothing.
                                long lastCount = prefs.getLong(countKey, 0);
                                if(status){
                                    prefs.edit().putLong(countKey, lastCount + 1).apply();
                                    if(appContext != null)StatisticManager.reportShowBackFb(appContext, config.name);
                                    return;
                                }
                            }
                        }else if(nativePID.sdk.equals("admob")){

                        }else if (nativePID.sdk.equals("adx")) {
                            if(adxInterstitialLoader != null && adxInterstitialLoader.isLoaded()){
                                boolean status = adxInterstitialLoader.show();
                                long lastCount = prefs.getLong(countKey, 0);
                                if(status){
                                    prefs.edit().putLong(countKey, lastCount + 1).apply();
                                    if(appContext != null)StatisticManager.reportShowBackAdx(appContext, config.name);
                                    return;
                                }
                            }
                        } else if (nativePID.sdk.equals("bat")) {
                            Logger.debug("NativeModel", "showInterstitial()...," + batInterstitialLoader);
                            if (batInterstitialLoader != null && batInterstitialLoader.isLoaded()) {
                                boolean status = batInterstitialLoader.show();
                                long lastCount = prefs.getLong(countKey, 0);
                                if (status) {
                                    prefs.edit().putLong(countKey, lastCount + 1).apply();
                                    if (appContext != null)
                                        StatisticManager.reportShowBackBat(appContext, config.name);
                                    return;
                                }
                            }
                        }
                    }
                }else if(config.mode.equals("rate")){

                }
            }
        }
    }


    /**
     * Only code in this package can create slots, because the constructor is package-private;
     * outside it, callers use the constants above.
     */
    public static class NativeSlot {
        String key;
        NativeSlot(String key){
            this.key = key;
        }
    }

    /**
     * Receives one ad per registration: the load paths null the manager's callback right after
     * calling it, so a new getNativeAd or requestNativeAd call is needed for the next ad.
     */
    public interface NativeAdCallback {
        void onNativeAdLoaded(NativeAdWrapper nativeAdWrapper);
    }
}
