/*
 * Adapts AppLovin's app-wide interstitial to the SDK's fetch, show and availability calls without
 * loading ads itself. fetchAd and checkAdAvailable only ask
 * AppLovinInterstitialAd.isAdReadyToDisplay, and rewarded configs are refused. appLovinAdConfig
 * locks the first non-rewarded config a fetch or show uses. showAd creates a dialog whose listener
 * reports display, then completion and close on hide, and clears both the dialog and the lock.
 */
package com.tellalin.thirdparty.AppLovin;

import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

public class AppLovinInterstitialManager {
    private final static String TAG = AppLovinInterstitialManager.class.getName();
    /**
     * Non-null only from a show until its hide or a failure, so the fetch checks that test it are
     * false outside that window.
     */
    private AppLovinInterstitialAdDialog adDialog;
    /**
     * AdConfig locked by the first fetch or show; a show with a different config fails and resets
     * the lock.
     */
    private AdConfig appLovinAdConfig;
    private AdNetworkInfo adNetworkInfo=null;

    public AppLovinInterstitialManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo=adNetworkInfo;
    }

    public void fetchAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, final Context context) {
        Logger.d(TAG + " Cache Ad called !");
        try {
            // Rewarded requests are refused before any state is touched.
            if (adConfig.isRewarded) {
                Logger.d(TAG + " Rewarded interstitial is not supported !");
                callback.onFailure("Invalid Ad Config.");
            } else if (adDialog != null && appLovinAdConfig != null && !appLovinAdConfig.equals(adConfig))
                callback.onFailure("Ad Caching Failed !");
            else if (adDialog != null && appLovinAdConfig != null && appLovinAdConfig.equals(adConfig)
                    && AppLovinInterstitialAd.isAdReadyToDisplay(context)) {
                // Reported as cached only while a dialog exists for the same config and AppLovin
                // has an ad ready.
                Logger.d(TAG + " Interstitial is cached since last call !");
                callback.onSuccess(0.0);
            } else {
                if (appLovinAdConfig == null) {
                    appLovinAdConfig = adConfig.clone();
                }
                // No load is requested here; the result depends only on AppLovin already holding a
                // ready ad.
                if (AppLovinInterstitialAd.isAdReadyToDisplay(context))
                    callback.onSuccess(0.0);
                else
                    callback.onFailure("Ad Caching Failed");
            }
        } catch (Throwable e) {
            appLovinAdConfig = null;
            Logger.printStackTrace(TAG + " Ad Caching Failed", e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    public void showAd(final AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback, final Context context) {
        Logger.d(TAG + " Play Ad called !");
        try {

            // Proceeds when nothing is locked or the request equals the locked config.
            if ((appLovinAdConfig != null && appLovinAdConfig.equals(adConfig)) || appLovinAdConfig == null) {
                if (appLovinAdConfig == null) {
                    appLovinAdConfig = adConfig.clone();
                }
                if (AppLovinInterstitialAd.isAdReadyToDisplay(context)) {
                    // A new dialog is created for each show, and its listener captures this call's
                    // adConfig.
                    adDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
                    adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                        @Override
                        public void adDisplayed(AppLovinAd appLovinAd) {
                            Logger.d(TAG + " interstitial Displayed !");
                            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
                        }

                        @Override
                        public void adHidden(AppLovinAd appLovinAd) {
                            Logger.d(TAG + " interstitial Closed !");
                            // Hiding counts as completion for interstitials, so completed is
                            // reported before closed.
                            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                            adDialog.dismiss();
                            adDialog = null;
                            // Clearing the dialog and lock lets the next fetch or show use any
                            // config.
                            appLovinAdConfig = null;
                        }
                    });
                    adDialog.show();
                } else
                    requestFailed("Ad Not Available !", failureCallback);
            } else
                requestFailed("Ad Not Available !", failureCallback);
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Ad Not Available", e);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        // Clearing the lock on every failure lets the next call use any config.
        adDialog = null;
        appLovinAdConfig = null;
        failureCallback.onFailure(reason);
    }

    public boolean checkAdAvailable(final AdConfig adConfig, Context context) {
        try {
            // True when the config matches or no lock is held, and AppLovin has an ad ready; any
            // exception yields false.
            if (((appLovinAdConfig != null && appLovinAdConfig.equals(adConfig)) || appLovinAdConfig == null) && AppLovinInterstitialAd.isAdReadyToDisplay(context)) {
                return true;
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return false;
    }
}
