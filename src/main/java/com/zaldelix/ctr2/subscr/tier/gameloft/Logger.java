/*
 * Thin static wrappers over android.util.Log that the tracking code calls with its own tags.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft;

import android.util.Log;

/**
 * Log of the session tracking.
 */
public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
