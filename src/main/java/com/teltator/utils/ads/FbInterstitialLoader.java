package com.teltator.utils.ads;

import android.content.Context;

import com.facebook.ads.InterstitialAd;

/**
 * Loads and shows Facebook Audience Network interstitials for one placement.
 */
public class FbInterstitialLoader {

    private Context context;
    private String placementId;
    private InterstitialAd interstitialAd;

    public FbInterstitialLoader(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void load() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context, placementId);
        }
        if (!interstitialAd.isAdLoaded()) {
            interstitialAd.loadAd();
        }
    }

    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isAdLoaded();
    }

    /**
     * False when no interstitial is loaded or the SDK could not show it.
     */
    public boolean show() {
        return isLoaded() && interstitialAd.show();
    }
}
