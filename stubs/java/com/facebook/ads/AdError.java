// Plain stand-in for Facebook Audience Network 4.14.1, which does not run under Robolectric (VerifyError in MediaView).
package com.facebook.ads;

/**
 * Why an ad load failed; the stand-in only ever reports {@link #NO_FILL}.
 */
public class AdError {

    public static final AdError NO_FILL = new AdError();
}
