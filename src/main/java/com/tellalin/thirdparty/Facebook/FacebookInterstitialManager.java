/*
 * Loads and shows Facebook Audience Network interstitials for one AdConfig at a time, keeping
 * loaded ads in adMap keyed by AdConfig. facebookAdConfig works as a claim: the first fetchAd or
 * showAd clones its config into it, and calls with any other config fail. Dismissal, a load error,
 * a failed show, a timeout or a missing placement release the claim. fetchAd answers at once when
 * a loaded ad is cached; otherwise it starts a load whose FacebookAdListener stores the ad and
 * answers the callback once. notifyCachingTimeout sets the shared isTimedOut flag so a late load
 * or error no longer reaches the callback.
 */
package com.tellalin.thirdparty.Facebook;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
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

public class FacebookInterstitialManager {

    private static final String TAG = FacebookInterstitialManager.class.getName();
    /**
     * Loaded ads by the AdConfig that fetched them. onAdLoaded fills it even after a timeout, and
     * it is emptied on dismissal or a failed show.
     */
    private Map<AdConfig, InterstitialAd> adMap = new HashMap<>();
    /**
     * Clone of the config that currently owns this manager; null means any config may claim it.
     */
    private AdConfig facebookAdConfig;
    /**
     * Comma-separated ids, registered as test devices before each load; an empty or null value
     * skips that step.
     */
    private String testDeviceId = "";
    private AdNetworkInfo adNetworkInfo;
    /**
     * Gate for the pending fetch callbacks. True means they have been abandoned, so later load and
     * error events must not call them.
     */
    private boolean isTimedOut;

