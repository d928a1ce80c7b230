/*
 * Adapts one rewarded video placement to the host ad flow: a screen name becomes a placement,
 * fetchAd caches a video and answers a callback, showAd plays it from an Activity, and the inner
 * listener turns load, playback and completion events into AdManager reports. At most one AdConfig
 * is held; the first accepted one binds the manager, and unequal configs are refused until a
 * failure, timeout, load failure, playback failure, completion or dismissal clears it. The
 * isTimedOut flag lets only the first of a load result or timeout answer the fetch callback. On
 * completion the reports run completed, then gratified if the config is rewarded, then closed.
 */
package com.tellalin.thirdparty.RevMob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;

public class RevMobRewardedVideoManager {

    private static final String TAG = RevMobRewardedVideoManager.class.getName();
    /**
     * Shared by every request, so it reports with the config set last.
     */
    private final AdListener listener;
    /**
     * Stored only when fetchAd must wait for caching; answered by the listener's load events.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Reset to false when a caching request starts and set true by its first load event, a timeout
     * or an error.
     */
    private boolean isTimedOut;
    /**
     * The bound config; null lets the next call bind any config.
     */
    private AdConfig adConfig;

    public RevMobRewardedVideoManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
        listener = new AdListener();
    }

    /**
     * Same mapping as for interstitials but gated by the "incent" flag:
     * {"home":"{\"incent\":1,\"network_screen\":\"vid\"}"} with screenName "home" gives "vid",
     * while an incent of 0 or none gives "" and no fallback. Without the custom data key, or with
     * a blank network_screen or bad JSON, the screen name is used.
     */
    private String getPlacement(AdConfig adConfig) {
        String placement = "";

        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingData = new JSONObject((String) adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String screenData = mappingData.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(screenData)) {
                    JSONObject mappingJson = new JSONObject(screenData);
                    // optInt returns 0 when the key is missing, which counts as refused.
                    if (mappingJson.optInt("incent") != 1) {
                        Logger.d(TAG + " Failed.Requesting non rewarded video from RevMob.");
                        return placement;
                    }
                    placement = mappingJson.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                // A cast or parse error leaves placement "", so the screen name fallback applies.
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (placement.length() == 0) {
            placement = adConfig.screenName;
        }
        return placement;
    }

    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
        Logger.d(TAG + " cache Rewarded Video called !");
        try {
            String placement = getPlacement(adConfig);

            // Reached for a null or empty screen name or a refused mapping entry; nothing is
            // bound.
            if (TextUtils.isEmpty(placement)) {
                callback.onFailure("Fetch Ad Failed. Invalid AdConfig");
            } else if (this.adConfig != null && !adConfig.equals(this.adConfig))
                callback.onFailure("Fetch Rewarded Video Failed. Wrong AdConfig.");
            else {
                // Binds the manager to this config on first use only.
                if (this.adConfig == null) {
                    this.adConfig = adConfig.clone();
                }

                // An already loaded video succeeds immediately with 0; no callback is kept and the
                // gate is untouched.
                if (Rm.isRewardedVideoLoaded(placement)) {
                    callback.onSuccess(0D);
                } else {
                    // Set before the cache call so the listener's events reach this request's
                    // callback and config.
                    this.callback = callback;
                    this.listener.setAdConfig(adConfig);
                    Rm.cacheRewardedVideo(placement, listener);
                    // Opens the gate for this request's single load answer.
                    isTimedOut = false;
                }
            }
        } catch (Throwable e) {
            // Unbinds and closes the gate, so a late load event cannot answer a callback already
            // failed.
            this.adConfig = null;
            this.isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad Failed", e);
            callback.onFailure("Cache Rewarded Video Failed");
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback, Context context) {
        Logger.d(TAG + " Show Rewarded Video called !");
        try {
            String placement = getPlacement(adConfig);

            if (TextUtils.isEmpty(placement)) {
                Logger.d(TAG + " Play Ad Failed. Invalid placement.");
                // requestFailed unbinds the config, whereas the wrong-config branch below leaves
                // it bound.
                requestFailed("Play Ad Failed. Invalid placement.", failureCallback);
            } else if (this.adConfig != null && !adConfig.equals(this.adConfig))
                failureCallback.onFailure("Fetch Rewarded Video Failed. Wrong AdConfig.");
            else {
                if (this.adConfig == null) {
                    this.adConfig = adConfig.clone();
                }
                // Needs a loaded video and an Activity; any other Context fails.
                if (Rm.isRewardedVideoLoaded(placement) && context instanceof Activity) {
                    // Later display, reward and dismissal reports use this config.
                    this.listener.setAdConfig(adConfig);
                    Rm.showRewardedVideo((Activity) context, placement, this.listener);
                } else {
                    Logger.d(TAG + " No Rewarded Video is currently available !");
                    requestFailed("Show Rewarded Video failed", failureCallback);
                }
            }
        } catch (Throwable e) {
            requestFailed("Show Rewarded Video failed", failureCallback);
        }
    }

    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> failureCallback) {
        this.adConfig = null;
        failureCallback.onFailure(message);
    }

    /**
     * Checks the config match first, then whether a video is loaded for the resolved placement;
     * exceptions give false.
     */
    public boolean isVideoAvailable(AdConfig adConfig) {
        boolean isAvailable = false;
        try {
            if (this.adConfig == null || adConfig.equals(this.adConfig)) {
                String placement = getPlacement(adConfig);
                if (Rm.isRewardedVideoLoaded(placement)) {
                    Logger.d(TAG + " Rewarded Video is available and ready !");
                    isAvailable = true;
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return isAvailable;
    }

    /**
     * For the owner to call when a fetch gets no answer in time: later load events are ignored and
     * the config is unbound.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        Logger.e(TAG + " Time Out In Fetching Rewarded Video");
        this.adConfig = null;
    }

    /**
     * One instance serves caching, showing and reward events. Its adConfig is the one last passed
     * to fetchAd or showAd, and that config is what AdManager receives.
     */
    private class AdListener implements RmListener.Cache, RmListener.Show, RmListener.ShowRewardedVideo {
        private AdConfig adConfig;

        public void setAdConfig(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onRmAdDismissed() {
            Logger.d(TAG + " Rewarded Video Dismissed");
            // Unlike the interstitial manager, dismissal here reports only closed, and only when
            // onRmRewardedVideoCompleted, the sole source of completion, has not closed it.
            if (RevMobRewardedVideoManager.this.adConfig != null) {
                // The check reads the manager's bound config, but the report sends the listener's
                // config.
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            }
            RevMobRewardedVideoManager.this.adConfig = null;
        }

        @Override
        public void onRmAdDisplayed() {
            Logger.d(TAG + " Rewarded Video Displayed");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRmAdClicked() {
        }

        @Override
        public void onRmAdFailed(String error) {
            Logger.d(TAG + " Rewarded Video has not been completely loaded. " + error);
            // A playback failure reports only closed, with no completion or reward.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            RevMobRewardedVideoManager.this.adConfig = null;
        }

        @Override
        public void onRmAdReceived() {
            Logger.d(TAG + " Rewarded Video Loaded");
            // Only the first answer, load or timeout, reaches the callback.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0D);
            }
        }

        @Override
        public void onRmAdNotReceived(String error) {
            Logger.d(TAG + " Rewarded Video Load Failed");
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Rewarded Video load failed");
                // Only failed loads unbind; a loaded video stays bound to its config for showAd.
                RevMobRewardedVideoManager.this.adConfig = null;
            }
        }

        @Override
        public void onRmRewardedVideoCompleted() {
            Logger.d(TAG + " Rewarded Video Completed");
            // Completion is reported for every finished video, rewarded config or not.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            // Gratified with an amount of 0.0 only when the config is flagged rewarded.
            if (adConfig.isRewarded) {
                AdManager.getInstance().adGratified(adConfig, 0.0, adNetworkInfo);
            }
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            RevMobRewardedVideoManager.this.adConfig = null;
        }
    }
}
