// Stand-in for the LoopMe SDK's interstitial for an app key. load() fills it on the main looper
// (a load fails for an empty app key); show() plays the ready ad once: shown, video reached its
// end, hidden. A destroyed interstitial reports nothing more.
package com.loopme;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.loopme.common.LoopMeError;

public class LoopMeInterstitial {

    public interface Listener {
        void onLoopMeInterstitialLoadSuccess(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialLoadFail(LoopMeInterstitial interstitial, LoopMeError error);

        void onLoopMeInterstitialShow(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialHide(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialClicked(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialLeaveApp(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialExpired(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial interstitial);
    }

    private final String appKey;
    private Listener listener;
    private boolean ready;
    private boolean destroyed;

    private LoopMeInterstitial(String appKey) {
        this.appKey = appKey;
    }

    /**
     * The activity is ignored in this stub.
     */
    public static LoopMeInterstitial getInstance(String appKey, Activity activity) {
        return new LoopMeInterstitial(appKey);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        post(new Runnable() {
            @Override
            public void run() {
                // Any non-empty app key fills here; the LoopMe SDK loads over the network and can
                // fail.
                if (TextUtils.isEmpty(appKey)) {
                    listener.onLoopMeInterstitialLoadFail(LoopMeInterstitial.this, new LoopMeError("No app key"));
                } else {
                    ready = true;
                    listener.onLoopMeInterstitialLoadSuccess(LoopMeInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLoopMeInterstitialShow(LoopMeInterstitial.this);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                // Fired on every show here, whatever the ad; in the LoopMe SDK only a video
                // creative reaches its end.
                listener.onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial.this);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLoopMeInterstitialHide(LoopMeInterstitial.this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }

    private void post(final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    event.run();
                }
            }
        });
    }
}
