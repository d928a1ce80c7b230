/*
 * Adapts the NativeX monetization SDK to the AdNetwork interface. initNetwork checks that the SDK
 * classes load, reads an appId and an optional reward amount from the network's custom data, and
 * opens a session whose result arrives later through createSessionCompleted. cacheAd, showAd and
 * checkAdAvailability each turn the requested screen into a placement name with getPlacement, then
 * fetch, show or test that placement. The adConfig field marks the one config that has claimed the
 * cached ad: showing and availability succeed only for a config equal to it, and fetch failures,
 * timeouts and the end of a shown ad release it. Fetch listeners are kept per config in
 * listenerMap so that notifyCachingTimeout can reach them.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Network Class For NativeX
 */

@Keep
public class NativeXNetwork implements AdNetwork, SessionListener {

    private static final String TAG = NativeXNetwork.class.getName();
    private static final String APP_ID_KEY = "appId";
    /**
     * Optional custom-data key whose value is parsed into amount at init; getAdVC returns that
     * value for rewarded configs.
     */
    private static final String CURRENCY_KEY = "amount";
    /**
     * Stored by initNetwork before the activity check, because getSuitableActivity falls back to
     * it when AdManager has no assigned activity.
     */
    private Context context = null;
    /**
     * Init state: -1 means not started or failed, before or by the session, 0 means a session
     * was requested, and 1 means createSessionCompleted reported success. Only 1 counts as
     * initialised, but both 0 and 1 stop a repeat initNetwork call.
     */
    private int initialized = -1;
    /**
     * Set only once the SDK and activity checks pass; getPlacement reads its custom data on every
     * cache, show and availability call.
     */
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Clone of the config that claimed the current ad, or null when no config holds a claim. It is
     * only set while null, so the first config to cache wins until something clears it.
     */
    private AdConfig adConfig;
    /**
     * Reward value: 0 at start, set from custom data at init, and overwritten by the last reward
     * of each redeem in showAd.
     */
    private double amount=0;
    /**
     * Fetch listeners keyed by AdConfig, so lookups depend on AdConfig equality. An entry is added
     * when a fetch starts and removed on the listener's final event or its timeout.
     */
    private Map<AdConfig, AdListener> listenerMap=new HashMap<>();

    @Override
    public void initNetwork(Context ctx, AdNetworkInfo adNetworkInfo) {

        Logger.i(TAG + " init network called !");
        // Locking on the class object makes the state check and update one step, even across
        // instances.
        synchronized (NativeXNetwork.class) {
            if (initialized == 1 || initialized == 0) {
                Logger.i(TAG + " network already initialized or initializing !");
                return;
            }
            // Returning here leaves the state at -1, so a later call can try again once the SDK
            // classes are present.
            if (!sdkEnabled()) {
                Logger.i(TAG + "  Init Error !");
                return;
            }
            context = ctx;
            if (getSuitableActivity() == null) {
                Logger.i(TAG + " Activity Init Error!");
                return;
            }

            // SDK logging follows the Tellalin debugging switch.
            MonetizationManager.enableLogging(TellalinAds.Debugging.isEnabled());
            this.adNetworkInfo = adNetworkInfo;
            if (extrasAreValid()) {

                String appIdString = (String) this.adNetworkInfo.getCustomData().get(APP_ID_KEY);

                // The amount is optional; for example "2.5" becomes 2.5, while a value that fails
                // to parse is logged and leaves amount unchanged.
                if (this.adNetworkInfo.getCustomData().containsKey(CURRENCY_KEY)) {
                    try {
                        amount = Double.parseDouble((String) this.adNetworkInfo.getCustomData().get(CURRENCY_KEY));
                    } catch (Exception e) {
                        Logger.printStackTrace(TAG + " Could not parse currency", e);
                    }
                }
                // If createSession throws, the method returns with the state still -1, so init can
                // be retried.
                try {
                    MonetizationManager.createSession(ctx, appIdString, this);
                } catch (Throwable t) {
                    Logger.printStackTrace(TAG + " Init Configurations Error ", t);
                    return;
                }

                Logger.i(TAG + " network initialized !");
                Logger.i(TAG + " SDK version " + MonetizationManager.getSDKVersion());
                // Marks the session as requested; the move to 1 (or back to -1) comes from
                // createSessionCompleted.
                initialized = 0;

            } else {
                Logger.e(TAG + " Init Configurations Error !");
            }
        }
    }


