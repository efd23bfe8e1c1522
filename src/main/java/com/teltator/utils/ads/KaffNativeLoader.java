/*
 * Reuses one Kaffnet NativeAdLoader for every load. Each successful load pairs that loader with
 * the returned item in a KaffNativeAd, which BaseNativeLoader holds until fetchNativeAd delivers
 * it. load does nothing while a load runs or an outcome waits.
 */
package com.teltator.utils.ads;

import android.content.Context;

import com.kaffnet.sdk.NativeAdItem;
import com.kaffnet.sdk.NativeAdLoader;

/**
 * Loads Kaffnet native ads for one placement.
 */
public class KaffNativeLoader extends BaseNativeLoader<KaffNativeAd> {

    public interface Callback extends LoadCallback<KaffNativeAd> {
    }

    private NativeAdLoader adLoader;

    public KaffNativeLoader(Context context, String placementId) {
        adLoader = new NativeAdLoader(context, placementId);
    }

    public void load() {
        if (!startLoad()) {
            return;
        }
        adLoader.load(new NativeAdLoader.Listener() {
            @Override
            public void onAdLoaded(NativeAdItem item) {
                // The loader travels with the item so the views that open the ad can be registered
                // with it later.
                KaffNativeLoader.this.onAdLoaded(new KaffNativeAd(adLoader, item));
            }

            @Override
            public void onAdError(String error) {
                onAdFailed();
            }
        });
    }
}
