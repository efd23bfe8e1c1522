// Plain stand-in for Facebook Audience Network 4.14.1, which does not run under Robolectric (VerifyError in MediaView).
package com.facebook.ads;

import android.content.Context;

/**
 * An interstitial that never loads, so it is never shown.
 */
public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
