// Stands in for the Batmobi ad SDK's com.batmobi.Ad (not served): one ad of a BatNativeAd; since
// the stand-in SDK loads no ads, it carries no content.
package com.batmobi;

import java.util.ArrayList;
import java.util.List;

/**
 * One Batmobi ad with its texts and creative URLs.
 */
public class Ad {

    public static final String AD_CREATIVE_SIZE_1200x627 = "1200x627";

    public String getIcon() {
        return null;
    }

    public List<String> getCreatives(String size) {
        return new ArrayList<>();
    }

    public String getName() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getRecommendMessage() {
        return null;
    }

    public String getCampId() {
        return null;
    }
}
