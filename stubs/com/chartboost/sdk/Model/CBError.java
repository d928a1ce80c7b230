// Stand-in for the Chartboost SDK: why an impression could not be loaded or shown.
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBImpressionError {
        /** Cached or shown before startWithAppId. */
        SESSION_NOT_STARTED,
        /** Shown with no host activity (none created, or it was destroyed). */
        NO_HOST_ACTIVITY,
        /** Shown with nothing cached for the location. */
        NO_AD_FOUND
    }
}
