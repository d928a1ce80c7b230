// Stand-in for the Millennial Media SDK: a full-screen ad for a placement. Creating one before
// MMSDK.initialize throws; a load with an empty placement id or made while offline fails; a show
// tells of the display and the close, and uses the ad up, or fails with a finishing activity. A
// loaded ad does not expire here.
package com.millennialmedia;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    public interface InterstitialListener {

        void onLoaded(InterstitialAd ad);

        void onLoadFailed(InterstitialAd ad, InterstitialErrorStatus status);

        void onShown(InterstitialAd ad);

        void onShowFailed(InterstitialAd ad, InterstitialErrorStatus status);

        void onClosed(InterstitialAd ad);

        void onClicked(InterstitialAd ad);

        void onAdLeftApplication(InterstitialAd ad);

        void onExpired(InterstitialAd ad);
    }

    public static class InterstitialErrorStatus {

        private final String description;

        InterstitialErrorStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private final String placementId;
    private InterstitialListener listener;
    private boolean ready;

    private InterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    public static InterstitialAd createInstance(String placementId) {
        MMSDK.checkInitialized();
        return new InterstitialAd(placementId);
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /** The request options may be null: none are used here. */
    public void load(Context context, Object metadata) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null || placementId.isEmpty()) {
                    listener.onLoadFailed(InterstitialAd.this, new InterstitialErrorStatus("Invalid placement id"));
                } else if (!online) {
                    listener.onLoadFailed(InterstitialAd.this, new InterstitialErrorStatus("No network"));
                } else {
                    // Every online load with a placement id fills here; a Millennial Media SDK
                    // request can also go unfilled.
                    ready = true;
                    listener.onLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always false here; in the Millennial Media SDK a loaded ad expires after a while and
     * onExpired is called.
     */
    public boolean hasExpired() {
        return false;
    }

    public void show(Context context) {
        if (!ready || context instanceof Activity && ((Activity) context).isFinishing()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onShowFailed(InterstitialAd.this, new InterstitialErrorStatus("No ad loaded"));
                }
            });
            return;
        }
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onShown(InterstitialAd.this);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                listener.onClosed(InterstitialAd.this);
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