    /**
     * Prefers the activity assigned in AdManager, then the stored context if it is an Activity,
     * otherwise null; every cache, show and availability path checks this first.
     */
    private Activity getSuitableActivity() {
        return AdManager.getInstance().getAssignedActivity() != null ? AdManager.getInstance().getAssignedActivity() : (
                context instanceof Activity ? (Activity) context : null);
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * All four classes must load, Gson included; any Throwable while loading one gives false.
     */
    private boolean sdkEnabled() {

        boolean enabled;
        try {
            Class.forName("com.nativex.monetization.MonetizationManager");
            Class.forName("com.nativex.monetization.enums.AdEvent");
            Class.forName("com.nativex.monetization.enums.NativeXAdPlacement");
            Class.forName("com.google.gson.Gson");
            enabled = true;
        } catch (Throwable throwable) {
            enabled = false;
            Logger.e(TAG + " SDK not found");
        }
        return enabled;
    }


    /**
     * Only checks that the appId key exists; the value itself is not checked.
     */
    private boolean extrasAreValid() {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(APP_ID_KEY);
    }



    /**
     * Success moves the state to 1. A failed session moves it back to -1, so a later initNetwork
     * call can try again.
     */
    @Override
    public void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String sessionId) {
        if (success) {
            initialized = 1;
        } else {
            initialized = -1;
        }
    }

