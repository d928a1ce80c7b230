// Stand-in for the Flurry ads SDK: a full-screen ad for an ad space. A fetch fails before
// FlurryAgent.init or with an empty ad space; a display tells of the display, the completed video
// and the close, and uses the ad up.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

public class FlurryAdInterstitial {

    private final String adSpace;
    private FlurryAdInterstitialListener listener;
    private boolean ready;

    public FlurryAdInterstitial(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!FlurryAgent.isInitialized()) {
                    listener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH,
                            FlurryAdBanner.ERROR_NOT_INITIALIZED);
                } else if (adSpace == null || adSpace.isEmpty()) {
                    listener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH,
                            FlurryAdBanner.ERROR_NO_AD_SPACE);
                } else {
                    ready = true;
                    listener.onFetched(FlurryAdInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shows nothing: display, video completed and close are posted at once, where Flurry shows a
     * full-screen ad that the user closes.
     */
    public void displayAd() {
        if (!ready) {
            return;
        }
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDisplay(FlurryAdInterstitial.this);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoCompleted(FlurryAdInterstitial.this);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                listener.onClose(FlurryAdInterstitial.this);
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
