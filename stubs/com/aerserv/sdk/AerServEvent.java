// Stand-in for the AerServ SDK's events, as the adapter handles them. A banner reports AD_LOADED
// when it has filled; a preloaded interstitial reports PRELOAD_READY, and when shown AD_LOADED
// (on screen), AD_COMPLETED and AD_DISMISSED. AD_FAILED carries the error detail first.
package com.aerserv.sdk;

public enum AerServEvent {
    PRELOAD_READY,
    AD_LOADED,
    AD_FAILED,
    AD_COMPLETED,
    AD_DISMISSED,
    VC_REWARDED
}
