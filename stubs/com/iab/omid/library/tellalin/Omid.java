// Stand-in for the OMID SDK's entry class: the API version, activation with an application context,
// and whether the SDK is active for a version. OmidManager.isOmAvailable() looks this name up to learn
// that the measurement SDK is bundled.
package com.iab.omid.library.tellalin;

import android.content.Context;

public final class Omid {

    private static final String VERSION = "1.2";
    private static boolean active;

    private Omid() {
    }

    /** The API version this SDK speaks. */
    public static String getVersion() {
        return VERSION;
    }

    /** Activates the SDK for the given API version; true once active. */
    public static boolean activateWithOmidApiVersion(String version, Context context) {
        if (VERSION.equals(version)) {
            active = true;
        }
        return active;
    }

    /** True when the SDK was activated and speaks the given API version. */
    public static boolean isCompatibleWithOmidApiVersion(String version) {
        return active && VERSION.equals(version);
    }
}
