package com.teltator.utils.ads;

import android.content.Context;

import com.batmobi.BatBannerAd;
import com.batmobi.BatmobiLib;

/**
 * Loads Batmobi banners for one placement.
 */
public class BatBannerLoader extends BaseNativeLoader<BatBannerAd> {

    public interface Callback extends LoadCallback<BatBannerAd> {
    }

    private Context context;
    private String placementId;

    public BatBannerLoader(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * Starts a load unless one is under way, and hands its banner or failure to the callback.
     */
    public void loadBanner(Callback callback) {
        if (startLoad()) {
            BatmobiLib.load(context, placementId, new BatmobiLib.AdListener() {
                @Override
                public void onAdLoaded(Object ad) {
                    BatBannerLoader.this.onAdLoaded((BatBannerAd) ad);
                }

                @Override
                public void onAdError(String error) {
                    onAdFailed();
                }
            });
        }
        fetchNativeAd(callback);
    }
}
