// Stand-in for the Flurry ads SDK: the step at which an ad failed.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH,
    RENDER
}
