// Stand-in for the Unity Ads SDK: its properties; the SDK is initialised once UnityAds.initialize
// has taken a game id.
package com.unity3d.ads.properties;

import com.unity3d.ads.UnityAds;

public final class SdkProperties {

    private SdkProperties() {
    }

    public static boolean isInitialized() {
        return UnityAds.isInitialized();
    }
}
