// Stands in for the statistics SDK com.stats.agent.StatsAgent (not served): every call does
// nothing and nothing is sent.
package com.stats.agent;

import android.content.Context;

import java.util.Map;

/**
 * Statistics agent: sessions and named events, set up once by init.
 */
public class StatsAgent {

    public static void init(Config config) {
    }

    public static void startSession(Context context) {
    }

    public static void stopSession(Context context) {
    }

    public static void logEvent(Context context, String event) {
    }

    public static void logEventWithParams(Context context, String event, Map<String, String> params) {
    }

    /**
     * Settings the agent is started with.
     */
    public static class Config {

        public Config(Context context, String appName, String userId) {
        }
    }
}
