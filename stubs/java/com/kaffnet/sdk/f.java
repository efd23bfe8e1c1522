// Stands in for the Kaffnet ad SDK's entry class com.kaffnet.sdk.f (not served; the SDK ships it
// under this obfuscated name): init does nothing and nothing is sent.
package com.kaffnet.sdk;

import android.content.Context;

/**
 * Kaffnet SDK singleton: a() is the instance, a(Context, String) its init with the app id.
 */
public class f {

    private static final f INSTANCE = new f();

    public static f a() {
        return INSTANCE;
    }

    public void a(Context context, String appId) {
    }
}
