package com.teltator.utils.ads;

import com.kaffnet.sdk.NativeAdItem;
import com.kaffnet.sdk.NativeAdLoader;

/**
 * A loaded Kaffnet native ad: its item (texts and images) and the SDK loader that registers the
 * views that open it.
 */
public class KaffNativeAd {
    public NativeAdItem item;
    public NativeAdLoader loader;

    public KaffNativeAd(NativeAdLoader loader, NativeAdItem item) {
        this.loader = loader;
        this.item = item;
    }
}
