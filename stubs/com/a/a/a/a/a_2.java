// Stand-in for the OMID SDK's activation, under its shrunk name: the API version, activation with an
// application context, and whether the SDK is active for a version.
package com.a.a.a.a;

import android.content.Context;

public final class a_2 {

    private static final String VERSION = "1.2";
    private static boolean active;

    private a_2() {
    }

    /** The API version this SDK speaks. */
    public static String a() {
        return VERSION;
    }

    /** Activates the SDK for the given API version; true once active. */
    public static boolean a(String version, Context context) {
        if (VERSION.equals(version)) {
            active = true;
        }
        return active;
    }

    /** True when the SDK was activated and speaks the given API version. */
    public static boolean a(String version) {
        return active && VERSION.equals(version);
    }
}
