/*
 * Fetches rewarded AdColony video by zone, using the "incent" mapping and asking the SDK to skip
 * its confirmation and result dialogs. fetchAd answers from an unexpired ad in adMap or requests
 * one through an AdListener kept in listenerMap until fill, no-fill or timeout. showAd plays the
 * cached ad and installs a fresh AdListener as the SDK's reward listener. That listener's onReward
 * reports the amount to AdManager and then unregisters itself. Display and close events reach
 * AdManager through AdListener callbacks.
 */
package com.tellalin.thirdparty.AdColony;

import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Drives rewarded AdColony video through the interstitial API. Like the interstitial manager, it
 * serves one AdConfig at a time through adColonyAdConfig, which is cleared on close, no-fill,
 * timeout or failure. lastShownAdConfig marks that a show has started, and reward handling
 * checks it.
 */
public class AdColonyVideoAdManager {

    /**
     * Pending fetch listeners keyed by AdConfig, so notifyTimeOut can reach a request in flight;
     * lookups depend on AdConfig's equals and hashCode.
     */
    private Map<AdConfig, AdListener> listenerMap;
    private static final String TAG = AdColonyVideoAdManager.class.getName();
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Loaded ads keyed by zone id; a new fill for a zone replaces the old one and nothing here
     * removes entries, so readers check isExpired.
     */
    private Map<String, AdColonyInterstitial> adMap = new HashMap<>();
    private AdConfig adColonyAdConfig = null;
    /**
     * Set to the config of the latest show; nothing here resets it.
     */
    private AdConfig lastShownAdConfig = null;

    public AdColonyVideoAdManager(AdNetworkInfo adNetworkInfo) {
        this.listenerMap = new HashMap<>();
        this.adNetworkInfo = adNetworkInfo;
    }

    /**
     * Works like the interstitial mapping but uses "network_screen" only when "incent" is 1. For
     * example, "{\"incent\":1,\"network_screen\":\" z2 \"}" gives "z2" after trimming. An entry
     * with another flag returns "" so fetch, show and check fail, while a missing entry, an empty
     * zone or unparseable JSON falls back to screenName.
     */
    private String getZoneId(AdConfig adConfig) {
        String zoneId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject json = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = json.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mappingJSON = new JSONObject(mapData);
                    if (mappingJSON.optInt("incent") == 1) {
                        zoneId = mappingJSON.optString("network_screen", "").trim();
                    } else {
                        Logger.i(TAG + " Failed.Requesting Non rewarded video from adcolony.");
                        return zoneId;
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (zoneId.length() == 0)
            zoneId = adConfig.screenName;
        return zoneId;
    }

    /**
     * Unlike the interstitial fetch, there is no isRewarded check; any config whose zone resolves
     * is fetched.
     */
    public void fetchAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Logger.i(TAG + " Cache ad called !");
        try {
            String zoneId = getZoneId(adConfig);

            if (TextUtils.isEmpty(zoneId)) {
                callbacks.onFailure("Fetch Ad Failed. Invalid AdConfig");
            } else if (adColonyAdConfig != null && !adConfig.equals(adColonyAdConfig)) {
                callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            } else {
                if (adColonyAdConfig == null) {
                    adColonyAdConfig = adConfig.clone();
                }
                AdColonyInterstitial ad = adMap.get(zoneId);
                // A cached unexpired ad answers success with 0 and starts no request.
                if (ad != null && !ad.isExpired()) {
                    callbacks.onSuccess((double) 0);
                } else {
                    AdListener listener = new AdListener(adConfig);
                    // Each request's listener answers the fetch that made it.
                    listener.callback = callbacks;
                    // Both dialogs are turned off for this request.
                    AdColonyAdOptions ad_options = new AdColonyAdOptions().enableConfirmationDialog(false).enableResultsDialog(false);
                    AdColony.requestInterstitial(zoneId, listener, ad_options);
                    // Stored after the request call, so a request that throws leaves no entry; an
                    // equal config replaces an earlier listener.
                    listenerMap.put(adConfig, listener);
                }
            }
        } catch (Throwable e) {
            // A thrown fetch frees the config and drops the listener so the next fetch starts
            // free.
            adColonyAdConfig = null;
            Logger.printStackTrace(TAG + " Fetch Ad Failed", e);
            callbacks.onFailure("Fetch Ad Failed");
            listenerMap.remove(adConfig);
        }
    }

