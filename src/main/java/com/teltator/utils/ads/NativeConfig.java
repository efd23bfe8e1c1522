package com.teltator.utils.ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One slot's ad config parsed from its JSON: load mode, pids in priority order, daily cap and
 * interstitial percent.
 */
public class NativeConfig {
    public String name;
    public String mode;
    public List<PidConfig> pids = new ArrayList<>();
    public long maxCount;
    public int percent;

    /**
     * Returns null for a null or malformed config.
     */
    public static NativeConfig parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            NativeConfig config = new NativeConfig();
            config.name = object.optString("name", "");
            config.mode = object.optString("mode", "");
            config.maxCount = object.optLong("maxcount", 0);
            config.percent = object.optInt("percent", 0);
            JSONArray array = object.optJSONArray("pids");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    PidConfig pidConfig = new PidConfig();
                    pidConfig.sdk = item.optString("sdk", "");
                    pidConfig.pid = item.optString("pid", "");
                    pidConfig.ctr = item.optInt("ctr", 0);
                    config.pids.add(pidConfig);
                }
            }
            return config;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One ad network placement of a slot, with its click percent.
     */
    public static class PidConfig {
        public String sdk;
        public String pid;
        public int ctr;
    }
}
