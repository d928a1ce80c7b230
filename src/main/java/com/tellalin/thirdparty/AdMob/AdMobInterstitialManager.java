/*
 * Fetches and shows interstitial ads from the Google Mobile Ads library, keeping loaded ads in a
 * map keyed by resolved ad unit id. The manager binds to one config at a time: the first fetchAd
 * or showAd stores a clone in adMobAdConfig. Later fetch, show and availability calls with a
 * config not equal to it are refused. The binding is cleared by a thrown fetch error, a reported
 * load failure, a timeout, a show with no loaded ad, or the ad closing. fetchAd runs the load on
 * the UI thread of the passed Activity, and a listener made for each fetch stores the loaded ad
 * and answers that fetch. showAd displays the stored ad, and the listener's open and close events
 * report display, completion and closing to the AdManager singleton.
 */
package com.tellalin.thirdparty.AdMob;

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

public class AdMobInterstitialManager {

    private static final String TAG = AdMobInterstitialManager.class.getName();
    /**
     * Written in onAdLoaded, removed when the ad closes or when a show finds nothing ready.
     */
    private Map<String, InterstitialAd> adMap = new HashMap<>();
    private AdNetworkInfo adNetworkInfo;
    private boolean isTimedOut;
    private String testDeviceId = "";
    /**
     * Compared with equals; while non-null, every other config is turned away.
     */
    private AdConfig adMobAdConfig = null;

