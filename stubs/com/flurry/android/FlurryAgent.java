// Stand-in for the Flurry SDK's agent: init with an API key, and the app's session.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;
    private static String apiKey;
    private static boolean sessionActive;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** An empty key leaves the agent uninitialised: its ads then fail to fetch. */
    public static void init(Context context, String key) {
        if (key == null || key.isEmpty()) {
            if (logEnabled) {
                Log.w(TAG, "init: no API key");
            }
            return;
        }
        apiKey = key;
    }

    /** True once init had an API key; the ads stand-ins ask this. */
    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Ignores context and key and sends nothing, unlike Flurry, which starts a reporting session.
     */
    public static void onStartSession(Context context, String key) {
        sessionActive = isInitialized();
    }
}
