package com.teltator.utils.logging;

import android.util.Log;

/**
 * The app's one logger: writes through android.util.Log while debug is on.
 */
public class Logger {

    /** Set by the Application when a process starts; nothing is written while it is false. */
    public static boolean debug = true;

    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }

    /** Trace lines go out at error level, as the app's other "TRACE" lines do. */
    public static void logTrace(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }
}
