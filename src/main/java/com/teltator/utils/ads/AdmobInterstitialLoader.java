/*
 * Wraps one AdMob InterstitialAd for the ad unit. load creates the ad on its first call and asks
 * for an ad only when none is loaded or loading. isLoaded also covers the case where the ad does
 * not exist yet. show displays the ad only once it is loaded and reports whether it did.
 */
package com.teltator.utils.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads and shows AdMob (adx) interstitials for one ad unit.
 */
public class AdmobInterstitialLoader {

    private Context context;
    private String adUnitId;
    private InterstitialAd interstitialAd;

    public AdmobInterstitialLoader(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void load() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(adUnitId);
        }
        // Skipping while an ad is loaded or loading avoids a second request on the same ad object.
        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * False when no interstitial is loaded.
     */
    public boolean show() {
        if (!isLoaded()) {
            return false;
        }
        interstitialAd.show();
        return true;
    }
}
