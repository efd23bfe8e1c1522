// Stands in for the Batmobi ad SDK's com.batmobi.BatNativeAd (not served): never loaded, holds
// no ads.
package com.batmobi;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A Batmobi native ad response.
 */
public class BatNativeAd {

    public boolean isAdLoaded() {
        return false;
    }

    public List<Ad> getAds() {
        return new ArrayList<>();
    }

    public void registerView(View view, Ad ad) {
    }
}
