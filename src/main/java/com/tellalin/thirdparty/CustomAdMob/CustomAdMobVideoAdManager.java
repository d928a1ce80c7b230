/*
 * Loads and shows rewarded videos from the Google Mobile Ads SDK for one ad network entry, keeping
 * loaded videos in a map keyed by ad unit id. fetchAd resolves the unit id, pins the first
 * accepted AdConfig and starts a load whose AdMobAdListener stores the video and answers the
 * caller once. showAd plays a stored video, and isVideoAvailable checks for one. The pinned
 * config, the latest fetch callback and the timeout flag are shared by the manager and every
 * listener, and are reset on failure, timeout or close so another config can be accepted.
 */
package com.tellalin.thirdparty.CustomAdMob;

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

public class CustomAdMobVideoAdManager {
    private static final String TAG = CustomAdMobVideoAdManager.class.getName();

    /**
     * Filled only by AdMobAdListener when a load succeeds; entries leave when their video closes
     * or a show finds nothing loaded.
     */
    private Map<String, RewardedVideoAd> adMap = new HashMap<>();
    private String testDeviceId = "";

    /**
     * Holds only the callbacks of the most recent fetch that started a load, so any listener that
     * reports success or failure answers that caller.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Clone of the first accepted config; while set, calls with an unequal config are refused.
     */
    private AdConfig adMobAdConfig = null;
    /**
     * Once true, listeners stop calling back, so each load answers the caller at most once and a
     * timed-out load stays silent.
     */
    private boolean isTimedOut;
    private AdNetworkInfo adNetworkInfo;

    public CustomAdMobVideoAdManager(AdNetworkInfo networkInfo, String testDeviceID) {
        this.adNetworkInfo = networkInfo;
        this.testDeviceId = testDeviceID;

    }

