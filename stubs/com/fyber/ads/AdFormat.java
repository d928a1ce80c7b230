// Stand-in for the Fyber SDK: the formats its requesters ask for.
package com.fyber.ads;

public enum AdFormat {
    INTERSTITIAL,
    REWARDED_VIDEO
}
