/*
 * Adapts the Vungle publisher SDK to the AdNetwork interface so the ad manager can cache and play
 * video ads through it. initNetwork needs an Activity context and the SDK classes; it registers
 * this object for activity lifecycle callbacks and starts VunglePub on the UI thread with
 * placements read from the "screens_mapping_data" JSON. cacheAd, showAd and checkAdAvailability
 * map an AdConfig to a placement and share vungleAdConfig, a one-request slot: while it is held,
 * requests for a different config fail. The slot is freed on timeout, on failure and when an ad
 * ends. The inner listener turns SDK events into AdManager reports and answers a pending cache
 * request.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Registered as lifecycle callbacks so the SDK's pause, resume and listener setup follow the
 * activity class that initialised it.
 */
@Keep
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VungleNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = VungleNetwork.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Class name of the activity given to initNetwork; the lifecycle callbacks act only for
     * activities of this class, and it stays null until initNetwork passes the context and SDK
     * checks.
     */
    private String targetClassname = null;
    /**
     * Set true only inside the SDK's init success callback, which runs after initNetwork has
     * returned, so isInitialised reports false until then.
     */
    private boolean isInitialized = false; // Flag to track initialization
    private final VunglePub vunglePub;
    private VungleListener vungleListener;
    /**
     * Clone of the AdConfig whose ad is being cached or shown; null means the slot is free.
     */
    private AdConfig vungleAdConfig;
    /**
     * Set by notifyCachingTimeout and by the first availability update; once true, further
     * availability updates never reach cachingCallbacks until cacheAd resets it before loadAd.
     */
    private boolean isTimedOut;
    /**
     * Callbacks of the last cacheAd that had to call loadAd; answered later from
     * onAdAvailabilityUpdate.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> cachingCallbacks;

    public VungleNetwork() {
        vunglePub = VunglePub.getInstance();

    }

    @Override
    public void initNetwork(final Context context, AdNetworkInfo info) {
        Logger.i(TAG + " Init network called !");
        // Locks on the class, so initNetwork calls on any instance run one at a time; the SDK init
        // itself is posted to the UI thread and runs outside this lock.
        synchronized (VungleNetwork.class) {
            if (isInitialized) {
                Logger.i(TAG + " Network already initialized!!");
                return;
            }

            // The Activity is needed both to reach the Application for lifecycle registration and
            // for runOnUiThread.
            if (!(context instanceof Activity)) {
                Logger.e(TAG + " Init Configurations Error. Needs Activity context");
                return;
            }

            if (!sdkEnabled())
                return;

            adNetworkInfo = info;
            // Unregistering first keeps repeated initNetwork calls from registering this object
            // twice.
            targetClassname = ((Activity) context).getClass().getName();
            ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);

            // Returning here leaves the lifecycle callbacks registered while the network stays
            // uninitialised.
            if (adNetworkInfo == null || adNetworkInfo.getCustomData() == null || !adNetworkInfo.getCustomData().containsKey("appId")) {
                Logger.e(TAG + " Init Configurations Error !");
                return;
            }

            final String appId = (String) adNetworkInfo.getCustomData().get("appId");
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        vunglePub.init(context, appId, getPlacements(),
                                new VungleInitListener() {
                                    @Override
                                    public void onSuccess() {
                                        // The event listener is created only here, so
                                        // vungleListener is null until init succeeds.
                                        isInitialized = true;
                                        vungleListener = new VungleListener();
                                        vunglePub.addEventListeners(vungleListener);
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable) {
                                        isInitialized = false;
                                    }
                                });
                        // Logged once init has been requested, not when it succeeds; the outcome
                        // arrives through the listener above.
                        Logger.i(TAG + " Network initialized !");
                    } catch (Throwable t) {
                        Logger.printStackTrace(TAG + "  SDK Init error or SDK error", t);
                    }
                }
            });
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Looks both SDK classes up by name so a missing SDK is logged and init is skipped.
     */
    private boolean sdkEnabled() {
        boolean isSdkPresent = false;
        try {
            Class.forName("com.vungle.publisher.AdConfig");
            Class.forName("com.vungle.publisher.VunglePub");
            isSdkPresent = true;
        } catch (Throwable t) {
            Logger.e(TAG + " SDK not found");
        }
        return isSdkPresent;
    }

    /**
     * Each mapping value is itself a JSON string parsed again; for {"home":"{\"network_screen\":\"
     * P1 \"}"} the result is ["P1"]. Empty values and blank network_screen entries are skipped,
     * and a parse error stops the loop, keeping what was gathered so far.
     */
    private String[] getPlacements() {
        List<String> placementList = new ArrayList<>();
        String placement;
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingJson = new JSONObject((String) adNetworkInfo.getCustomData().get("screens_mapping_data"));
                Iterator<String> keys = mappingJson.keys();
                while (keys.hasNext()) {
                    String keyName = keys.next();
                    String valueJson = mappingJson.optString(keyName);
                    if (!TextUtils.isEmpty(valueJson)) {
                        JSONObject valueObj = new JSONObject(valueJson);
                        placement = valueObj.optString("network_screen", "").trim();
                        if (!TextUtils.isEmpty(placement))
                            placementList.add(placement);
                    }
                }

            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        return placementList.toArray(new String[0]);
    }

    /**
     * Returns the trimmed network_screen for config.screenName only when its entry has non_incent
     * equal to 1; if non_incent is anything else it returns "" at once, skipping the fallback. A
     * missing entry, a blank network_screen or a parse error falls back to screenName itself.
     */
    private String getPlacement(AdConfig config) {
        String placement = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingJson = new JSONObject((String) adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String valueJson = mappingJson.optString(config.screenName);
                if (!TextUtils.isEmpty(valueJson)) {
                    JSONObject valueObj = new JSONObject(valueJson);
                    int isNonIncentivized = valueObj.optInt("non_incent");
                    if (isNonIncentivized != 1) {
                        Logger.e(TAG + " Failed!.Requesting rewarded video from vungle.");
                        return placement;
                    }
                    placement = valueObj.optString("network_screen", "").trim();
                }

            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }

        if (placement.length() == 0)
            placement = config.screenName;
        return placement;
    }

    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Logger.i(TAG + " Cache Ad called !");
        try {
            String placementId = getPlacement(config);
            // Empty here means the mapping entry was not marked non_incent, or screenName itself
            // is empty.
            if (TextUtils.isEmpty(placementId)) {
                callbacks.onFailure("Fetch Ad Failed. Invalid AdConfig");
            } else if (vungleAdConfig != null && !vungleAdConfig.equals(config)) {
                callbacks.onFailure("Cache Ad Failed !");
            } else if (vunglePub.isAdPlayable(placementId)) {
                if (vungleAdConfig == null)
                    vungleAdConfig = config.clone();
                callbacks.onSuccess(0.0);
            } else {
                // Claim the slot and wait; the answer comes through onAdAvailabilityUpdate, unless
                // notifyCachingTimeout fires first.
                vungleAdConfig = config.clone();
                cachingCallbacks = callbacks;
                isTimedOut = false;
                vunglePub.loadAd(placementId);
            }
        } catch (Throwable t) {
            // Any exception reports failure but leaves the slot as it was.
            callbacks.onFailure("Cache Video Failed");
        }
    }


    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.i(TAG + " Play Ad called !");
        try {
            String placementId = getPlacement(config);
            if (TextUtils.isEmpty(placementId)) {
                String errorMsg = "Play Ad Failed. Invalid placement.";
                Logger.e(TAG + " " + errorMsg);
                requestFailed(errorMsg, failureCallback);

            } else if (vungleAdConfig != null && !config.equals(vungleAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");

            } else {
                // Showing without a prior cache still claims the slot for this config.
                if (vungleAdConfig == null)
                    vungleAdConfig = config.clone();
                if (vunglePub.isAdPlayable(placementId)) {
                    // The listener reports playback events with this config object, not the stored
                    // clone.
                    vungleListener.setConfig(config);
                    com.vungle.publisher.AdConfig overRideConfig = new com.vungle.publisher.AdConfig();
                    // Passes the ad manager's third-party user id and the texts of the dialog the
                    // SDK shows when the user tries to close an incentivized video early.
                    overRideConfig.setIncentivizedUserId(AdManager.getInstance().getThirdPartyUserId());
                    overRideConfig.setIncentivizedCancelDialogTitle("Careful!");
                    overRideConfig.setIncentivizedCancelDialogBodyText("If the video isn't completed you won't get your reward! Are you sure you want to close early?");
                    overRideConfig.setIncentivizedCancelDialogCloseButtonText("Close");
                    overRideConfig.setIncentivizedCancelDialogKeepWatchingButtonText("Keep Watching");
                    vunglePub.playAd(placementId, overRideConfig);
                } else {
                    // requestFailed frees the slot so a request for another config can proceed.
                    requestFailed("Ad Not Available", failureCallback);
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Play Ad Failed", e);
            requestFailed("Play Ad Failed", failureCallback);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig,
                                  Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
    }

    @Override
    public void adClosed(AdConfig adConfig) {
    }

    /**
     * Asks the SDK when the placement is empty, the slot is free, or the slot holds an equal
     * config; only a slot held by a different config fails without asking. Success passes a null
     * campaign.
     */
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        Logger.i(TAG + " Check Ad Available called !");
        String placementId = getPlacement(config);
        if (TextUtils.isEmpty(placementId) || vungleAdConfig == null || config.equals(vungleAdConfig)) {
            if (vunglePub.isAdPlayable(placementId))
                callbacks.onSuccess(null);
            else
                callbacks.onFailure("Ad not available");

        } else {
            Logger.e(TAG + " Fetch Ad Failed. Wrong AdConfig.");
            callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
        }
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Marks the timeout so a later availability update is ignored, and frees the slot;
        // cachingCallbacks is left as it is.
        isTimedOut = true;
        vungleAdConfig = null;
        Logger.e(TAG + " Time Out In Fetching Ad");
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Only the VIDEO format is handled by this network.
        return AdFormat.VIDEO == adConfig.adFormat;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean cachedForVerification) {
        return true;
    }

    /**
     * Frees the slot before reporting, so the next request is not refused as a wrong config.
     */
    private void requestFailed(String errorMsg, Callbacks.WithOnlyFailure<String> failureCallback) {
        vungleAdConfig = null;
        failureCallback.onFailure(errorMsg);
    }

    /*Activity lifecycle callbacks to handle vungle*/
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            // Matched by class name, so a new instance of the same activity class adds the
            // listener again; onActivityDestroyed removes it.
            if (activity.getClass().getName().equals(targetClassname)) {
                Logger.i(TAG + " Created Vungle");
                vunglePub.addEventListeners(vungleListener);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Create failed", t);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            if (activity.getClass().getName().equals(targetClassname)) {
                Logger.i(TAG + " Resumed Vungle");
                // Resume and pause are forwarded to the SDK only for the target activity class.
                vunglePub.onResume();
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Resume failed", t);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            if (activity.getClass().getName().equals(targetClassname)) {
                Logger.i(TAG + " Paused Vungle");
                vunglePub.onPause();
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Pause failed", t);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (activity.getClass().getName().equals(targetClassname)) {
                Logger.i(TAG + " Destroyed Vungle");
                vunglePub.removeEventListeners(vungleListener);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Destroyed failed", t);
        }
    }


    private class VungleListener implements VungleAdEventListener {

        /**
         * Config from the last showAd; null until showAd runs, and passed as is to every AdManager
         * report.
         */
        private AdConfig config = null;

        public void setConfig(AdConfig config) {
            this.config = config;
        }

        @Override
        public void onAdEnd(@NonNull String placement, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            Logger.i(TAG + " adPlaybackEnded ! wasSuccessfulView :" + wasSuccessfulView + " wasCallToActionClicked: " + wasCallToActionClicked);
            // A completed view reports completion and, for rewarded configs, a gratification of 0;
            // otherwise a skip is reported. A close is reported either way and the slot is freed.
            if (wasSuccessfulView) {
                AdManager.getInstance().adCompleted(config, adNetworkInfo);
                if (config.isRewarded)
                    AdManager.getInstance().adGratified(config, 0, adNetworkInfo);
            } else {
                AdManager.getInstance().adSkipped(config, adNetworkInfo);
            }
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            vungleAdConfig = null;
        }

        @Override
        public void onAdStart(@NonNull String placement) {
            Logger.i(TAG + " AdStart !");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void onUnableToPlayAd(@NonNull String placement, String reason) {
            Logger.i(TAG + " Failed to play ad for reason: " + reason);
            // A failure to play is reported only as a close, and the slot is freed.
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            vungleAdConfig = null;
        }


        @Override
        public void onAdAvailabilityUpdate(@NonNull String placement, boolean available) {
            Logger.i(TAG + " Ad Available " + available);
            // Only the first update after loadAd is forwarded, because setting the flag here turns
            // later updates into no-ops until cacheAd resets it. Success keeps the slot so showAd
            // can match the cached config, while failure frees it.
            if (!isTimedOut) {
                Logger.i(TAG + " is not timedout");
                isTimedOut = true;
                if (available) {
                    Logger.i(TAG + " avail true");
                    if (cachingCallbacks != null) {

                        Logger.i(TAG + " send success callback");
                        cachingCallbacks.onSuccess(0.0);
                    }

                } else {
                    Logger.i(TAG + " avail false");
                    if (cachingCallbacks != null) {
                        Logger.i(TAG + " send fail callback");
                        cachingCallbacks.onFailure("Ad Not Available");
                        vungleAdConfig = null;
                    }
                }
            }
        }
    }

}
