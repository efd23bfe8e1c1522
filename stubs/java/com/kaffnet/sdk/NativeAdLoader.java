// Stands in for the Kaffnet ad SDK's native ad loader (not served): every load ends in no fill,
// nothing is sent.
package com.kaffnet.sdk;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Loads the native ads of one Kaffnet placement and makes an ad's views clickable.
 */
public class NativeAdLoader {

    public interface Listener {
        void onAdLoaded(NativeAdItem item);

        void onAdError(String error);
    }

    public NativeAdLoader(Context context, String placementId) {
    }

    public void load(Listener listener) {
        listener.onAdError("no fill");
    }

    public void registerViews(NativeAdItem item, List<View> views) {
    }
}
