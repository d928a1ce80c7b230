/*
 * Caches and shows RevMob interstitials for a screen's placement while binding the manager to one
 * AdConfig at a time. getPlacement derives the placement from optional screen mapping JSON in the
 * network's custom data, falling back to the screen name. A single AdListener serves both caching
 * and showing. Its load callbacks answer the saved fetch callback once, guarded by isTimedOut. Its
 * show callbacks report display, completion and close to AdManager with the config it was last
 * given. The binding is released on load failure, timeout, failed show requests, show failure and
 * dismissal.
 */
package com.tellalin.thirdparty.RevMob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;

/**
 * Handles caching and showing of interstitial Ads
 *
 */

public class RevMobInterstitialManager {

    private static final String TAG = RevMobInterstitialManager.class.getName();
    /**
     * Bound config, a clone made on first use. Other configs are rejected until it is cleared.
     */
    private AdConfig adConfig = null;
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Shared by the listener and notifyCachingTimeout, so only the first of result or timeout
     * reaches the callback.
     */
    private boolean isTimedOut = false;
    /**
     * One instance for the manager's lifetime, so a later fetch or show changes the config seen by
     * callbacks from an earlier one.
     */
    private final AdListener listener;
    private AdNetworkInfo adNetworkInfo;

    public RevMobInterstitialManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
        this.listener = new AdListener();
    }

    /**
     * The screenName entry must be JSON with non_incent 1 for network_screen (trimmed) to be used.
     * A missing non_incent, or any other value, gives "" and the caller fails. No entry, bad JSON
     * or a blank network_screen yields screenName.
     */
    private String getPlacement(AdConfig adConfig) {

        String placement = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject((String) adNetworkInfo.getCustomData().get("screens_mapping_data"));

                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    jsonObject = new JSONObject(mapData);
                    int nonIncent = jsonObject.optInt("non_incent");
                    if (nonIncent != 1) {
                        Logger.d(TAG + " Failed.Requesting rewarded interstitial from RevMob.");
                        // Skips the screenName fallback, so the empty result reaches fetchAd or
                        // showAd.
                        return placement;
                    } else {
                        placement = jsonObject.optString("network_screen", "").trim();
                    }
                }

            } catch (Exception ex) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", ex);
            }
        }
        if (placement.length() == 0) {
            placement = adConfig.screenName;
        }
        return placement;
    }


    /**
     * Cache a new Ad
     */
    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Logger.d(TAG + " cache Interstitial called !");
        try {
            String placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                callbacks.onFailure("Fetch Ad Failed. Invalid AdConfig");
            } else if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                callbacks.onFailure("Fetch Interstitial Failed. Wrong AdConfig.");
            } else {
                // Initializing adCOnfig if it is null.
                if (this.adConfig == null) {
                    this.adConfig = adConfig.clone();
                }
                // An interstitial already loaded for the placement answers 0.0 at once, leaving
                // callback and isTimedOut untouched.
                if (Rm.isInterstitialLoaded(placement)) {
                    callbacks.onSuccess(0.0);
                } else {
                    callback = callbacks;
                    // The listener reports display and close to AdManager with the config of the
                    // latest fetch, until showAd gives it the shown one.
                    this.listener.setAdConfig(adConfig);
                    Rm.cacheInterstitial(placement, this.listener);
                    // Reset after the request is issued, and the listener reports only while it is
                    // false.
                    isTimedOut = false;
                }
            }
        } catch (Throwable e) {
            this.adConfig = null;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            // Set so that a result for an earlier pending request is not reported to its callback.
            isTimedOut = true;
            callbacks.onFailure("Interstitial Caching Failed");
        }

    }

    /**
     * Show interstitial ads
     */
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallbacks, Context context) {
        Logger.d(TAG + " show Interstitial called !");

        try {
            String placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                Logger.d(TAG + " Play Ad Failed. Invalid placement.");
                requestFailed("Play Ad Failed. Invalid placement.", failureCallbacks);
            } else if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                // A mismatch fails without requestFailed, so the current binding stays.
                failureCallbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            } else {
                // Initializing adCOnfig if it is null.
                if (this.adConfig == null) {
                    this.adConfig = adConfig.clone();
                }
                // Needs an Activity context. Any other Context fails as not available and frees
                // the binding.
                if (Rm.isInterstitialLoaded(placement) && context instanceof Activity) {
                    // Points show events at this config before showing.
                    this.listener.setAdConfig(adConfig);
                    Rm.showInterstitial((Activity) context, placement, this.listener);
                } else {
                    Logger.d(TAG + " No Interstitial is currently available !");
                    requestFailed("Interstitial Not Available !", failureCallbacks);
                }
            }
        } catch (Throwable e) {
            requestFailed("Interstitial Not Available !", failureCallbacks);
        }

    }

    /**
     * Frees the binding so a fetch for any config can follow.
     */
    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> failureCallbacks) {
        adConfig = null;
        failureCallbacks.onFailure(message);
    }

    /**
     * Get Interstitial Availability
     */
    public boolean isInterstitialAvailable(AdConfig adConfig) {
        boolean available = false;
        try {
            // Any exception, including one from getPlacement, leaves the result false.
            if ((this.adConfig == null || adConfig.equals(this.adConfig)) && Rm.isInterstitialLoaded(getPlacement(adConfig))
                    ) {
                Logger.d(TAG + " Interstitial is available and ready !");
                available = true;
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
        isTimedOut = true;
        // Later cache results are ignored and the binding released.
        adConfig = null;
        Logger.e(TAG + " Time Out In Fetching Interstitial");

    }


    private class AdListener implements RmListener.Cache, RmListener.Show {
        /**
         * Config from the latest fetchAd or showAd, passed to AdManager. It is distinct from the
         * manager's bound clone.
         */
        private AdConfig adConfig;

        public void setAdConfig(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onRmAdReceived() {
            Logger.d(TAG + " Fullscreen loaded");
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onRmAdNotReceived(String error) {
            Logger.d(TAG + " Fullscreen not received." + error);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + error);
                // The binding is cleared only when this failure was the reported answer.
                RevMobInterstitialManager.this.adConfig = null;
            }
        }

        @Override
        public void onRmAdDismissed() {
            Logger.d(TAG + " Fullscreen dismissed.");
            // A dismissal is reported as completed and then closed.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            RevMobInterstitialManager.this.adConfig = null;

        }

        @Override
        public void onRmAdClicked() {
            Logger.d(TAG + " Fullscreen clicked.");
        }

        @Override
        public void onRmAdDisplayed() {
            Logger.d(TAG + " Fullscreen displayed.");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRmAdFailed(String error) {
            Logger.d(TAG + " Fullscreen failed.");
            // A failed show is reported as a close only, without completion.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            RevMobInterstitialManager.this.adConfig = null;
        }
    }
}
