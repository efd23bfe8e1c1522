// Stands in for the Batmobi ad SDK's interstitial ad (not served): never loaded, shows nothing.
package com.batmobi;

/**
 * A Batmobi interstitial ad.
 */
public class BatInterstitialAd {

    public boolean show() {
        return false;
    }
}
