// Stand-in for the StartApp SDK's full-screen ad, itself the Ad it loads. loadAd fills it in the
// mode asked for on the main looper (it fails before StartAppSDK.init); showAd plays the ready ad
// once: displayed, the video listener's completion for a video mode, hidden; or not displayed
// when nothing is ready.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {

    public enum AdMode {
        FULLPAGE,
        VIDEO,
        REWARDED_VIDEO
    }

    private AdMode mode;
    private VideoListener videoListener;

    /**
     * The context is dropped here, unlike StartApp's own StartAppAd, which keeps it to load and
     * show its ads.
     */
    public StartAppAd(Context context) {
    }

    /** No effect here: the stand-in shows no splash screen. */
    public static void disableSplash() {
    }

    /** No effect here: the stand-in's ads are never left on screen for Back to close. */
    public static void onBackPressed(Context context) {
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void loadAd(final AdMode mode, final AdEventListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (StartAppSDK.isInitialised()) {
                    StartAppAd.this.mode = mode;
                    ready = true;
                    listener.onReceiveAd(StartAppAd.this);
                } else {
                    listener.onFailedToReceiveAd(StartAppAd.this);
                }
            }
        });
    }

    public boolean showAd(final AdDisplayListener listener) {
        if (!ready) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.adNotDisplayed(StartAppAd.this);
                }
            });
            return false;
        }
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.adDisplayed(StartAppAd.this);
            }
        });
        if (mode != AdMode.FULLPAGE && videoListener != null) {
            final VideoListener watcher = videoListener;
            post(new Runnable() {
                @Override
                public void run() {
                    watcher.onVideoCompleted();
                }
            });
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.adHidden(StartAppAd.this);
            }
        });
        return true;
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