    /**
     * Answers at once if the unit id is empty, the config conflicts with the pinned one or a video
     * is already loaded; otherwise the answer comes later from the listener or not at all after a
     * timeout.
     */
    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks, Context applicationContext) {
        Logger.d(TAG + " cache Ad called !");
        AdMobAdListener adMobAdListener = new AdMobAdListener(adConfig);
        try {

            final String adUnitID = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitID)) {
                callbacks.onFailure("Ad Caching Failed");
            } else if (adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                // The pin is left in place here, so the conflicting caller cannot clear it.
                callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");

            } else {

                // Pinned before loading so the listener's failure path and notifyCachingTimeout
                // have a config to clear.
                if (adMobAdConfig == null)
                    adMobAdConfig = adConfig.clone();

                RewardedVideoAd rewardedVideoAd = adMap.get(getAdUnitId(adConfig));

                // Success value is always 0; no reward amount is known at fetch time.
                if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                    // The video has already been cached. Returning success.
                    callbacks.onSuccess(0d);
                } else {
                    // Start caching a new video.

                    callback = callbacks;
                    // A new listener is built for each call, so each load records its own unit id
                    // and video.
                    RewardedVideoAd videoAd = MobileAds.getRewardedVideoAdInstance(applicationContext);
                    adMobAdListener.setAdUnitID(adUnitID);
                    adMobAdListener.setVideoAd(videoAd);
                    AdRequest.Builder builder = new AdRequest.Builder();
                    // The id may list several devices separated by commas, each added as a test
                    // device.
                    if (testDeviceId != null && testDeviceId.length() > 0) {
                        List<String> testDevice = Arrays.asList(testDeviceId.split(","));
                        // Loop over the List
                        for (String toSet : testDevice) {
                            Logger.d(TAG + " Test Device Id for AdMob: " + toSet);
                            builder.addTestDevice(toSet);
                        }
                        AdRequest request = builder.build();
                        videoAd.loadAd(adUnitID, request);

                    } else
                        videoAd.loadAd(adUnitID, new AdRequest.Builder().build());

                    // Cleared only after the load is started, re-arming the listener's single
                    // callback.
                    isTimedOut = false;
                    videoAd.setRewardedVideoAdListener(adMobAdListener);


                }
            }
        } catch (Throwable t) {
            // Unpins the config and sets the flag so any listener event from this attempt stays
            // silent.
            adMobAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad Failed ", t);
            callbacks.onFailure("Ad Caching Failed");
        }
    }

    /**
     * On success nothing is called back; display and close are reported to AdManager by the
     * listener.
     */
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {

        Logger.d(TAG + " show Interstitial called !");
        String adUnitID = "";
        try {
            adUnitID = getAdUnitId(adConfig);
            // Empty only when the mapping marks the screen non-rewarded or the screen name is
            // itself empty.
            if (TextUtils.isEmpty(adUnitID)) {
                adMap.remove(adUnitID);
                requestFailed("Ad Not Available !", failureCallback);

            } else if (adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            } else {
                if (adMobAdConfig == null)
                    adMobAdConfig = adConfig.clone();
                RewardedVideoAd rewardedVideoAd = adMap.get(adUnitID);

                if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                } else {
                    Logger.d(TAG + " No Ad is currently available!!");
                    adMap.remove(adUnitID);
                    requestFailed("Ad Not Available !", failureCallback);
                }
            }
        } catch (Throwable e) {
            adMap.remove(adUnitID);
            requestFailed("Ad Not Available !", failureCallback);

        }
    }

    /**
     * Unpins the config so the next fetch may use any config.
     */
    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        adMobAdConfig = null;
        failureCallback.onFailure(reason);
    }


    /**
     * A conflicting config only logs and returns false; an empty unit id skips that check and
     * looks up the map directly.
     */
    public boolean isVideoAvailable(AdConfig adConfig) {

        boolean isAvailable = false;

        try {

            final String adUnitId = getAdUnitId(adConfig);
            if (!TextUtils.isEmpty(adUnitId) && adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
            } else {

                RewardedVideoAd rewardedVideoAd = adMap.get(getAdUnitId(adConfig));

                if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                    isAvailable = true;
                    Logger.d(TAG + " ad is available and ready !!");
                }

            }
        } catch (Throwable t) {

            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }


        return isAvailable;
    }


    /**
     * Reads extra_param as JSON, then its screens_mapping_data string as JSON, then the entry for
     * the screen name. For example an entry with incent 1 and network_screen " abc " gives "abc";
     * a missing entry, blank network_screen or parse error falls back to the screen name.
     */
    private String getAdUnitId(AdConfig adConfig) {
        String adUnitId = "";

        if (adNetworkInfo.getCustomData().containsKey("extra_param")) {

            String jsonParam = adNetworkInfo.getCustomData().get("extra_param");

            if (!TextUtils.isEmpty(jsonParam)) {

                try {
                    JSONObject obj = new JSONObject(jsonParam);

                    String mappingData = obj.optString("screens_mapping_data");

                    JSONObject mapObj = new JSONObject(mappingData);
                    String mapData = mapObj.optString(adConfig.screenName);

                    if (!TextUtils.isEmpty(mapData)) {

                        JSONObject object = new JSONObject(mapData);
                        int isRewarded = object.optInt("incent");

                        // Returns empty here, skipping the screen-name fallback, so fetch and show
                        // fail for non-rewarded screens.
                        if (isRewarded != 1) {
                            Logger.d(TAG + " Failed.Requesting non rewarded video from admob.");
                            return adUnitId;
                        }

                        adUnitId = object.optString("network_screen", "").trim();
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
     * Unpins the config; a video that still loads later is stored in adMap but the caller is not
     * answered.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        adMobAdConfig = null;
        Logger.e(TAG + " Time Out In Fetching Ad");
    }


    /**
     * One instance per load; it writes to the manager's map, pin and flag.
     */
    private class AdMobAdListener implements RewardedVideoAdListener {
        private final AdConfig adConfig;
        private String adUnitID = "";
        private RewardedVideoAd videoAd = null;

        AdMobAdListener(AdConfig config) {
            adConfig = config;
        }

        void setAdUnitID(String unitID) {
            adUnitID = unitID;
        }

        void setVideoAd(RewardedVideoAd rewardedVideoAd) {
            videoAd = rewardedVideoAd;
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            Logger.d(TAG + " onAdLoadSucceeded !!");
            // Stored before the flag check, so a video loaded after a timeout can still be shown.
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
            // Removing the entry and unpinning the config force a fresh fetch before the next
            // show; AdManager gets completed before closed.
            Logger.d(TAG + " onAdClosed !");
            adMap.remove(adUnitID);
            adMobAdConfig = null;
            isTimedOut = true;
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);

        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            // Gratifies only when the config asked for a reward, passing the SDK's reward amount.
            if (adConfig.isRewarded) {
                AdManager.getInstance().adGratified(adConfig, rewardItem.getAmount(), adNetworkInfo);
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            // Unpins the config so a retry may use another one.
            if (!isTimedOut) {
                adMobAdConfig = null;
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + errorCode);
            }
        }
    }
}