    /**
     * Maps a screen name to a NativeX placement. For example, with mapping data
     * {"home":"{\"incent\":1,\"network_screen\":\"HomeReward\"}"}, a rewarded config on "home"
     * gets "HomeReward", a non-rewarded one gets "" (non_incent reads 0), and a screen with no
     * mapping keeps its own screen name.
     */
    private String getPlacement(AdConfig adConfig) {
        String mapped_screenName = "";

        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {

            try {

                // The mapping is a JSON string in custom data, and each screen's entry is read as
                // a string and parsed again as JSON.
                JSONObject networkMappingObject = new JSONObject((String) adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = networkMappingObject.optString(adConfig.screenName, "");
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int non_incent = mapObj.optInt("non_incent");
                    int incent = mapObj.optInt("incent");

                    // A matching entry whose network_screen is empty or blank still falls back to
                    // the screen name at the end.
                    if ((non_incent == 1 && !adConfig.isRewarded) || (incent == 1 && adConfig.isRewarded)) {
                        mapped_screenName = mapObj.optString("network_screen", "").trim();
                    } else {
                        // screen is mapped but not for this ad type: no placement
                        return mapped_screenName;
                    }
                }

            } catch (Exception e) {
                // Malformed JSON is logged and the screen name is used unchanged.
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }

        // No mapping or an empty mapped value means the screen name itself is the placement.
        if (mapped_screenName.length() == 0)
            mapped_screenName = adConfig.screenName;

        return mapped_screenName;
    }


    /**
     * If the placement is not ready, the config claims the ad when it is free and a fetch starts,
     * and the result comes through AdListener. If the placement is already ready, success is
     * reported at once unless a different config holds the claim.
     */
    @Override
    public void cacheAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {

        Logger.i(TAG + " caching called !");
        try {
            if (getSuitableActivity() != null) {
                String mapped_screenName = getPlacement(adConfig);

                if (!TextUtils.isEmpty(mapped_screenName)) {
                    if (!MonetizationManager.isAdReady(mapped_screenName)) {
                        // Only the first caller claims; a second config fetching at the same time
                        // does not replace the claim.
                        if (this.adConfig == null)
                            this.adConfig =  adConfig.clone();
                        AdListener listener = new AdListener(adConfig, callback);
                        // Registered so notifyCachingTimeout can find it; this replaces any
                        // earlier listener stored for an equal config.
                        listenerMap.put(adConfig,listener);
                        MonetizationManager.fetchAd(getSuitableActivity(), mapped_screenName, listener);
                    } else {
                        // A ready ad claimed by another config is refused, so one ad is not
                        // promised to two configs.
                        if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                            callback.onFailure( "Caching Failed.");
                        } else {
                            callback.onSuccess(0.0);
                            if(this.adConfig == null)
                                this.adConfig = adConfig.clone();
                        }
                    }
                } else {
                    callback.onFailure ("Caching Failed. Invalid placement.");

                }


            } else {
                callback.onFailure( "Caching Failed. Activity needed.");
            }

        } catch (Throwable t) {
            // Any Throwable drops the claim and this config's listener before failure is reported.
            this.adConfig =null;
            Logger.printStackTrace(TAG + " cache ad failed ", t);
            listenerMap.remove(adConfig);
            callback.onFailure("Caching Failed");

        }

    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    /**
     * Shows only when the placement is ready and the config equals the claimed one. The reward
     * listener is set before showReadyAd, so redeems during this show go to this config.
     */
    @Override
    public void showAd(final AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.i(TAG + "  show called !");
        try {
            if (getSuitableActivity() != null) {
                String mapped_screenName = getPlacement(adConfig);
                if (!TextUtils.isEmpty(mapped_screenName)) {
                    if (MonetizationManager.isAdReady(mapped_screenName) &&adConfig.equals(this.adConfig)) {
                        MonetizationManager.setRewardListener(new RewardListener() {

                            @Override
                            public void onRedeem(RedeemRewardData redeemRewardData) {
                                if (adConfig.isRewarded) {
                                    // The last reward in the list wins: rewards of 5 then 10 give
                                    // 10. This also changes what getAdVC returns later.
                                    amount = 0;
                                    for (Reward reward : redeemRewardData.getRewards())
                                        amount = reward.getAmount();
                                    AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
                                }
                            }

                        });
                        MonetizationManager.showReadyAd(getSuitableActivity(), mapped_screenName, new OnAdEventV2() {


                            @Override
                            public void onEvent(AdEvent event, AdInfo adInfo, String errorMessage) {
                                // ERROR, DISMISSED and EXPIRED release the claim and report a
                                // close, AD_CONVERTED releases it and reports completion, and
                                // DISPLAYED keeps the claim; other events are ignored.
                                switch (event) {
                                    case ERROR:
                                        Logger.i(TAG + " Error !");
                                        NativeXNetwork.this.adConfig = null;
                                        AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                                        break;
                                    case DISPLAYED:
                                        Logger.i(TAG + " onAdDisplayed !");
                                        AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
                                        break;
                                    case AD_CONVERTED: {
                                        Logger.i(TAG + " AD CONVERTED !");
                                        NativeXNetwork.this.adConfig = null;
                                        AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                                    }

                                    break;
                                    case DISMISSED:
                                        Logger.i(TAG + " onAdDismissed !");
                                        NativeXNetwork.this.adConfig = null;
                                        AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                                        break;
                                    case EXPIRED:
                                        Logger.i(TAG + " Expired !");
                                        NativeXNetwork.this.adConfig = null;
                                        AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                                        break;
                                }
                            }
                        });
                    } else {
                        requestFailed("Show Failed.Ad not available.",failureCallback);
                    }
                } else {
                    requestFailed("Show Failed.Invalid Placement.", failureCallback);
                }
            } else {
                requestFailed("Show Failed.Activity needed.",failureCallback);
            }
        } catch (Throwable t) {
            // A Throwable anywhere drops the claim, so a later cacheAd can claim again.
            this.adConfig = null;
            Logger.printStackTrace(TAG + " Play Ad Failed", t);
            requestFailed("Play Ad Failed !",failureCallback);
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Uses the same two tests as showAd. A missing activity, an empty placement or any Throwable
     * falls through to failure, and success carries no campaign object.
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        try {
            if (getSuitableActivity() != null) {
                String mapped_screenName = getPlacement(adConfig);

                if (!TextUtils.isEmpty(mapped_screenName)) {
                    if (MonetizationManager.isAdReady(mapped_screenName) &&adConfig.equals(this.adConfig)) {
                        callback.onSuccess(null);
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }

        callback.onFailure("Ad Not Available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // Banners are refused, matching supportsAdConfig.
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Does nothing if the listener has already finished and removed itself.
        if (listenerMap.get(adConfig)!=null) {
            listenerMap.get(adConfig).notifyTimeout();
        }

    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Non-rewarded configs always get 0.
        return adConfig.isRewarded?amount:0;
    }

    private void requestFailed(String failureMessage, Callbacks.WithOnlyFailure<String> failureCallback) {
        failureCallback.onFailure(failureMessage);
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Every format except branding and banner is accepted here, though AdListener later
        // rejects formats other than video and interstitial.
        return AdFormat.BRANDING != adConfig.adFormat && AdFormat.BANNER != adConfig.adFormat;
    }

    @Override
    public boolean isInitialised() {
        // A session that was requested but not yet confirmed (state 0) does not count.
        return initialized == 1;
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean cached) {
        return true;
    }

    /**
     * Reports one fetch result per cacheAd call. isTimedOut works as a done flag: whichever comes
     * first, the timeout or a final event, sets it, and later events do nothing.
     */
    private class AdListener implements OnAdEventV2 {

        private Callbacks.WithSuccessAndFailure<Double, String> callback;

        private AdConfig config;


        private boolean isTimedOut;

        /**
         * Does not call the callback; it only stops later events from reporting, drops the map
         * entry and releases the claim.
         */
        void notifyTimeout() {
            isTimedOut = true;
            Logger.i(TAG + " Time Out In Fetching Ad");
            listenerMap.remove(config);
            NativeXNetwork.this.adConfig =null;
        }

        AdListener(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
            this.config = adConfig;
            this.callback = callback;
        }


        @Override
        public void onEvent(AdEvent adEvent, AdInfo adInfo, String errorMessage) {
            switch (adEvent) {
                case FETCHED:
                    Logger.i(TAG + " onAdLoadSucceeded !");
                    if (!isTimedOut) {
                        isTimedOut = true;
                        // Passes for INTERSTITIAL, or for VIDEO whose ad will play audio; for
                        // example a VIDEO ad without audio, or any other format, fails and
                        // releases the claim.
                        if ((this.config.adFormat != AdFormat.VIDEO || !adInfo.willPlayAudio()) && this.config.adFormat !=AdFormat.INTERSTITIAL) {
                            callback.onFailure( "No Ad Available." +
                                                                    "  Invalid Ad Format");
                            NativeXNetwork.this.adConfig = null;
                            listenerMap.remove(config);

                        } else {
                            // On success the claim stays in place so showAd can use it.
                            callback.onSuccess(0d);
                            listenerMap.remove(config);
                        }
                    }
                    break;
                // Handled exactly like FETCHED.
                case ALREADY_FETCHED:
                    Logger.i(TAG + " already fetched !");
                    if (!isTimedOut) {
                        isTimedOut = true;
                        if ((this.config.adFormat != AdFormat.VIDEO || !adInfo.willPlayAudio()) && this.config.adFormat !=AdFormat.INTERSTITIAL) {
                            callback.onFailure( "No Ad Available. Invalid Ad Format");
                            NativeXNetwork.this.adConfig = null;
                            listenerMap.remove(config);

                        } else {
                            callback.onSuccess(0d);
                            listenerMap.remove(config);
                        }
                    }
                    break;
                // Both mean no ad: the claim is released and failure reported, once.
                case NO_AD:
                case ERROR:
                    if (!isTimedOut) {
                        isTimedOut = true;
                        NativeXNetwork.this.adConfig = null;
                        callback.onFailure( "No Ad Available");
                        listenerMap.remove(config);

                    }

                    break;
            }
        }
    }
 }
