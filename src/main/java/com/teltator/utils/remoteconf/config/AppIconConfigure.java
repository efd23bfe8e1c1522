/*
 * Parses the app-icon JSON from ConfContainerHolderSingleton.getAppIconConfig into read-only
 * fields and caches the result. getCurrentConfigure fetches the raw string on every call and
 * re-parses only when it differs from the cached string. If no parse has ever succeeded, it falls
 * back to a no-argument instance with enable true. The two static cache fields are touched only
 * inside the synchronized getter.
 */
package com.teltator.utils.remoteconf.config;

import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppIconConfigure {
    private static final String TAG = "AppIconConfigure";
    public final boolean enable;
    public final int maxVersionCode;
    /**
     * Null rather than an empty array when "attr" is missing, not an array, or empty; the same
     * holds for mediaSourceFilter with "ms".
     */
    public final String[] attributeFilter;
    public final String[] mediaSourceFilter;

    @Override
    public String toString() {
        return "AppIconConfigure{" +
                "enable=" + enable +
                ", maxVersionCode=" + maxVersionCode +
                ", attributeFilter=" + Arrays.toString(attributeFilter) +
                ", mediaSourceFilter=" + Arrays.toString(mediaSourceFilter) +
                '}';
    }

    /**
     * A missing "e" means disabled here, unlike the no-argument constructor. Example: {"mv":5}
     * gives enable false, maxVersionCode 5 and both filters null.
     */
    private AppIconConfigure(String configure) throws JSONException {
        JSONObject jsonObject = new JSONObject(configure);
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
     * Used only when no parse has succeeded yet, so a null holder still yields enabled.
     */
    private AppIconConfigure() {
        this.enable = true;
        this.maxVersionCode = -1;
        this.attributeFilter = null;
        this.mediaSourceFilter = null;
    }

    private static AppIconConfigure sCurrentConfigure;
    private static String sRawConfigure;

    /**
     * Get current configure, which is controlled by ConfContainerHolderSingleton.getAppIconConfig()
     * @return current configure
     */
    public synchronized static AppIconConfigure getCurrentConfigure() {
        final String newConfigure = ConfContainerHolderSingleton.getAppIconConfig();
        // The raw string is stored before parsing. A malformed string is therefore not retried
        // until it changes, and the last good instance, if any, stays in use.
        if (null == sRawConfigure || newConfigure != null && !sRawConfigure.equals(newConfigure)) {
            sRawConfigure = newConfigure;
            try {
                sCurrentConfigure = new AppIconConfigure(sRawConfigure);
                Logger.log(TAG, "AppIconConfigure ---" + sCurrentConfigure.toString());
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null == sCurrentConfigure) {
            sCurrentConfigure = new AppIconConfigure();
        }
        return sCurrentConfigure;
    }

    /**
     * Logs fields and filter entries; null filters are skipped rather than logged.
     */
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
