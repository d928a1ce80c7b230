// Stand-in for the StartApp SDK's start: init with the app id. An empty app id is refused; ads
// asked for before init do not load.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.text.TextUtils;

public final class StartAppSDK {

    private static String appId;

    private StartAppSDK() {
    }

    /** The flag is kept as given; it changes nothing here. */
    public static void init(Activity activity, String appId, boolean flag) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("StartApp needs an app id");
        }
        StartAppSDK.appId = appId;
    }

    /** For the stand-in's own ads. */
    public static boolean isInitialised() {
        return appId != null;
    }
}
