// Stands in for the Batmobi ad SDK's com.batmobi.BatmobiLib (not served): init does nothing,
// no ad is ever loaded and nothing is sent.
package com.batmobi;

import android.content.Context;

/**
 * Entry point of the Batmobi SDK.
 */
public class BatmobiLib {

    public static void init(Context context, String appKey) {
    }

    /**
     * Requests the ads of a placement; the placement decides the format (BatNativeAd, BatBannerAd
     * or BatInterstitialAd). The stand-in has none: the listener hears no fill.
     */
    public static void load(Context context, String placementId, AdListener listener) {
        listener.onAdError("no fill");
    }

    public interface AdListener {
        void onAdLoaded(Object ad);

        void onAdError(String error);
    }
}
