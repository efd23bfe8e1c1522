/*
 * Keeps at most one Batmobi interstitial. load asks BatmobiLib for an ad unless a request is
 * running or an ad is already held. The listener stores the ad, or on error only clears the
 * loading flag so a later load can retry. show hands the held ad out once, so the next load
 * fetches a fresh one.
 */
package com.teltator.utils.ads;

import android.content.Context;

import com.batmobi.BatInterstitialAd;
import com.batmobi.BatmobiLib;

/**
 * Loads and shows Batmobi interstitials for one placement.
 */
public class BatInterstitialLoader {

    private Context context;
    private String placementId;
    private BatInterstitialAd interstitialAd;
    private boolean loading;

    public BatInterstitialLoader(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void load() {
        if (loading || interstitialAd != null) {
            return;
        }
        loading = true;
        BatmobiLib.load(context, placementId, new BatmobiLib.AdListener() {
            @Override
            public void onAdLoaded(Object ad) {
                loading = false;
                interstitialAd = (BatInterstitialAd) ad;
            }

            @Override
            public void onAdError(String error) {
                loading = false;
            }
        });
    }

    public boolean isLoaded() {
        return interstitialAd != null;
    }

    /**
     * False when no interstitial is loaded or it could not be shown. A shown one is used up.
     */
    public boolean show() {
        if (interstitialAd == null) {
            return false;
        }
        boolean shown = interstitialAd.show();
        // Cleared even when show returns false, so an ad that could not be shown is dropped rather
        // than shown again.
        interstitialAd = null;
        return shown;
    }
}
