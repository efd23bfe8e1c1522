// Plain stand-in for Facebook Audience Network 4.14.1, which does not run under Robolectric (VerifyError in MediaView).
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The AdChoices corner of a native ad; shows nothing.
 */
public class AdChoicesView extends RelativeLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
