// Stands in for the DU ad SDK's native ad class com.duapps.ad.e (not served; the SDK ships it
// under this obfuscated name): never loaded, no content, registers nothing.
package com.duapps.ad;

import android.content.Context;
import android.view.View;

/**
 * A DU native ad: a() loaded, g() icon URL, h() image URL, e() title, f() description,
 * i() call to action, a(View) registers the ad's view.
 */
public class e {

    public interface Listener {
        void onAdLoaded(e ad);

        void onAdError(int errorCode);
    }

    public e(Context context, int placementId) {
    }

    /**
     * Loads the placement's ad. The stand-in has none: the listener hears no fill.
     */
    public void load(Listener listener) {
        listener.onAdError(0);
    }

    public boolean a() {
        return false;
    }

    public String g() {
        return null;
    }

    public String h() {
        return null;
    }

    public String e() {
        return null;
    }

    public String f() {
        return null;
    }

    public String i() {
        return null;
    }

    public void a(View view) {
    }
}
