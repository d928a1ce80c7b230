/*
 * Serves non-rewarded AdColony interstitials for one AdConfig at a time. The first fetch or show
 * clones its config into adColonyAdConfig, and calls with a different config are refused until a
 * close, no-fill, timeout, thrown fetch or requestFailed clears it. fetchAd maps the config to a
 * zone and answers at once when adMap holds an unexpired ad for that zone. Otherwise it requests
 * an ad through an AdListener kept in listenerMap, and that listener caches the fill by zone and
 * answers the fetch once. showAd and checkAdAvailable only read adMap, and display and close
 * events reach AdManager through AdListener callbacks.
 */
package com.tellalin.thirdparty.AdColony;

import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdColonyInterstitialManager {

    /**
     * Pending fetch listeners keyed by AdConfig, so lookups depend on AdConfig's equals and
     * hashCode. An entry leaves on fill, no-fill, timeout or a thrown fetch.
     */
    private Map<AdConfig, AdListener> listenerMap;
    private static final String TAG = AdColonyInterstitialManager.class.getName();

    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Loaded ads keyed by zone id; a later fill for the same zone replaces the entry, and nothing
     * here removes entries, so every reader also checks isExpired.
     */
    private Map<String, AdColonyInterstitial> adMap = new HashMap<>();
    /**
     * The one config this manager currently serves; null means free, and the next fetch or show
     * claims it with a clone.
     */
    private AdConfig adColonyAdConfig = null;

    public AdColonyInterstitialManager(AdNetworkInfo adNetworkInfo) {
        this.listenerMap = new HashMap<>();
        this.adNetworkInfo = adNetworkInfo;
    }

    /**
     * Reads the JSON string under "screens_mapping_data", whose entry for screenName is itself a
     * JSON string. "network_screen" is used only when "non_incent" is 1, so
     * {"home":"{\"non_incent\":1,\"network_screen\":\"z1\"}"} gives "z1" for screen home. An entry
     * with another flag returns "" so callers fail, while a missing entry, a blank zone or bad
     * JSON falls back to screenName.
     */
    private String getZoneId(AdConfig adConfig) {
        String zoneId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject json = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = json.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mappingJSON = new JSONObject(mapData);
                    if (mappingJSON.optInt("non_incent") == 1) {
                        zoneId = mappingJSON.optString("network_screen", "").trim();
                    } else {
                        Logger.e(TAG + " Failed!.Requesting rewarded interstitial from adcolony.");
                        return zoneId;
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (zoneId.length() == 0) {
            zoneId = adConfig.screenName;
        }
        return zoneId;
    }

    public void fetchAd(AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Logger.i(TAG + " cache ad called !");
        try {
            // Rewarded configs are refused before any state is claimed.
            if (adConfig.isRewarded) {
                Logger.i(TAG + " Rewarded interstitial is requested !");
                callbacks.onFailure("Invalid Ad Config.");
            } else {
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
                    // A cached unexpired ad answers success without a new request; 0 is the value
                    // every success here passes.
                    if (ad != null && !ad.isExpired()) {
                        callbacks.onSuccess((double) 0);
                    } else {
                        AdListener listener = new AdListener(adConfig);
                        // Each request's listener answers the fetch that made it.
                        listener.callback = callbacks;
                        AdColony.requestInterstitial(zoneId, listener);
                        // Registered only after the request call returns; a second fetch with an
                        // equal config replaces the earlier entry.
                        listenerMap.put(adConfig, listener);
                    }
                }
            }
        } catch (Throwable e) {
            // Any thrown error frees the config and drops the listener, so the next fetch starts
            // with the manager free.
            adColonyAdConfig = null;
            listenerMap.remove(adConfig);
            Logger.printStackTrace(TAG + " Fetch Ad Failed", e);
            callbacks.onFailure("Fetch Ad Failed");
        }
    }

    /**
     * Success is not reported here; failures go through requestFailed, which also frees the
     * config, and a show can claim a free config just as a fetch does.
     */
    public void showAd(AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failureCallback) {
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
                    ad.show();
                } else {
                    Logger.i(TAG + " No Ad is currently available!");
                    requestFailed("No Ad is currently available!!", failureCallback);
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Show Ad Failed", e);
            requestFailed("Show Ad Failed", failureCallback);
        }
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
                        Logger.i(TAG + " ad is available and ready !!");
                    }
                }
            }

        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }

        return isAdAvailable;
    }

    /**
     * Reports the failure first, then frees the config.
     */
    public void requestFailed(String message, Callbacks.WithOnlyFailure<String> callbacks) {
        callbacks.onFailure(message);
        adColonyAdConfig = null;
    }

    /**
     * Has effect only while a fetch for an equal config is pending; after fill, no-fill or a
     * timeout the entry is gone and the call does nothing.
     */
    public void notifyTimeOut(AdConfig adConfig) {
        if (listenerMap.get(adConfig) != null)
            listenerMap.get(adConfig).notifyTimeout();
    }

    /**
     * Listens for one request; isTimedOut lets only the first of fill, no-fill or timeout answer
     * the fetch callback.
     */
    private class AdListener extends AdColonyInterstitialListener {
        private AdConfig adConfig;
        private Callbacks.WithSuccessAndFailure<Double, String> callback;
        private boolean isTimedOut = false;

        AdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        /**
         * Answers no callback itself; it only frees the config and drops the listener, so a later
         * fill is cached without being reported.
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
            // The config is freed before AdManager hears of completion and then close, in that
            // order.
            adColonyAdConfig = null;
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            Logger.i(TAG + " onRequestNotFilled called!!");
            // A no-fill after a timeout or earlier answer does nothing.
            if (!isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                callback.onFailure("Ad Not Available !");
                adColonyAdConfig = null;
            }
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            Logger.i(TAG + " onAdColonyAdStarted called!!");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            // A fill that arrives after a timeout is still cached, so a later fetch or show for
            // the zone can use it. It is cached before the answer, so the answer can show it.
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
            // Only logs; the ad stays in adMap, and isExpired checks keep an expired one from
            // being shown or counted.
            Logger.i(TAG + " onExpiring");
        }
    }
}
