/*
 * Parses the floating-window JSON from ConfContainerHolderSingleton.getFloatingWindowConfig into
 * read-only fields and caches it. getCurrentConfigure re-parses only when the raw string changes
 * and otherwise falls back to a no-argument instance. enableFloatingWindow combines the cached
 * enable flag with the platform version check. Both static methods lock the class monitor, and the
 * nested call is allowed because Java locks are reentrant.
 */
package com.teltator.utils.remoteconf.config;

import android.os.Build;

import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatingWindowConfigure {
    private static final String TAG = "FloatingWindowConfigure";
    public final boolean enable;
    public final int maxVersionCode;
    public final String[] attributeFilter;
    /**
     * Null when "ms" is missing, not an array, or empty; attributeFilter behaves the same for
     * "attr".
     */
    public final String[] mediaSourceFilter;


    @Override
    public String toString() {
        return "FloatingWindowConfigure{" +
                "enable=" + enable +
                ", maxVersionCode=" + maxVersionCode +
                ", attributeFilter=" + Arrays.toString(attributeFilter) +
                ", mediaSourceFilter=" + Arrays.toString(mediaSourceFilter) +
                '}';
    }

    private FloatingWindowConfigure(String configure) throws JSONException {
        JSONObject jsonObject = new JSONObject(configure);
        // A missing "e" means disabled here, but the no-argument fallback is enabled.
        this.enable = jsonObject.optInt("e", 0) != 0;
        this.maxVersionCode = jsonObject.optInt("mv", -1);
        JSONArray attr = jsonObject.optJSONArray("attr");
        Logger.log(TAG, "ATTR:" + attr);
        if (null != attr && attr.length() > 0)
        {
            this.attributeFilter = new String[attr.length()];
            for (int i = 0; i < attr.length(); ++i)
            {
                this.attributeFilter[i] = attr.optString(i, null);
            }
        } else {
            this.attributeFilter = null;
        }
        JSONArray ms = jsonObject.optJSONArray("ms");
        if (null != ms && ms.length() > 0)
        {
            this.mediaSourceFilter = new String[ms.length()];
            for (int i = 0; i < ms.length(); ++i)
            {
                this.mediaSourceFilter[i] = ms.optString(i, null);
            }
        } else {
            this.mediaSourceFilter = null;
        }
    }

    /**
     * Fallback when no parse has succeeded, so the window is allowed on older platforms even
     * without any configure.
     */
    private FloatingWindowConfigure() {
        this.enable = true;
        this.maxVersionCode = -1;
        this.attributeFilter = null;
        this.mediaSourceFilter = null;
    }

    private static FloatingWindowConfigure sCurrentConfigure;
    private static String sRawConfigure;

    /**
     * Whether the floating window is enabled by the current configure; only below API 25.
     * @return true if the floating window may be shown
     */
    public synchronized static boolean enableFloatingWindow() {
        // getCurrentConfigure never returns null, so the result rests on enable and SDK_INT.
        // Example: enable true on API 24 gives true; on API 25 or later it is false whatever the
        // configure says.
        return getCurrentConfigure() != null && getCurrentConfigure().enable && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1;
    }

    public synchronized static FloatingWindowConfigure getCurrentConfigure() {
        final String newConfigure = ConfContainerHolderSingleton.getFloatingWindowConfig();
        // The raw string is stored before parsing, so a malformed value is not re-parsed until it
        // changes.
        if (null == sRawConfigure || newConfigure != null && !sRawConfigure.equals(newConfigure)) {
            sRawConfigure = newConfigure;
            try {
                sCurrentConfigure = new FloatingWindowConfigure(sRawConfigure);
                Logger.log(TAG, "FloatingWindowConfigure ---" + sCurrentConfigure.toString());
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null == sCurrentConfigure) {
            sCurrentConfigure = new FloatingWindowConfigure();
        }
        return sCurrentConfigure;
    }

    public void dump() {
        Logger.log(TAG, "dump enable:" + enable + ", maxVersionCode:" + maxVersionCode);
        if (null != attributeFilter) {
            for (String att : attributeFilter) {
                Logger.log(TAG, "attr:" + att);
            }
        }

        if (null != mediaSourceFilter) {
            for (String s : mediaSourceFilter) {
                Logger.log(TAG, "media source:" + s);
            }
        }
    }
}
