/*
 * Fetches and shows Google Mobile Ads interstitials for the SDK, keyed by an ad unit id taken from
 * the network's JSON custom data or from the screen name. fetchAd locks the manager to one
 * AdConfig through adMobAdConfig and posts the load to the Activity's UI thread. A per-fetch
 * listener then caches the ad in adMap and answers that fetch's callback, and showAd and
 * isInterstitialAvailable read adMap under the same lock. The lock is released by a failed show, a
 * load failure, a timeout, a fetch error or the ad closing, so one config must finish before
 * another can be used. Ad display and close events are forwarded to AdManager.
 */
package com.tellalin.thirdparty.CustomAdMob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CustomAdMobInterstitialManager {
    private AdNetworkInfo adNetworkInfo;
    private String testDeviceId = "";
    /**
     * Cleared by each fetchAd that starts a load and set by notifyCachingTimeout or a fetch error;
     * while it is true, listeners do not answer callbacks.
     */
    private boolean isTimedOut;

    /**
     * Keyed by ad unit id, not by AdConfig; an entry is added on every load success, even one that
     * arrives after a timeout.
     */
    private Map<String, InterstitialAd> adMap = new HashMap<>();
    private static final String TAG = CustomAdMobInterstitialManager.class.getName();
    /**
     * Clone of the config in use; while it is non-null, calls with an unequal config are refused.
     */
    private AdConfig adMobAdConfig = null;

    public CustomAdMobInterstitialManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    public void fetchAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callback, Context context) {
        Logger.d(TAG + " cache Ad called !");
        final AdMobAdListener adListenerAdMob = new AdMobAdListener(adConfig);

        try {
            String adUnitId = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }
            // The first fetch clones its config as the lock; an unequal config is refused without
            // touching the cache.
            if (adMobAdConfig != null) {
                if (!adConfig.equals(adMobAdConfig)) {
                    callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                    return;
                }
            } else {
                adMobAdConfig = adConfig.clone();
            }

            // A cached, loaded ad answers at once with 0 and no new load is started.
            InterstitialAd cachedAd = adMap.get(getAdUnitId(adConfig));
            if (cachedAd != null && cachedAd.isLoaded()) {
                callback.onSuccess((double) 0);
                return;
            } else {
                // Each load answers the fetch that made it.
                adListenerAdMob.callback = callback;
                final InterstitialAd interstitialAd = new InterstitialAd(context);

                interstitialAd.setAdUnitId(adUnitId);

                adListenerAdMob.setAdUnitID(adUnitId);
                adListenerAdMob.setInterstitialAd(interstitialAd);

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // request for an Ad
                        final AdRequest.Builder builder = new AdRequest.Builder();
                        if (testDeviceId != null && testDeviceId.length() > 0) {
                            List<String> testDeviceList = Arrays.asList(testDeviceId.split(","));
                            for (String test_device_id : testDeviceList) {
                                Logger.d(TAG + " Test Device Id for AdMob: " + test_device_id);
                                builder.addTestDevice(test_device_id);
                            }
                            final AdRequest adRequest = builder.build();
                            interstitialAd.loadAd(adRequest);
                        } else {
                            interstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                        interstitialAd.setAdListener(adListenerAdMob);
                    }
                });
                // Reopens the gate so this fetch's listener can answer.
                isTimedOut = false;
            }
        } catch (Throwable throwable) {
            adMobAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad Failed", throwable);
            callback.onFailure("Ad Caching Failed");
        }
    }

    /**
     * Shows only an ad already loaded for the resolved id; a missing or unloaded ad has its entry
     * dropped, the lock released and a failure reported. Display and close are reported through
     * the listener, not here.
     */
    public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " show Interstitial called!!");
        String adUnitId = "";
        try {
            InterstitialAd interstitialAd;
            adUnitId = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitId)) {
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !", failureCallback);
                return;
            }
            // Same lock as in fetchAd: another config is refused, and if no lock is held this call
            // takes one.
            if (adMobAdConfig != null) {
                if (!adConfig.equals(adMobAdConfig)) {
                    failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                    return;
                }
            } else {
                adMobAdConfig = adConfig.clone();
            }
            interstitialAd = adMap.get(adUnitId);
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                Logger.d(TAG + " No Ad is currently available !");
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !", failureCallback);
                return;
            }
        } catch (Throwable throwable) {
            // Any error, including one thrown by show, drops the entry and releases the lock.
            adMap.remove(adUnitId);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    /**
     * Releases the config lock before reporting, so the caller can fetch with any config
     * afterwards.
     */
    private void requestFailed(final String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        adMobAdConfig = null;
        failureCallback.onFailure(reason);
    }


    /**
     * True only for a loaded ad cached under the resolved id; a config other than the locked one,
     * or any error, gives false.
     */
    public boolean isInterstitialAvailable(final AdConfig adConfig) {
        boolean isAvailable = false;
        try {
            String adUnitId = getAdUnitId(adConfig);

            // The lock is checked only when an id resolves; an empty id goes straight to the map
            // lookup.
            if (!TextUtils.isEmpty(adUnitId) && adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }

            InterstitialAd interstitialAd = adMap.get(getAdUnitId(adConfig));
            // check if ads are available and return them
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                Logger.d(TAG + " ad is available and ready !!");
                return true;
            }
        } catch (Throwable throwable) {
            Logger.printStackTrace(TAG + " Failed to find availability", throwable);
        }
        return isAvailable;
    }

    /**
     * Reads extra_param, then its screens_mapping_data, then the entry for the screen name, each
     * as JSON. non_incent 1 yields the trimmed network_screen; any other value returns "" without
     * fallback. Otherwise an empty or unparseable mapping falls back to the screen name.
     */
    private String getAdUnitId(AdConfig adConfig) {
        String adUnitId = "";
        if (adNetworkInfo.getCustomData().containsKey("extra_param")) {
            String extraParams = adNetworkInfo.getCustomData().get("extra_param");
            if (!TextUtils.isEmpty(extraParams)) {
                try {
                    JSONObject jsonObject = new JSONObject(extraParams);
                    String mapping = jsonObject.optString("screens_mapping_data");
                    JSONObject mappingObj = new JSONObject(mapping);
                    String mapData = mappingObj.optString(adConfig.screenName);
                    if (!TextUtils.isEmpty(mapData)) {
                        JSONObject mapObject = new JSONObject(mapData);
                        if (mapObject.optInt("non_incent") == 1) {
                            adUnitId = mapObject.optString("network_screen", "").trim();
                        } else {
                            Logger.d(TAG + " Failed.Requesting rewarded interstitial from admob.");
                            return adUnitId;
                        }
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
                }
            }
        }
        if (adUnitId.length() == 0) {
            adUnitId = adConfig.screenName;
        }
        return adUnitId;
    }

    /**
     * Stops listener reports for the pending fetch and releases the lock; a load that succeeds
     * later still caches its ad.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;

        adMobAdConfig = null;
        Logger.e(TAG + " Time Out In Fetching Ad");
    }

    /**
     * One instance per fetch that starts a load, holding that fetch's config, id, ad and callback;
     * the callback is nulled after its first answer, so it is answered at most once.
     */
    private class AdMobAdListener extends AdListener {

        private AdConfig adConfig;
        private String adUnitID = "";
        private InterstitialAd interstitialAd = null;
        private Callbacks.WithSuccessAndFailure<Double, String> callback;

        AdMobAdListener(final AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void setAdUnitID(String adUnitID) {
            this.adUnitID = adUnitID;
        }

        void setInterstitialAd(InterstitialAd interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // A failure releases the lock but leaves adMap unchanged.
            if (!CustomAdMobInterstitialManager.this.isTimedOut && callback != null) {
                callback.onFailure("Ad Load Failed ! " + errorCode);
                callback = null;
                adMobAdConfig = null;
            }
        }

        @Override
        public void onAdLoaded() {

            Logger.d(TAG + " onAdLoadSucceeded !");

            // Cached before the gate check, so an ad that arrives after a timeout is still
            // available to showAd.
            CustomAdMobInterstitialManager.this.adMap.put(this.adUnitID, this.interstitialAd);
            if (!CustomAdMobInterstitialManager.this.isTimedOut && callback != null) {
                callback.onSuccess((double) 0);
                callback = null;
            }
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdOpened() {
            Logger.d(TAG + " onAdOpened !");
            AdManager.getInstance().adDisplayed(this.adConfig, adNetworkInfo);
        }

        @Override
        public void onAdClosed() {
            Logger.d(TAG + " onAdClosed !");
            // The shown ad is unmapped so the next fetch for this id loads a new one; AdManager is
            // told the ad completed and then closed, and the lock is released last.
            CustomAdMobInterstitialManager.this.adMap.remove(this.adUnitID);
            AdManager.getInstance().adCompleted(this.adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(this.adConfig, adNetworkInfo);
            adMobAdConfig = null;
        }

    }
}
