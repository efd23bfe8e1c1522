/*
 * Each load builds a new e for the placement, calls load on it, and routes its listener's
 * callbacks into BaseNativeLoader. BaseNativeLoader holds the outcome until fetchNativeAd hands it
 * over. A call made while a load runs or its outcome waits does nothing.
 */
package com.teltator.utils.ads;

import android.content.Context;

import com.duapps.ad.e;

/**
 * Loads DU ad SDK native ads for one placement.
 */
public class DuNativeLoader extends BaseNativeLoader<e> {

    public interface Callback extends LoadCallback<e> {
    }

    private Context context;
    private int placementId;

    public DuNativeLoader(Context context, int placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void load() {
        if (!startLoad()) {
            return;
        }
        new e(context, placementId).load(new e.Listener() {
            @Override
            public void onAdLoaded(e ad) {
                DuNativeLoader.this.onAdLoaded(ad);
            }

            @Override
            public void onAdError(int errorCode) {
                onAdFailed();
            }
        });
    }
}
