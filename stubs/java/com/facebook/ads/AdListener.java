// Plain stand-in for Facebook Audience Network 4.14.1, which does not run under Robolectric (VerifyError in MediaView).
package com.facebook.ads;

/**
 * Hears how an ad load ends.
 */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
