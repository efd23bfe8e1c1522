/*
 * Parses the force-update JSON from ConfContainerHolderSingleton.getForceUpdateConfig and caches
 * it like the other config classes. Parse failures are logged, and a fallback instance with enable
 * false is used if no parse has ever succeeded.
 */
package com.teltator.utils.remoteconf.config;

import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpdateConfigure {
    private static final String TAG = "ForceUpdateConfigure";
    /**
     * These fields are not final, so a caller can change the shared cached instance for every
     * later caller.
     */
    public boolean enable;
    public String packageName;
    public String utm;

    private ForceUpdateConfigure(String configure) throws JSONException {
        JSONObject jsonObject = new JSONObject(configure);
        // Example: {"utm":"X"} gives enable false, packageName "" and utm "X".
        this.enable = jsonObject.optInt("enable", 0) != 0;
        this.packageName = jsonObject.optString("packageName", "");
        this.utm = jsonObject.optString("utm", "SC");
        Logger.log(TAG, "packageName:" + this.packageName + " utm:" + this.utm);
    }

    private ForceUpdateConfigure() {
        this.enable = false;
        this.packageName = "";
        this.utm = "SC";
    }

    private static ForceUpdateConfigure sCurrentConfigure;
    private static String sRawConfigure;

    /**
     * Get current configure, which is controlled by ConfContainerHolderSingleton.getForceUpdateConfig()
     * @return current configure
     */
    public synchronized static ForceUpdateConfigure getCurrentConfigure() {
        final String newConfigure = ConfContainerHolderSingleton.getForceUpdateConfig();
        // Re-parses only when the raw string differs; a malformed string keeps the previous
        // instance until it changes.
        if (null == sRawConfigure || newConfigure != null && !sRawConfigure.equals(newConfigure)) {
            sRawConfigure = newConfigure;
            try {
                sCurrentConfigure = new ForceUpdateConfigure(sRawConfigure);
                Logger.log(TAG, "ForceUpdateConfigure ---" + sCurrentConfigure.toString());
            }  catch (Exception e) {
                Logger.log(TAG, "ForceUpdateConfigure ---" + e.toString());
            }
        }
        if (null == sCurrentConfigure) {
            sCurrentConfigure = new ForceUpdateConfigure();
        }
        return sCurrentConfigure;
    }
}
