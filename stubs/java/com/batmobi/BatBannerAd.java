// Stands in for the Batmobi ad SDK's com.batmobi.BatBannerAd (not served): never loaded, so it
// has no view.
package com.batmobi;

import android.view.View;

/**
 * A Batmobi banner ad.
 */
public class BatBannerAd {

    public View getView() {
        return null;
    }
}
