// Stands in for the Kaffnet ad SDK's native ad item (not served): the stand-in SDK loads no ads,
// so no item is ever made.
package com.kaffnet.sdk;

/**
 * One Kaffnet native ad's texts and image URLs.
 */
public class NativeAdItem {

    public String getTitle() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public String getCoverUrl() {
        return null;
    }
}