    public FacebookInterstitialManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    /**
     * Fails at once when another config holds the claim. Otherwise this config claims the manager,
     * and an empty placement drops the claim again. The context must be an Activity, since the
     * load is posted to its UI thread; any other context throws ClassCastException, which the
     * catch turns into a failure.
     */
    public void fetchAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, Context context) {
        Logger.d(TAG + " cache Ad called !");
        FacebookAdListener adListener = new FacebookAdListener(adConfig);
        try {
            if (facebookAdConfig != null && !adConfig.equals(facebookAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            } else {
                if (facebookAdConfig == null) {
                    facebookAdConfig = adConfig.clone();
                }
                final String placementId = getPlacementId(adConfig);
                if (TextUtils.isEmpty(placementId)) {
                    facebookAdConfig = null;
                    callback.onFailure("Ad Caching Failed");
                } else {
                    InterstitialAd ad = adMap.get(adConfig);
                    // A cached loaded ad answers success without a new request and keeps the claim
                    // in place.
                    if (ad != null && ad.isAdLoaded()) {
                        callback.onSuccess(0D);
                    } else {
                        // Kept for the listener, so each load answers the fetch that made it.
                        adListener.callback = callback;
                        final InterstitialAd interstitialAd = new InterstitialAd(context, placementId);
                        interstitialAd.setAdListener(adListener);
                        adListener.setInterstitialAd(interstitialAd);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (testDeviceId != null && testDeviceId.length() > 0) {
                                    // For example "a, b" gives the ids "a" and " b", since split
                                    // does not trim.
                                    List<String> testDeviceIdList = Arrays.asList(testDeviceId.split(","));
                                    for (String deviceId : testDeviceIdList) {
                                        Logger.d(TAG + " Test Device Id for Facebook Ad: " + deviceId);
                                    }
                                    AdSettings.addTestDevices(testDeviceIdList);
                                }
                                interstitialAd.loadAd();
                            }
                        });
                        // Cleared for each new load, so that this load's events reach the callback
                        // after an earlier timeout or caught failure set the flag.
                        isTimedOut = false;
                    }
                }
            }
        } catch (Throwable t) {
            facebookAdConfig = null;
            // Setting the flag stops listeners of a load already in flight from calling back after
            // this failure.
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad failed", t);
            callback.onFailure("Cache Ad Failed");
        }
    }

    /**
     * A missing placement or an unloaded ad both drop the cached entry and release the claim. A
     * wrong config fails but keeps the other config's claim.
     */
    public void showAd(final AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " Show interstitial called !");
        final String placementId = getPlacementId(adConfig);
        try {
            if (TextUtils.isEmpty(placementId)) {
                adMap.remove(adConfig);
                requestFailed("interstitial Not Available !", failureCallback);
            } else if (facebookAdConfig != null && !adConfig.equals(facebookAdConfig)) {
                failureCallback.onFailure("Fetch interstitial Failed. Wrong AdConfig.");
            } else {
                if (facebookAdConfig == null) {
                    facebookAdConfig = adConfig.clone();
                }
                InterstitialAd interstitialAd = adMap.get(adConfig);
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                } else {
                    Logger.d(TAG + " No interstitial is currently available !");
                    adMap.remove(adConfig);
                    requestFailed("Show interstitial failed", failureCallback);
                }
            }
        } catch (Throwable t) {
            adMap.remove(adConfig);
            requestFailed("Show interstitial failed", failureCallback);
        }
    }

    private void requestFailed(String failureReason, Callbacks.WithOnlyFailure<String> failureCallback) {
        facebookAdConfig = null;
        failureCallback.onFailure(failureReason);
    }

    /**
     * Returns true only for a loaded ad cached for this config. The wrong-config check applies
     * only when a placement resolves; otherwise adMap is consulted directly. Errors are logged and
     * read as unavailable.
     */
    public boolean isInterstitialAvailable(AdConfig adConfig) {
        boolean isAvailable = false;
        try {
            String placementId = getPlacementId(adConfig);
            if (!TextUtils.isEmpty(placementId) && facebookAdConfig != null && !adConfig.equals(facebookAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
            } else {
                InterstitialAd interstitialAd = adMap.get(adConfig);
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    Logger.d(TAG + " ad is available and ready !!");
                    isAvailable = true;
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }
        return isAvailable;
    }

    /**
     * Reads screens_mapping_data as JSON keyed by screen name, where each value is a JSON string
     * of its own. With non_incent 1 the trimmed network_screen is used, e.g.
     * {"non_incent":1,"network_screen":" p1 "} gives "p1". Any other non_incent returns empty,
     * which callers treat as no placement. A missing key, unparsable JSON or an empty
     * network_screen falls back to screenName.
     */
    private String getPlacementId(AdConfig adConfig) {
        String placementID = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    if (mapObj.optInt("non_incent") == 1) {
                        placementID = mapObj.optString("network_screen", "").trim();
                    } else {
                        Logger.d(TAG + " Failed.Requesting rewarded interstitial from facebook.");
                        // Rewarded screens get no placement and no screen name fallback
                        return placementID;
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (placementID.length() == 0) {
            placementID = adConfig.screenName;
        }
        return placementID;
    }

    /**
     * One listener is made per fetchAd call and bound to that call's config, ad and callback.
     * isTimedOut and facebookAdConfig stay the manager's shared fields.
     */
    private class FacebookAdListener implements InterstitialAdListener {

        private final AdConfig adConfig;
        private InterstitialAd interstitialAd = null;
        private Callbacks.WithSuccessAndFailure<Double, String> callback;

        FacebookAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void setInterstitialAd(InterstitialAd interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            Logger.d(TAG + " onInterstitialDisplayed !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            Logger.d(TAG + " onAdDismissed !");
            // Dismissal reports completion before closing, then frees the cache slot and the claim
            // so a new fetch can start.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            adMap.remove(adConfig);
            facebookAdConfig = null;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Answers at most once: the callback is nulled after use, and the shared timeout flag
            // silences it after notifyCachingTimeout.
            if (!isTimedOut && callback != null) {
                callback.onFailure(adError.getErrorMessage());
                callback = null;
                facebookAdConfig = null;
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.d(TAG + " onAdLoadSucceeded !");
            // Stored even after a timeout, so the ad still counts as available to later calls.
            adMap.put(adConfig, interstitialAd);
            if (!isTimedOut && callback != null) {
                callback.onSuccess(0D);
                callback = null;
            }
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }

    /**
     * Releases the claim and mutes the current load's callback; the load itself keeps running.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        Logger.e(TAG + " Time Out In Fetching Interstitial");
        facebookAdConfig = null;
    }
}