    public AdMobInterstitialManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    /**
     * The context must be an Activity: otherwise the cast below throws ClassCastException, which
     * the catch turns into a cleared binding and "Ad Caching Failed".
     */
    public void fetchAd(final AdConfig adConfig,
                        Callbacks.WithSuccessAndFailure<Double, String> callbacks,
                        Context context
    ) {
        Logger.d(TAG + " cache Ad called !");
        final String unitID;
        final AdMobAdListener adMobAdListener = new AdMobAdListener(adConfig);
        try {
            unitID = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(unitID)) {
                callbacks.onFailure("Ad Caching Failed");
            } else if (adMobAdConfig == null || adConfig.equals(adMobAdConfig)) {
                if(adMobAdConfig == null){
                    adMobAdConfig = adConfig.clone();
                }
                InterstitialAd ad = adMap.get(getAdUnitId(adConfig));
                // A loaded ad answers success with 0.0 and no new request.
                if (ad != null && ad.isLoaded()) {
                    callbacks.onSuccess(0.0);
                } else {
                    // Each load answers the fetch that made it.
                    adMobAdListener.callback = callbacks;
                    final InterstitialAd interstitialAd = new InterstitialAd(context);
                    interstitialAd.setAdUnitId(unitID);
                    adMobAdListener.setAdUnitID(unitID);
                    adMobAdListener.setInterstitialAd(interstitialAd);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            AdRequest adRequest;
                            AdRequest.Builder builder = new AdRequest.Builder();
                            if (testDeviceId != null && testDeviceId.length() > 0) {
                                List<String> testDevices = Arrays.asList(testDeviceId.split(","));
                                for (String deviceId : testDevices) {
                                    Logger.d(TAG + " Test Device Id for AdMob: " + deviceId);
                                    builder.addTestDevice(deviceId);
                                }
                                adRequest = builder.build();
                                interstitialAd.loadAd(adRequest);
                            } else {
                                adRequest = new AdRequest.Builder().build();
                                interstitialAd.loadAd(adRequest);
                            }
                            // The listener is attached inside the runnable, just after loadAd, so
                            // both happen on the UI thread.
                            interstitialAd.setAdListener(adMobAdListener);
                        }
                    });
                    // Cleared on the calling thread, which may run before the posted load does.
                    isTimedOut = false;
                }
            } else {
                callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            }
        } catch (Throwable e) {
            adMobAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            callbacks.onFailure("Ad Caching Failed");
        }
    }

    /**
     * Failures here answer only the passed callback; success shows nothing more than the ad
     * itself.
     */
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " show Interstitial called !");
        String unitId = "";
        try {
            unitId = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(unitId)) {
                adMap.remove(unitId);
                failureCallback.onFailure("Ad Not Available !");
            } else if (adMobAdConfig == null || adConfig.equals(adMobAdConfig)) {
                if(adMobAdConfig == null){
                    adMobAdConfig = adConfig.clone();
                }
                InterstitialAd interstitialAd = adMap.get(unitId);
                if (null != interstitialAd && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Logger.d(TAG + " No Ad is currently available !");
                    adMap.remove(unitId);
                    // Clears the binding, so a different config can fetch next.
                    requestFailed("Ad Not Available !", failureCallback);
                }
            }else {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            }
        } catch (Throwable e) {
            // unitId is still "" if getAdUnitId threw.
            adMap.remove(unitId);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        adMobAdConfig = null;
        failureCallback.onFailure(msg);
    }

    /**
     * When the unit id is empty the config check is skipped and the lookup uses the "" key.
     */
    public boolean isInterstitialAvailable(AdConfig adConfig) {
        try {
            String unitId = getAdUnitId(adConfig);
            if(!TextUtils.isEmpty(unitId) && adMobAdConfig != null && !adConfig.equals(adMobAdConfig)){
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }else {
                InterstitialAd ad = adMap.get(getAdUnitId(adConfig));
                if (ad!= null && ad.isLoaded()) {
                    Logger.d(TAG + " ad is available and ready !");
                    return true;
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return false;
    }

    /**
     * Same resolution as in the banner manager: a non_incent other than 1 gives "", and a missing
     * entry, blank network_screen or bad JSON falls back to screenName.
     */
    private String getAdUnitId(AdConfig adConfig) {
        String adUnit = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject map = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = map.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject obj = new JSONObject(mapData);
                    if (obj.optInt("non_incent") == 1) {
                        adUnit = obj.optString("network_screen", "").trim();
                    } else {
                        Logger.d(TAG + " Failed.Requesting rewarded interstitial from admob.");
                        return adUnit;
                    }
                }
            } catch (Exception ex) {
                Logger.printStackTrace(TAG +" Invalid Mapping Json" , ex);
            }
        }
        if (adUnit.length() == 0) {
            adUnit = adConfig.screenName;
        }
        return adUnit;
    }


    /**
     * Unbinds the config as well, so another config can be fetched after a timeout.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        adMobAdConfig = null;
        Logger.e(TAG + " Time Out In Fetching Ad");
    }

    /**
     * One instance per fetchAd, tied to that fetch's unit id, ad and callback.
     */
    private class AdMobAdListener extends AdListener {

        private String adUnitID;
        private InterstitialAd interstitialAd;
        private AdConfig adConfig;
        private Callbacks.WithSuccessAndFailure<Double, String> callback;

        AdMobAdListener(AdConfig adConfig) {
            adUnitID = "";
            interstitialAd = null;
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
            // Nulling the callback makes each fetch answered at most once; a failure after a
            // timeout is ignored.
            if (!isTimedOut && callback != null) {
                callback.onFailure("Ad Load Failed ! " + errorCode);
                callback = null;
                adMobAdConfig = null;
            }
        }

        @Override
        public void onAdLoaded() {
            Logger.d(TAG + " onAdLoadSucceeded !");
            // Stored even after a timeout, so a late load still makes isInterstitialAvailable true
            // and showAd can use it.
            adMap.put(adUnitID, this.interstitialAd);
            if (!isTimedOut && callback != null) {
                callback.onSuccess(0.0);
                callback = null;
            }
        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdOpened() {
            Logger.d(TAG +" onAdOpened !");
            // Reports display to the AdManager singleton with the config this listener was made
            // for.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onAdClosed() {
            Logger.d(TAG + " onAdClosed !");
            // The closed ad is unmapped, so a new fetchAd is needed before the next show.
            adMap.remove(adUnitID);
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            adMobAdConfig = null;
        }
    }
}
