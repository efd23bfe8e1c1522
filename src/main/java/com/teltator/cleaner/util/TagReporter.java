package com.teltator.cleaner.util;

import android.content.Context;

import com.stats.agent.StatsAgent;

/**
 * Sends one named event, such as "<screen>_TagManagerInit", to the statistics agent.
 */
public class TagReporter {

    public static void report(Context context, String event) {
        StatsAgent.logEvent(context, event);
    }
}
