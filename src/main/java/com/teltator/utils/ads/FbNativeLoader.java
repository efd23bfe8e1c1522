/*
 * Makes a fresh Facebook NativeAd for each load and records its outcome in BaseNativeLoader, from
 * which fetchNativeAd hands it to a callback. load is skipped while an earlier load runs or its
 * outcome has not been fetched.
 */
package com.teltator.utils.ads;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

/**
 * Loads Facebook Audience Network native ads for one placement.
 */
public class FbNativeLoader extends BaseNativeLoader<NativeAd> {

    public interface Callback extends LoadCallback<NativeAd> {
    }

    private Context context;
    private String placementId;

    public FbNativeLoader(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void load() {
        if (!startLoad()) {
            return;
        }
        final NativeAd nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                onAdFailed();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Hands over the NativeAd made above rather than the listener's Ad argument, so
                // the stored value has the NativeAd type this loader declares.
                FbNativeLoader.this.onAdLoaded(nativeAd);
            }

            // A click needs no change to the load state.
            @Override
            public void onAdClicked(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }
}
