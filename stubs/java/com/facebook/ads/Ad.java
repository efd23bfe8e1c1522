// Plain stand-in for Facebook Audience Network 4.14.1, which does not run under Robolectric (VerifyError in MediaView).
package com.facebook.ads;

/**
 * An ad of any format, as handed to {@link AdListener}.
 */
public interface Ad {
}
