// Stand-in for the Fyber SDK: its log switch; the stand-in's requests log through it.
package com.fyber.utils;

import android.util.Log;

public final class FyberLogger {

    private static boolean enabled;

    private FyberLogger() {
    }

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }

    /** The stand-in's own: logs while logging is enabled. */
    public static void d(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
