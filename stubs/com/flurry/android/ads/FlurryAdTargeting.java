// Stand-in for the Flurry ads SDK: what an ad request asks for.
package com.flurry.android.ads;

public class FlurryAdTargeting {

    boolean enableTestAds;

    public void setEnableTestAds(boolean enableTestAds) {
        this.enableTestAds = enableTestAds;
    }
}
