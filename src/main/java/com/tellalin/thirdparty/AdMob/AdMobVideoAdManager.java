/*
 * Caches and shows rewarded videos from the Google Mobile Ads SDK, keyed by an ad unit ID that
 * getAdUnitId resolves from the network's screen-mapping JSON or, failing that, from the screen
 * name. fetchAd starts a load and stores the fetch callback, and the inner listener puts the
 * loaded video into adMap and answers that callback once, guarded by isTimedOut.
 * notifyCachingTimeout, a load failure and the close event also set isTimedOut. adMobAdConfig pins
 * the manager to the first AdConfig it sees, and other configs are refused until a failure,
 * timeout or close resets it to null. showAd and isVideoAvailable only read adMap, and the close
 * event removes the shown video and reports completion and closing to AdManager.
 */
package com.tellalin.thirdparty.AdMob;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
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

public class AdMobVideoAdManager {

    /**
     * callback for Fetch Ads
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;

    private static final String TAG = AdMobVideoAdManager.class.getName();
    /**
     * Entries are added only by onRewardedVideoAdLoaded, and removed on close or when showAd finds
     * no loaded video.
     */
    private Map<String, RewardedVideoAd> adMap = new HashMap<>();
    /**
     * Comma-separated and not trimmed, so "A,B" adds two test devices, A and B.
     */
    private String testDeviceId = "";
    private AdNetworkInfo adNetworkInfo;
    /**
     * Null means no config is pinned, and the next fetch or show pins its own.
     */
    private AdConfig adMobAdConfig = null;
    /**
     * True once the current load has been answered, has timed out or the ad has closed; the
     * listener reports load results only while it is false.
     */
    private boolean isTimedOut;

