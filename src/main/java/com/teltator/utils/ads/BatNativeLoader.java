/*
 * Requests one Batmobi native ad per load call through BatmobiLib and passes the result to
 * BaseNativeLoader, where callers fetch it with fetchNativeAd. load does nothing while an earlier
 * load runs or its outcome is still unfetched.
 */
package com.teltator.utils.ads;

import android.content.Context;

import com.batmobi.BatNativeAd;
import com.batmobi.BatmobiLib;

/**
 * Loads Batmobi native ads for one placement.
 */
public class BatNativeLoader extends BaseNativeLoader<BatNativeAd> {

    public interface Callback extends LoadCallback<BatNativeAd> {
    }

    private Context context;
    private String placementId;

    public BatNativeLoader(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void load() {
        if (!startLoad()) {
            return;
        }
        BatmobiLib.load(context, placementId, new BatmobiLib.AdListener() {
            @Override
            public void onAdLoaded(Object ad) {
                // The listener's Object is cast here, so any type other than BatNativeAd throws
                // ClassCastException.
                BatNativeLoader.this.onAdLoaded((BatNativeAd) ad);
            }

            @Override
            public void onAdError(String error) {
                onAdFailed();
            }
        });
    }
}
