/*
 * Wraps the LoopMe interstitial SDK behind fetch, show and availability calls that are tied to one
 * AdConfig at a time. fetchAd records a clone of the first config and loads on the Activity's UI
 * thread. From then on, fetch, show and availability calls with a non-equal config are refused
 * until loopmeAdConfig is cleared again. It is cleared by a load failure, a show failure, a
 * timeout, the ad being hidden or the user leaving the app. A one-shot isTimedOut guard reports
 * the load outcome to the caching callback only once. The inner listener forwards display, close,
 * skip, completion and reward events to AdManager, using the config and network info.
 */
package com.tellalin.thirdparty.LoopMe;

import android.app.Activity;
import android.content.Context;

import com.loopme.LoopMeInterstitial;
import com.loopme.common.LoopMeError;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

/**
 * Interstitial Ad Manager for LoopMe ads.
 */
public class LoopMeInterstitialManager {

    private final static String TAG = LoopMeInterstitialManager.class.getName();
    private LoopMeInterstitial interstitial;
    /**
     * Becomes true when the load outcome is reported or the fetch is abandoned; the load handlers
     * skip their callback while it is set.
     */
    private boolean isTimedOut = false;
    private Callbacks.WithSuccessAndFailure<Double, String> cachingCallback;
    /**
     * The config this manager is currently bound to; null means any config may fetch.
     */
    private AdConfig loopmeAdConfig;
    /**
     * Must be an Activity, since every UI-thread post casts it.
     */
    private final Context context;
    private AdNetworkInfo adNetworkInfo;

    public LoopMeInterstitialManager(AdNetworkInfo adNetworkInfo, Context context) {
        this.adNetworkInfo = adNetworkInfo;
        this.context = context;
    }

    public void fetchAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callbacks, final String appKey) {
        Logger.d(TAG + " cache Interstitial called !");
        // For example, after fetching with config A, a fetch with an unequal config B fails at
        // once until A's binding is cleared.
        if (loopmeAdConfig != null && !adConfig.equals(loopmeAdConfig)) {
            callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
        } else {
            // The listener keeps this call's adConfig for the AdManager event reports.
            final LoopmeAdListener listener = new LoopmeAdListener(adConfig);
            cachingCallback = callbacks;
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Binds only when unbound, so a repeat fetch with an equal config keeps
                        // the first binding.
                        if (loopmeAdConfig == null)
                            loopmeAdConfig = adConfig.clone();
                        interstitial = LoopMeInterstitial.getInstance(appKey, (Activity) context);
                        interstitial.setListener(listener);
                        interstitial.load();
                        isTimedOut = false;
                    } catch (Throwable th) {
                        // Clearing the binding lets a different config fetch next time.
                        loopmeAdConfig = null;
                        isTimedOut = true;
                        Logger.printStackTrace(TAG + " Cache Ad failed", th);
                        callbacks.onFailure("Caching Failed ");
                    }
                }
            });
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " show Interstitial called !");
        try {
            // The same config check as in fetchAd; a mismatch fails without destroying the
            // interstitial.
            if (loopmeAdConfig != null && !adConfig.equals(loopmeAdConfig))
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            else if (interstitial != null && interstitial.isReady()) {
                interstitial.show();
            } else {
                Logger.d(TAG + " No interstitial is currently available !");
                // Goes through requestFailed, which also releases the binding and destroys the
                // interstitial.
                requestFailed("Interstitial Not Available !", failureCallback);
            }
        } catch (Throwable th) {
            Logger.printStackTrace(TAG + " Show interstitial Failed", th);
            requestFailed("Show interstitial Failed !", failureCallback);
        }
    }

    /**
     * The binding is cleared and the failure reported right away, while the destroy is only posted
     * to the UI thread, so the callback can run before the interstitial is destroyed.
     */
    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        loopmeAdConfig = null;
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (interstitial != null)
                    interstitial.destroy();
            }
        });
        failureCallback.onFailure(reason);
    }

    /**
     * Returns false on a config mismatch, when nothing is ready, or if a check throws; apart from
     * logging it changes no state.
     */
    public boolean isInterstitialAvailable(AdConfig adConfig) {
        boolean isAvailable = false;
        try {
            if (loopmeAdConfig != null && !adConfig.equals(loopmeAdConfig))
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
            else if (interstitial != null && interstitial.isReady()) {
                Logger.d(TAG + " Interstitial is available and ready !");
                isAvailable = true;
            }
        } catch (Throwable th) {
            Logger.printStackTrace(TAG + " Failed to find availability", th);
        }
        return isAvailable;
    }

    /**
     * Drops any later load outcome, releases the binding and destroys the interstitial on the UI
     * thread; the caching callback is not called.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        loopmeAdConfig = null;
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (interstitial != null)
                    interstitial.destroy();
            }
        });
        Logger.e(TAG + " Time Out In Fetching interstitial");
    }

    private class LoopmeAdListener implements LoopMeInterstitial.Listener {
        private final AdConfig adConfig;

        LoopmeAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        public void onLoopMeInterstitialLoadSuccess(LoopMeInterstitial loopMeInterstitial) {
            Logger.d(TAG + " interstitial Load Success");
            if (!isTimedOut) {
                isTimedOut = true;
                // Success always reports a value of 0.
                cachingCallback.onSuccess(0d);
            }
        }

        public void onLoopMeInterstitialLoadFail(final LoopMeInterstitial loopMeInterstitial, LoopMeError loopMeError) {
            Logger.d(TAG + " interstitial Load Fail ! " + loopMeError.getMessage());
            if (!isTimedOut) {
                // Releases the binding before the failure is reported, so the caller can retry
                // with any config.
                loopmeAdConfig = null;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (interstitial != null)
                            interstitial.destroy();
                    }
                });
                isTimedOut = true;
                cachingCallback.onFailure("Interstitial Load Failed ! " + loopMeError.getMessage());
            }
        }

        @Override
        public void onLoopMeInterstitialShow(LoopMeInterstitial loopMeInterstitial) {
            Logger.d(TAG + " Interstitial Show");
            // Each display is reported to AdManager with the config captured when this listener
            // was created.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onLoopMeInterstitialHide(LoopMeInterstitial loopMeInterstitial) {
            Logger.d(TAG + " Interstitial Hide");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            // After a hide, the binding is cleared and this instance destroyed, so another fetchAd
            // is needed before the next show.
            loopmeAdConfig = null;
            if (loopMeInterstitial != null) {
                loopMeInterstitial.destroy();
            }
        }

        @Override
        public void onLoopMeInterstitialClicked(LoopMeInterstitial loopMeInterstitial) {
        }

        @Override
        public void onLoopMeInterstitialLeaveApp(LoopMeInterstitial loopMeInterstitial) {
            Logger.d(TAG + " Interstitial LeaveApp");
            AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
            // Clears the binding but, unlike a hide, does not destroy the interstitial.
            loopmeAdConfig = null;
        }

        @Override
        public void onLoopMeInterstitialExpired(LoopMeInterstitial loopMeInterstitial) {
            Logger.d(TAG + " Interstitial Expired");
            if (loopMeInterstitial != null) {
                // Reloads the same instance; because isTimedOut is already true after the first
                // outcome, the result of this reload does not reach cachingCallback.
                loopMeInterstitial.load();
            }
        }

        @Override
        public void onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial loopMeInterstitial) {
            Logger.d(TAG + " Interstitial VideoDidReachEnd");
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            // Rewarded configs also report gratification, with an amount of 0.0, after completion.
            if (adConfig.isRewarded)
                AdManager.getInstance().adGratified(adConfig, 0.0, adNetworkInfo);
        }
    }
}