    public AdMobVideoAdManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    /**
     * Fails at once on an empty unit ID or a config other than the pinned one, and succeeds at
     * once if a loaded video is cached for the unit. Otherwise it starts a load whose outcome
     * arrives later through AdMobAdListener, and the callback is not answered here.
     */
    public void fetchAd(AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callback, final Context context) {
        Logger.d(TAG + " cache Ad called !");
        AdMobAdListener admobAdListener = new AdMobAdListener(adConfig);
        try {
            String adUnitID = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitID)) {
                callback.onFailure("Ad Caching Failed");
            } else {
                if (adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                    callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                } else {
                    if (adMobAdConfig == null) {
                        adMobAdConfig = adConfig.clone();
                    }
                    RewardedVideoAd video = adMap.get(getAdUnitId(adConfig));
                    // A new load is needed when nothing is cached for this unit or the cached
                    // instance is no longer loaded.
                    if (video == null || !video.isLoaded()) {
                        this.callback = callback;
                        RewardedVideoAd videoAd = MobileAds.getRewardedVideoAdInstance(context);
                        admobAdListener.setAdUnitID(adUnitID);
                        admobAdListener.setVideoAd(videoAd);
                        AdRequest.Builder builder = new AdRequest.Builder();
                        AdRequest adRequest = null;
                        // A null or empty testDeviceId sends a plain request.
                        if (testDeviceId != null && testDeviceId.length() > 0) {
                            List<String> testDeviceIdList = Arrays.asList(testDeviceId.split(","));
                            for (String deviceId : testDeviceIdList) {
                                Logger.d(TAG + " Test Device Id for AdMob: " + deviceId);
                                builder = builder.addTestDevice(deviceId);
                            }
                            adRequest = builder.build();
                            videoAd.loadAd(adUnitID, adRequest);
                        } else {
                            videoAd.loadAd(adUnitID, new AdRequest.Builder().build());
                        }
                        // Cleared only after loadAd returns, so a load that throws reaches the
                        // catch, which sets the flag instead.
                        isTimedOut = false;
                        videoAd.setRewardedVideoAdListener(admobAdListener);
                    } else {
                        callback.onSuccess(0d);
                    }
                }
            }
        } catch (final Throwable e) {
            adMobAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad Failed", e);
            callback.onFailure("Ad Caching Failed");
        }

    }

    /**
     * Every failure goes through requestFailed, which also unpins the config, except a config
     * mismatch, which leaves the pin in place.
     */
    public void showAd(final AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback) {
        Logger.d(TAG + " show Interstitial called !");
        String adUnitID = "";
        try {
            adUnitID = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitID)) {
                adMap.remove(adUnitID);
                requestFailed("Ad Not Available !", callback);
            } else {
                if (adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                    callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                } else {
                    if (adMobAdConfig == null) {
                        adMobAdConfig = adConfig.clone();
                    }
                    RewardedVideoAd videoAd = adMap.get(adUnitID);
                    if (videoAd != null && videoAd.isLoaded()) {
                        // Success is not reported here; opening and closing arrive as listener
                        // events that are forwarded to AdManager.
                        videoAd.show();
                    } else {
                        Logger.d(TAG + " No Ad is currently available !");
                        adMap.remove(adUnitID);
                        requestFailed("Ad Not Available !", callback);
                    }
                }
            }
        } catch (final Throwable ignored) {
            adMap.remove(adUnitID);
            requestFailed("Ad Not Available !", callback);
        }
    }

    /**
     * Unpinning before reporting lets the next fetch or show pin a new config.
     */
    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> callback) {
        adMobAdConfig = null;
        callback.onFailure(reason);
    }

    /**
     * Returns false when the unit ID is non-empty and the config differs from the pinned one, and
     * false if anything throws; otherwise it returns true only when a loaded video is cached for
     * the unit.
     */
    public boolean isVideoAvailable(final AdConfig adConfig) {
        boolean isReady = false;
        try {
            String adUnitId = getAdUnitId(adConfig);
            if (!TextUtils.isEmpty(adUnitId) && adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
            } else {
                RewardedVideoAd videoAd = adMap.get(getAdUnitId(adConfig));
                if (videoAd != null && videoAd.isLoaded()) {
                    Logger.d(TAG + " ad is available and ready !!");
                    isReady = true;
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return isReady;
    }

    /**
     * The screen's value in the mapping object is read as a string and parsed again as JSON.
     * Example: {"incent":1,"network_screen":" unit1 "} gives "unit1". An incent other than 1
     * returns an empty ID, so callers fail. A missing entry, a blank network_screen or invalid
     * JSON falls back to screenName.
     */
    private String getAdUnitId(AdConfig adConfig) {
        String adUnitId = "";

        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(adConfig.screenName);

                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    if (mapObj.optInt("incent") == 1) {
                        adUnitId = mapObj.optString("network_screen", "").trim();
                    } else {
                        Logger.d(TAG + " Failed.Requesting non rewarded video from admob.");
                        return adUnitId;
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (adUnitId.length() == 0) {
            adUnitId = adConfig.screenName;
        }
        return adUnitId;
    }

    /**
     * Makes the listener ignore any later load result and unpins the config.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        adMobAdConfig = null;
        Logger.e(TAG + " Time Out In Fetching Ad");
    }

    /**
     * One is created per fetch and holds that fetch's unit ID, video instance and AdConfig, while
     * it reports through the manager's shared fields.
     */
    private class AdMobAdListener implements RewardedVideoAdListener {
        private String adUnitID = "";
        private RewardedVideoAd videoAd = null;
        private final AdConfig adConfig;

        AdMobAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void setAdUnitID(String adUnitID) {
            this.adUnitID = adUnitID;
        }

        void setVideoAd(RewardedVideoAd videoAd) {
            this.videoAd = videoAd;
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            Logger.d(TAG + " onAdLoadSucceeded !");
            // Stored even after a timeout, so a late load still becomes available to
            // isVideoAvailable and showAd although the callback is not answered.
            adMap.put(adUnitID, videoAd);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0d);
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Logger.d(TAG + " onAdOpened !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            Logger.d(TAG + " onAdClosed !");
            // The shown video is dropped, so the next fetch for this unit loads a new one;
            // completion is reported before closing.
            adMap.remove(adUnitID);
            adMobAdConfig = null;
            isTimedOut = true;
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            // Only rewarded configs pass the reward amount to AdManager.
            if (adConfig.isRewarded) {
                AdManager.getInstance().adGratified(adConfig, rewardItem.getAmount(), adNetworkInfo);
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            // A failure that comes after a timeout or after an earlier answer is dropped.
            if (!isTimedOut) {
                adMobAdConfig = null;
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + errorCode);
            }
        }
    }
}
