// Stand-in for the StartApp SDK's video listener: a video ad was watched to its end.
package com.startapp.android.publish.adsCommon;

public interface VideoListener {

    void onVideoCompleted();
}
