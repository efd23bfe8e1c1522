/*
 * Parses the auto-boost JSON from ConfContainerHolderSingleton.getAutoBoostConfigure into
 * read-only fields and caches it. getCurrentConfigure re-fetches the raw string each call,
 * re-parses only when it changed, and uses a no-argument instance if no parse has ever succeeded.
 */
package com.teltator.utils.remoteconf.config;

import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBoostConfigure {
    private static final String TAG = "AutoBoostConfigure";
    public final boolean enable;
    public final int maxCount;
    public final long interval;
    public final int ramShreshold;
    public final int maxVersionCode;
    /**
     * Null when the JSON array is missing, not an array, or empty; mediaSourceFilter follows the
     * same rule.
     */
    public final String[] attributeFilter;
    public final String[] mediaSourceFilter;

    /**
     * Unlike the app-icon parser, a missing "e" means enabled. Example: {} gives enable true,
     * maxCount 50, interval 0, ramShreshold 75, maxVersionCode -1 and null filters.
     */
    private AutoBoostConfigure(String configure) throws JSONException {
        JSONObject jsonObject = new JSONObject(configure);
        this.enable = jsonObject.optInt("e", 1) != 0;
        this.maxCount = jsonObject.optInt("mc", 50);
        this.interval = jsonObject.optLong("i", 0);
        this.ramShreshold = jsonObject.optInt("rs", 75);
        this.maxVersionCode = jsonObject.optInt("mv", -1);
        JSONArray attr = jsonObject.optJSONArray("attr");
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
     * Holds the same values as parsing {}, so a failed first parse and an empty object behave
     * alike.
     */
    private AutoBoostConfigure() {
        this.enable = true;
        this.maxCount = 50;
        this.interval = 0;
        this.ramShreshold = 75;
        this.maxVersionCode = -1;
        this.attributeFilter = null;
        this.mediaSourceFilter = null;
    }

    private static AutoBoostConfigure sCurrentConfigure;
    private static String sRawConfigure;

    /**
     * Get current configure, which is controlled by ConfContainerHolderSingleton.getAutoBoostConfigure()
     * @return current configure
     */
    public synchronized static AutoBoostConfigure getCurrentConfigure() {
        final String newConfigure = ConfContainerHolderSingleton.getAutoBoostConfigure();
        // The raw string is stored before parsing, so a malformed string keeps any earlier good
        // instance until the string changes.
        if (null == sRawConfigure || newConfigure != null && !sRawConfigure.equals(newConfigure)) {
            sRawConfigure = newConfigure;
            try {
                sCurrentConfigure = new AutoBoostConfigure(sRawConfigure);
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null == sCurrentConfigure) {
            sCurrentConfigure = new AutoBoostConfigure();
        }
        return sCurrentConfigure;
    }

    public void dump() {
        Logger.log(TAG, "dump enable:" + enable + ", maxCount:" + maxCount + ", interval:" + interval + ", ramShreshold:" + ramShreshold + ", maxVersionCode:" + maxVersionCode);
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
