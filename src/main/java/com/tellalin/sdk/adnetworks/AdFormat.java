/*
 * Lists the ad formats; TellalinNetwork supports only INTERSTITIAL and VIDEO.
 */
package com.tellalin.sdk.adnetworks;

/**
 * The ad formats a network can be asked for.
 */
public enum AdFormat {
    INTERSTITIAL,
    VIDEO,
    BANNER,
    BRANDING
}