    /**
     * Failures go through requestFailed and free the config; a successful show reports nothing
     * here, since display, close and reward arrive later through listener callbacks.
     */
    public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.i(TAG + " play Ad called !");
        try {
            String zoneId = getZoneId(adConfig);

            if (TextUtils.isEmpty(zoneId)) {
                Logger.i(TAG + " Play Ad Failed. Invalid Zone.");
                requestFailed("Play Ad Failed. Invalid Zone.", failureCallback);
            } else if (adColonyAdConfig != null && !adConfig.equals(adColonyAdConfig)) {
                Logger.i(TAG + " Play Ad Failed. Wrong AdConfig");
                requestFailed("Play Ad Failed. Wrong AdConfig", failureCallback);
            } else {
                if (adColonyAdConfig == null) {
                    adColonyAdConfig = adConfig.clone();
                }
                AdColonyInterstitial ad = adMap.get(zoneId);
                if (ad != null && !ad.isExpired()) {
                    Logger.i(TAG + " play ad called as v4vc ad is available and ready !");
                    // Recorded before show so that onReward's check already sees it.
                    lastShownAdConfig = adConfig;
                    // A new listener with no fetch callback, registered only as the reward
                    // listener; its adConfig decides whether onReward grants.
                    AdColony.setRewardListener(new AdListener(adConfig));
                    ad.show();
                } else {
                    Logger.i(TAG + " No Ad is currently available!");
                    requestFailed("No Ad is currently available!", failureCallback);
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Show Ad Failed", e);
            requestFailed("Show Ad Failed", failureCallback);
        }
    }

    /**
     * Reports the failure, then frees the config for the next caller.
     */
    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> callbacks) {
        callbacks.onFailure(message);
        adColonyAdConfig = null;
    }

    /**
     * Never claims or frees the config. It returns false for an empty zone, a foreign config, a
     * missing or expired ad, or a thrown error.
     */
    public boolean checkAdAvailable(AdConfig adConfig) {
        boolean isAdAvailable = false;
        try {
            String zoneId = getZoneId(adConfig);
            if (!TextUtils.isEmpty(zoneId)) {
                if (adColonyAdConfig != null && !adConfig.equals(adColonyAdConfig)) {
                    Logger.i(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                } else {
                    AdColonyInterstitial ad = adMap.get(zoneId);
                    if (ad != null && !ad.isExpired()) {
                        isAdAvailable = true;
                        Logger.i(TAG + " ad is available and ready !");
                    }
                }
            } else {
                Logger.i(TAG + " Invalid zoneid");
            }

        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }

        return isAdAvailable;
    }

    /**
     * Only reaches a fetch still pending for an equal config; later calls find no entry and do
     * nothing.
     */
    public void notifyTimeOut(AdConfig adConfig) {
        if (listenerMap.get(adConfig) != null)
            listenerMap.get(adConfig).notifyTimeout();
    }

    /**
     * Serves as the request listener of one fetch and, when created in showAd, as the reward
     * listener. isTimedOut lets only the first of fill, no-fill or timeout answer the fetch.
     */
    private class AdListener extends AdColonyInterstitialListener implements AdColonyRewardListener {
        private AdConfig adConfig;
        private Callbacks.WithSuccessAndFailure<Double, String> callback;
        private boolean isTimedOut = false;

        AdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        /**
         * Answers no callback itself; it frees the config and drops the listener so a late fill is
         * cached without being reported.
         */
        void notifyTimeout() {
            isTimedOut = true;
            Logger.e(TAG + " Time Out In Fetching Ad");
            listenerMap.remove(adConfig);
            adColonyAdConfig = null;
        }

        @Override
        public void onClosed(AdColonyInterstitial ad) {
            Logger.i(TAG + " onClosed");
            // Frees the config, then reports completion and close to AdManager, in that order.
            adColonyAdConfig = null;
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            Logger.i(TAG + " onRequestNotFilled called!!");
            // The config is freed before the failure is reported, so a fetch made from inside the
            // callback finds the manager free.
            if (!isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                adColonyAdConfig = null;
                callback.onFailure("Ad Not Available !");
            }
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            Logger.i(TAG + " onAdColonyAdStarted called!!");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            // A fill after a timeout is still cached for a later fetch or show of the zone. It is
            // cached before the answer, so the answer can show it at once.
            String zoneId = getZoneId(adConfig);
            adMap.put(zoneId, ad);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess((double) 0);
                listenerMap.remove(adConfig);
            }
        }

        @Override
        public void onExpiring(AdColonyInterstitial ad) {
            // Only logs; isExpired checks elsewhere keep an expired ad from being used.
            Logger.i(TAG + " onExpiring");
        }

        @Override
        public void onReward(AdColonyReward reward) {
            try {
                if (reward.success()) {
                    Logger.i(TAG + " onAdColonyV4VCReward is success. Reward amount: " + reward.getRewardAmount());
                    if (lastShownAdConfig != null && adConfig.isRewarded) {
                        double value = reward.getRewardAmount();
                        AdManager.getInstance().adGratified(adConfig, value, adNetworkInfo);
                    }
                }
                AdColony.removeRewardListener();
            } catch (Throwable e) {
                Logger.printStackTrace(TAG + " Gratify failed", e);
            }
        }
    }
}
