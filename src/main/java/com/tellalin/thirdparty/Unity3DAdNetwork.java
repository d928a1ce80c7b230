/*
 * Adapts the Unity Ads SDK to the Tellalin AdNetwork interface, for video ads only. initNetwork
 * must run first with an Activity. It stores that Activity and the server-sent network info, reads
 * the game id and an optional reward amount, and registers one UnityListener with the SDK.
 * cacheAd, showAd and checkAdAvailability share the unityAdConfig field, which locks the adapter
 * to the first config seen until a failure or a finished ad clears it, and each maps the config's
 * screen to a Unity placement through getPlacementId. Playback outcomes come back through
 * UnityListener, which forwards display, skip, completion, close and reward events to AdManager.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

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
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.properties.SdkProperties;

import org.json.JSONObject;

@Keep
public class Unity3DAdNetwork implements AdNetwork {

    private static final String GAME_ID = "gameId";
    private static final String REWARD_AMOUNT = "rewardAmount";
    private static final String TAG = Unity3DAdNetwork.class.getName();
    /**
     * Config of the ad in flight. Null means none, so the next cache or show call may claim it; it
     * is cleared on failure and when an ad finishes.
     */
    private AdConfig unityAdConfig;
    private UnityListener listener;
    /**
     * Reward per rewarded ad, taken from the server's rewardAmount when present and 0.00
     * otherwise.
     */
    private double rewardValue = 0.00;
    private AdNetworkInfo adNetworkInfo;
    private Activity activity;

    public Unity3DAdNetwork() {
    }

    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        // Locks on the class rather than the instance because UnityAds is driven through static
        // calls, so two concurrent calls, even from different instances, cannot both pass the
        // isInitialized check.
        synchronized (Unity3DAdNetwork.class) {
            Logger.i(TAG + " Minimum Required Unity-Ads Version is 2.0, found: " + UnityAds.getVersion());
            // Returns before any field is set, so an instance that reaches this branch keeps a
            // null activity and adNetworkInfo.
            if (UnityAds.isInitialized()) {
                Logger.i(TAG + " Network already initialized !");
                return;
            }

            // UnityAds.show later needs an Activity, which is why it is required here and stored
            // for showAd.
            if (!(context instanceof Activity)) {
                Logger.e(TAG + " Init Configurations Error. Needs Activity context");
                return;
            }
            if (!sdkEnabled()) return;
            activity = (Activity) context;
            adNetworkInfo = info;

            try {
                if (!extrasAreValid()) {
                    throw new Exception("Unity3DAdNetwork Init Configurations Error!");
                }
                String gameId = (String) adNetworkInfo.getCustomData().get(GAME_ID);
                // The amount arrives as a string, so "5" parses to 5.0. A non-numeric value
                // throws, is caught below and skips SDK initialization.
                if (adNetworkInfo.getCustomData().containsKey(REWARD_AMOUNT))
                    rewardValue = Double.parseDouble((String) adNetworkInfo.getCustomData().get
                            (REWARD_AMOUNT));

                Logger.i(TAG + " Received data from server are GameId: " + gameId + ", RewardAmount:" +
                        rewardValue);
                // Test mode and debug mode both follow the single Tellalin debugging flag.
                boolean testMode = TellalinAds.Debugging.isEnabled();
                boolean debugMode = TellalinAds.Debugging.isEnabled();

                UnityAds.setDebugMode(debugMode);
                listener = new UnityListener();
                UnityAds.initialize(activity, gameId, listener, testMode);
                UnityAds.setListener(listener);
            } catch (Throwable e) {
                Logger.printStackTrace(TAG + " Init Configurations Error or SDK Error!", e);
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    private boolean sdkEnabled() {
        try {
            Class.forName("com.unity3d.ads.UnityAds");
        } catch (Throwable e) {
            Logger.e(TAG + " SDK not found");
            return false;
        }
        return true;
    }

    private boolean extrasAreValid() {
        return adNetworkInfo != null
                && adNetworkInfo.getCustomData() != null
                && adNetworkInfo.getCustomData().containsKey(GAME_ID);
    }

    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        try {
            Logger.i(TAG + " Cache Ad called !");
            // A config that differs from the one in flight is refused; an equal config or no prior
            // config proceeds. On the first call the clone becomes the locked config.
            if (unityAdConfig != null && !unityAdConfig.equals(config)) {
                callbacks.onFailure("Cache Ad Failed !");
            } else {
                if (unityAdConfig == null) {
                    unityAdConfig = config.clone();
                }
                String placementId = getPlacementId(config);
                // Succeeds only when the SDK is initialized and the placement already has an ad
                // ready, because this call requests no download itself. Any failure releases the
                // lock so another config can try.
                if (SdkProperties.isInitialized() && UnityAds.isReady(placementId)) {
                    // Success always reports 0.00, whatever the reward.
                    callbacks.onSuccess(0.00);
                } else {
                    callbacks.onFailure("Ad Caching Failed");
                    unityAdConfig = null;
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Cache Ad failed ", e);
            unityAdConfig = null;
            callbacks.onFailure("Ad Caching Failed");
        }
    }

    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        try {
            Logger.i(TAG + " Play Ad called !");
            // Uses the same lock rule as cacheAd. A rejection goes through requestFailed, which
            // also clears the lock.
            if (unityAdConfig != null && !unityAdConfig.equals(config)) {
                requestFailed("Invalid AdConfig", failureCallback);
            } else {
                if (unityAdConfig == null) {
                    unityAdConfig = config.clone();
                }
                String placementId = getPlacementId(config);
                if (UnityAds.isReady(placementId)) {
                    // The listener must get the config before show so that start and finish events
                    // are reported against it. On success failureCallback is not called and the
                    // outcome arrives through the listener.
                    listener.setConfig(unityAdConfig);
                    UnityAds.show(activity, placementId);
                } else {
                    Logger.i(TAG + " No Rewarded Ad is currently available !");
                    requestFailed("Ad Not Available !", failureCallback);
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Play Ad Failed", e);
            requestFailed("Play Ad Failed !", failureCallback);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    /**
     * Read-only check: unlike cacheAd it never sets or clears unityAdConfig. Success passes null
     * because this network has no campaign object, and every non-ready path, including exceptions,
     * falls through to the single onFailure below.
     */
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        try {
            if (unityAdConfig == null || unityAdConfig.equals(config)) {
                String placementId = getPlacementId(config);
                if (UnityAds.isReady(placementId)) {
                    callbacks.onSuccess(null);
                    return;
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        callbacks.onFailure("Ad not available");
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // This network offers no banners, so every banner load fails at once.
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {

    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // For example, a rewarded config with rewardAmount "5" gives 5.0, and a non-rewarded
        // config gives 0.00.
        return adConfig.isRewarded ? rewardValue : 0.00;
    }

    @Override
    public boolean supportsAdConfig(AdConfig config) {
        // Only the VIDEO format is accepted; cache and show assume this.
        return AdFormat.VIDEO == config.adFormat;
    }

    @Override
    public boolean isInitialised() {
        return UnityAds.isInitialized();
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
        return true;
    }

    private class UnityListener implements IUnityAdsListener {

        /**
         * Set by showAd just before show. It stays after the ad finishes, until the next showAd
         * replaces it.
         */
        private AdConfig config;

        public void setConfig(AdConfig config) {
            this.config = config;
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            Logger.i(TAG + unityAdsError.name() + ": " + message);
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            Logger.i(TAG + " Ad Finished, state is: " + finishState.name());
            // Releases the lock before events are dispatched, so AdManager may start the next
            // cache or show from inside these callbacks.
            unityAdConfig = null;
            // ERROR is reported as a skip, like SKIPPED; either way the ad is closed. Only other
            // states count as completed and can gratify.
            if (finishState == UnityAds.FinishState.SKIPPED || finishState == UnityAds.FinishState.ERROR) {
                AdManager.getInstance().adSkipped(config, adNetworkInfo);
                AdManager.getInstance().adClosed(config, adNetworkInfo);
            } else {
                AdManager.getInstance().adCompleted(config, adNetworkInfo);
                AdManager.getInstance().adClosed(config, adNetworkInfo);
                // config is null for an ad shown past the adapter (the app's own UnityAds.show).
                if (config != null && config.isRewarded)
                    AdManager.getInstance().adGratified(config, rewardValue, adNetworkInfo);
            }
        }

        @Override
        public void onUnityAdsReady(String placementId) {
            Logger.i(TAG + " Ad is Ready for placement id: " + placementId);
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            Logger.i(TAG + " Ad is Ready for placement id: " + placementId);
            // Uses the config set by showAd, which is null if no showAd has run on this adapter.
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }
    }

    // Looks up the Unity placement mapped to the screen; falls back to the screen name itself.
    private String getPlacementId(AdConfig config) {
        // The incent-mismatch branches return this empty value directly and skip the screen-name
        // fallback at the end.
        String placementId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject((String) adNetworkInfo.getCustomData()
                        .get("screens_mapping_data"));
                // Mapping JSON keyed by screen name, for example
                // {"main":{"incent":1,"network_screen":"rv"}}. For a rewarded config on screen
                // "main" this yields placement "rv".
                String mapData = mappingObject.optString(config.screenName);
                if (TextUtils.isEmpty(mapData)) {
                } else {
                    JSONObject mapObj = new JSONObject(mapData);

                    // incent must match the request: 1 for a rewarded config and 0 for a
                    // non-rewarded one. A missing incent reads as 0.
                    int incent = mapObj.optInt("incent");
                    if (config.isRewarded) {
                        if (incent != 1) {
                            Logger.e(TAG + " Failed. Dashboard setting and adconfig request not matching" +
                                    ".");
                            return placementId;
                        } else {
                            placementId = mapObj.optString("network_screen", "").trim();
                        }
                    } else {
                        if (incent != 0) {
                            Logger.e(TAG + " Failed. Dashboard setting and adconfig request not matching" +
                                    ".");
                            return placementId;
                        } else {
                            placementId = mapObj.optString("network_screen", "").trim();
                        }
                    }
                }
            } catch (Exception e) {
                // Malformed JSON is logged, and the screen-name fallback below then applies.
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }

        // For example, with no mapping entry for screen "main", the placement id becomes "main".
        if (placementId.length() == 0)
            placementId = config.screenName;

        return placementId;
    }

    /**
     * Every showAd failure goes through here so that the lock is released before the caller is
     * told.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        unityAdConfig = null;
        failureCallback.onFailure(msg);
    }
}
