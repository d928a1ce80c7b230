/*
 * Caches and shows Millennial interstitials while binding the manager to one AdConfig at a time
 * through mmAdConfig. fetchAd, showAd and isInterstitialAvailable reject a config other than the
 * bound one. The binding is made on first use and released on load failure, timeout, show failure,
 * close or a failed show request. fetchAd answers at once when a ready, unexpired ad is cached in
 * adMap; otherwise it starts a load. That load's AdListener stores the ad and answers the saved
 * callback only if it is still the current listener and no timeout came first. Show events from
 * the listener go to AdManager with the listener's config and the network info.
 */
package com.tellalin.thirdparty.Millennial;

import android.content.Context;
import android.text.TextUtils;

import com.millennialmedia.InterstitialAd;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles caching and showing of Interstitial Ads
 *
 */
public class MillennialInterstitialManager {

    private static final String TAG = MillennialInterstitialManager.class.getName();
    /**
     * Ads that finished loading, by config. An entry may be stale, so every use also checks
     * isReady and hasExpired.
     */
    private Map<AdConfig, InterstitialAd> adMap = new HashMap<AdConfig, InterstitialAd>();
    /**
     * Callback of the latest load, which the listeners use only while isTimedOut is false.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * True once a load has been answered or has timed out, and reset after each new load is
     * started.
     */
    private boolean isTimedOut;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Clone of the bound config, compared with equals, so a caller may pass an equal copy.
     */
    private AdConfig mmAdConfig;
    private AdListener currentListener;

    public MillennialInterstitialManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks, Context context, String placementId) {
        Logger.i(TAG + " cache Interstitial called !");
        // Created before the checks, so it is also made on calls that fail or answer from the
        // cache, where it is simply discarded.
        AdListener listener = new AdListener(adConfig);
        try {
            // For example, when bound to A, a fetch for B fails here and leaves the binding and
            // any cached ad untouched.
            if (mmAdConfig != null && !adConfig.equals(mmAdConfig)) {
                callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            } else {
                // Initializing adCOnfig if it is null.
                if (mmAdConfig == null) {
                    mmAdConfig = adConfig.clone();
                }
                if (TextUtils.isEmpty(placementId)) {
                    // Releases the binding even when an earlier fetch for the same config made it.
                    mmAdConfig = null;
                    callbacks.onFailure("Ad Caching Failed");
                } else {
                    final InterstitialAd prevInterstitialAd = adMap.get(adConfig);
                    if (prevInterstitialAd != null && prevInterstitialAd.isReady() && !prevInterstitialAd.hasExpired()) {
                        // A cached ready ad answers with 0.0 and no new load, leaving the saved
                        // callback and isTimedOut as they were.
                        callbacks.onSuccess(0.0);
                    } else {
                        // Overwritten on each load, so only the latest fetch's listener answers.
                        callback = callbacks;
                        currentListener = listener;
                        InterstitialAd interstitialAd = InterstitialAd.createInstance(placementId);
                        interstitialAd.setListener(listener);
                        interstitialAd.load(context, null);
                        // Reset only after load() returns. If load throws, the catch sets it back
                        // to true, so no listener reports for this request.
                        isTimedOut = false;
                    }
                }
            }
        } catch (Throwable e) {
            mmAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad Failed", e);
            callbacks.onFailure("Cache Ad Failed");
        }

    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback, Context context, String placementId) {
        Logger.i(TAG + " Show interstitial called !");
        try {
            // With no placement, the cached ad for this config is dropped and the binding
            // released.
            if (TextUtils.isEmpty(placementId)) {
                adMap.remove(adConfig);
                requestFailed("interstitial Not Available !", failureCallback);
            } else if (mmAdConfig != null && !adConfig.equals(mmAdConfig)) {
                // A mismatched config fails without requestFailed, so the existing binding stays.
                failureCallback.onFailure("Fetch interstitial Failed. Wrong AdConfig.");
            } else {
                // Initializing adCOnfig if it is null.
                if (mmAdConfig == null) {
                    mmAdConfig = adConfig.clone();
                }
                final InterstitialAd interstitialAd = adMap.get(adConfig);
                if (interstitialAd != null && interstitialAd.isReady() && !interstitialAd.hasExpired()) {
                    interstitialAd.show(context);
                } else {
                    Logger.i(TAG + " No interstitial is currently available !");
                    // A stale or unready ad is discarded so that the next fetch loads a new one.
                    adMap.remove(adConfig);
                    requestFailed("Show interstitial failed", failureCallback);
                }
            }
        } catch (Throwable e) {
            adMap.remove(adConfig);
            requestFailed("Show interstitial failed", failureCallback);
        }
    }

    /**
     * Every failure routed here also frees the binding, so a fetch for any config can follow.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        mmAdConfig = null;
        failureCallback.onFailure(msg);
    }

    public boolean isInterstitialAvailable(AdConfig adConfig, String placementId) {
        boolean available = false;
        try {
            // The config check applies only with a non-empty placement. With an empty one, the
            // cached ad for the given config is reported regardless of the binding.
            if (!TextUtils.isEmpty(placementId) && (mmAdConfig != null && !adConfig.equals(mmAdConfig))) {
                Logger.i(TAG + " Fetch Interstitial Failed. Wrong AdConfig.");
            } else {
                final InterstitialAd interstitialAd = adMap.get(adConfig);
                if (interstitialAd != null && interstitialAd.isReady() && !interstitialAd.hasExpired()) {
                    Logger.i(TAG + " Interstitial is available and ready !");
                    available = true;
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return available;
    }


    /**
     * Notify Interstitial caching timeout to populate failed.
     *
     */
    public void notifyCachingTimeout() {
        // Later load results for the pending request are ignored, though onLoaded still stores the
        // ad in adMap.
        isTimedOut = true;
        Logger.e(TAG + " Time Out In Fetching Interstitial");
        mmAdConfig = null;
    }


    private class AdListener implements InterstitialAd.InterstitialListener {
        private final AdConfig adConfig;

        AdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onLoaded(InterstitialAd interstitialAd) {
            Logger.i(TAG + " Interstitial Loaded !");
            // Stored even after a timeout or from a superseded request, so a later fetch or show
            // for this config can use it without loading again.
            adMap.put(adConfig, interstitialAd);
            // The this == currentListener test drops answers from loads that a newer fetch has
            // replaced.
            if (!isTimedOut && this == currentListener) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
            Logger.i(TAG + " Interstitial Load Failed " + interstitialErrorStatus.getDescription());
            if (!isTimedOut && this == currentListener) {
                isTimedOut = true;
                callback.onFailure(interstitialErrorStatus.getDescription());
                // The binding is released only when this listener actually reported the failure.
                mmAdConfig = null;
            }
        }

        @Override
        public void onShown(InterstitialAd interstitialAd) {
            Logger.i(TAG + " Interstitial Displayed !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
            // Reported as a close: the ad is dropped and the binding released.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            adMap.remove(adConfig);
            mmAdConfig = null;
        }

        @Override
        public void onClosed(InterstitialAd interstitialAd) {

            Logger.i(TAG + " Interstitial Closed ");
            // A close is reported as completed and then closed, and the ad is removed so it cannot
            // be shown twice.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            adMap.remove(adConfig);
            mmAdConfig = null;
        }

        @Override
        public void onClicked(InterstitialAd interstitialAd) {

        }

        @Override
        public void onAdLeftApplication(InterstitialAd interstitialAd) {

        }

        @Override
        public void onExpired(InterstitialAd interstitialAd) {

        }
    }
}
