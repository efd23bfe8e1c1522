/*
 * Sets up one MoPubNative for the ad unit. Its listener feeds loads and failures into
 * BaseNativeLoader, and a static renderer is registered so its ads bind to the lock screen's
 * medium card. Each load call makes one request, unless an earlier request runs or its result
 * still waits for fetchNativeAd.
 */
package com.teltator.utils.ads;

import android.content.Context;

import com.awful.silence.R;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;

/**
 * Loads MoPub native ads for one ad unit, rendered in the lock screen's medium ad card.
 */
public class MoPubNativeLoader extends BaseNativeLoader<NativeAd> {

    public interface Callback extends LoadCallback<NativeAd> {
    }

    private MoPubNative moPubNative;

    public MoPubNativeLoader(Context context, String adUnitId) {
        moPubNative = new MoPubNative(context, adUnitId, new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                onAdLoaded(nativeAd);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                onAdFailed();
            }
        });
        // Maps the card's title, detail, icon, cover image and action button views to the ad's
        // fields; each of these ids must exist in that layout.
        moPubNative.registerAdRenderer(new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.card_native_ad_medium_lock_screen)
                        .titleId(R.id.title)
                        .textId(R.id.detail)
                        .iconImageId(R.id.icon)
                        .mainImageId(R.id.coverImage)
                        .callToActionId(R.id.action_btn)
                        .build()));
    }

    public void load() {
        if (!startLoad()) {
            return;
        }
        moPubNative.makeRequest();
    }
}
