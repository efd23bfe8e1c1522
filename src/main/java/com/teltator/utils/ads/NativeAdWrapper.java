package com.teltator.utils.ads;

import com.google.android.gms.ads.NativeExpressAdView;

/**
 * One ad handed out by NativeAdManager: the network it came from ("fb", "admob", "bat", "kaff"...),
 * the SDK's ad object and the slot's click percent for that network.
 */
public class NativeAdWrapper {
    public String type;
    public Object ad;
    public int ctr;

    public NativeAdWrapper(String type, Object ad, int ctr) {
        this.type = type;
        this.ad = ad;
        this.ctr = ctr;
    }

    /**
     * Releases the SDK's ad once the screen showing it goes away.
     */
    public void destroy() {
        if (ad instanceof com.facebook.ads.NativeAd) {
            ((com.facebook.ads.NativeAd) ad).destroy();
        } else if (ad instanceof NativeExpressAdView) {
            ((NativeExpressAdView) ad).destroy();
        } else if (ad instanceof com.mopub.nativeads.NativeAd) {
            ((com.mopub.nativeads.NativeAd) ad).destroy();
        }
    }
}
