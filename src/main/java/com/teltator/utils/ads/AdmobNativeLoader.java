/*
 * Builds a NativeExpressAdView for each new load and feeds its result into BaseNativeLoader's
 * stored outcome, which fetchNativeAd then hands to the callback. setAdSize must be called before
 * a fetch that starts a load, because the size is read when the view is built. A size that was
 * never set stays 0 by 0.
 */
package com.teltator.utils.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Loads AdMob native express ads for one ad unit at the size set. A fetch starts the load itself.
 */
public class AdmobNativeLoader extends BaseNativeLoader<NativeExpressAdView> {

    public interface Callback extends LoadCallback<NativeExpressAdView> {
    }

    private Context context;
    private String adUnitId;
    private int width;
    private int height;

    public AdmobNativeLoader(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void setAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void fetchNativeAd(LoadCallback<NativeExpressAdView> callback) {
        // startLoad returns false while an earlier load runs or its outcome has not been fetched.
        // In that case no new view is made, and the callback simply waits for or takes that
        // outcome.
        if (startLoad()) {
            final NativeExpressAdView adView = new NativeExpressAdView(context);
            adView.setAdUnitId(adUnitId);
            adView.setAdSize(new AdSize(width, height));
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    AdmobNativeLoader.this.onAdLoaded(adView);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    onAdFailed();
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }
        // Registers the callback after any load has started, so an outcome that is already stored
        // is delivered right away.
        super.fetchNativeAd(callback);
    }
}
