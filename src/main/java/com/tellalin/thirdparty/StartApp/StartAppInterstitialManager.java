/*
 * Fetches and shows a StartApp full-page interstitial for one AdConfig at a time and forwards
 * display events to the AdManager singleton. fetchAd binds a copy of the first config it sees,
 * starts a load and keeps the caller's callback; the AdListener then stores the loaded Ad and
 * settles the callback once, guarded by isTimedOut. showAd and isInterstitialAvailable use the
 * same bound config and stored Ad, and closing, a failed show, a failed load or a timeout clears
 * the binding so a different config can be used next.
 */
package com.tellalin.thirdparty.StartApp;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * Helper and manager class for showing
 * and managing StartApp interstitial ads.
 */
public class StartAppInterstitialManager {

    private static final String TAG = StartAppInterstitialManager.class.getName();

    private StartAppAd startAppAd;
    /**
     * Holds the last loaded Ad; a ready one lets fetchAd succeed without a new load and is
     * required by showAd.
     */
    private Ad interstitialAd = null;
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    private boolean isTimedOut;
    /**
     * Copy of the config this manager is bound to; while non-null, calls with a config that is not
     * equal fail, e.g. after fetchAd(A), fetchAd(B) fails with the wrong-config message until the
     * binding is cleared.
     */
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;

    public StartAppInterstitialManager(final AdNetworkInfo adNetworkInfo, final Context context) {
        this.adNetworkInfo = adNetworkInfo;
        startAppAd = new StartAppAd(context);
    }

    public void fetchAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callback) {

        Logger.d(TAG + " cache Interstitial called !");
        try {
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                callback.onFailure("Fetch Interstitial Failed. Wrong AdConfig.");
                return;
            }

            if (this.adConfig == null) {
                this.adConfig = adConfig.clone();
            }

            if (interstitialAd != null && interstitialAd.isReady()) {
                callback.onSuccess(0.0);
            } else {
                this.callback = callback;
                // The listener keeps the caller's config, not the stored copy, and later reports
                // it to the AdManager.
                startAppAd.loadAd(StartAppAd.AdMode.FULLPAGE, new AdListener(adConfig));
                isTimedOut = false;
            }

        } catch (Throwable t) {
            // Any exception drops the binding and marks the request settled so a listener result
            // for it is ignored.
            this.adConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad Failed", t);
            callback.onFailure("Cache Interstitial Failed");
        }
    }

    public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failureCallback) {

        Logger.d(TAG + " Show interstitial called !");
        try {
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                failureCallback.onFailure("Fetch interstitial Failed. Wrong AdConfig.");
                return;
            }

            if (this.adConfig == null) {
                this.adConfig = adConfig.clone();
            }

            if (interstitialAd != null && interstitialAd.isReady()) {
                // A fresh listener is passed so display, hide and not-displayed events reach the
                // AdManager with this call's config.
                startAppAd.showAd(new AdListener(adConfig));
            } else {
                Logger.d(TAG + " No interstitial is currently available !");
                requestFailed("Show interstitial failed", failureCallback);
            }
        } catch (Throwable t) {
            requestFailed("Show interstitial failed", failureCallback);
        }
    }

    private void requestFailed(final String message, final Callbacks.WithOnlyFailure<String> failureCallback) {
        this.adConfig = null;
        interstitialAd = null;
        failureCallback.onFailure(message);
    }

    /**
     * Method to find interstitial availability.
     *
     * @param adConfig {@link AdConfig} contains config details about the interstitial to be shown
     * @return true, if interstitial is available; false, otherwise
     */
    public boolean isInterstitialAvailable(final AdConfig adConfig) {

        boolean isInterstitialAvailable = false;
        try {
            // When no config is bound, any config is accepted and the answer depends only on
            // whether the stored Ad is ready.
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                isInterstitialAvailable = false;
            } else {
                if (interstitialAd != null && interstitialAd.isReady()) {
                    Logger.d(TAG + " Interstitial is available and ready !");
                    isInterstitialAvailable = true;
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }

        return isInterstitialAvailable;
    }

    public void notifyCachingTimeout() {
        isTimedOut = true;
        Logger.e(TAG + " Time Out In Fetching Interstitial");
        // Clearing the stored Ad and binding means the next fetchAd starts a new load with
        // whatever config it gets.
        adConfig = null;
        interstitialAd = null;
    }

    private class AdListener implements AdDisplayListener, AdEventListener {

        private final AdConfig adConfig;


        public AdListener(final AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void adHidden(Ad ad) {
            Logger.d(TAG + " Interstitial Closed");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            interstitialAd = null;
            // Clearing the Ad and binding after close lets the next fetchAd load a new
            // interstitial for any config.
            StartAppInterstitialManager.this.adConfig = null;
        }

        @Override
        public void adDisplayed(Ad ad) {
            Logger.d(TAG + " Interstitial Displayed");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void adClicked(Ad ad) {
        }

        @Override
        public void adNotDisplayed(Ad ad) {
            Logger.d(TAG + " Interstitial Not Displayed");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            interstitialAd = null;
            StartAppInterstitialManager.this.adConfig = null;
        }

        @Override
        public void onReceiveAd(Ad ad) {
            Logger.d(TAG + " Interstitial Received");
            // The Ad is stored even after a timeout, so a late ad becomes available to showAd, but
            // the callback fires only for a live request.
            interstitialAd = ad;
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onFailedToReceiveAd(Ad ad) {
            Logger.d(TAG + " Interstitial Load Failed");
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Interstitial load failed");
                StartAppInterstitialManager.this.adConfig = null;
            }
        }
    }

}
