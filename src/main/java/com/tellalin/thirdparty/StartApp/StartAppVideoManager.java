/*
 * Fetches and shows a StartApp video for one AdConfig at a time, choosing rewarded or plain video
 * mode from the config, and reports display, close and completion to the AdManager singleton.
 * fetchAd binds a copy of the first config it sees, starts a load and keeps the callback; the
 * AdListener stores the loaded Ad and settles that callback once, guarded by isTimedOut. showAd
 * and isVideoAvailable check the same binding and stored Ad, and closing or a failed show clears
 * both.
 */
package com.tellalin.thirdparty.StartApp;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.VideoListener;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * Helper and manager class for showing
 * and managing StartApp video ads.
 */
public class StartAppVideoManager {

    private static final String TAG = StartAppVideoManager.class.getName();

    private StartAppAd startAppAd;
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * The last loaded Ad; when ready, fetchAd succeeds at once with 0.0 and showAd may display it.
     */
    private Ad videoAd = null;
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;
    private boolean isTimedOut;

    public StartAppVideoManager(final AdNetworkInfo adNetworkInfo, final Context context) {
        this.adNetworkInfo = adNetworkInfo;
        startAppAd = new StartAppAd(context);
    }

    public void fetchAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callback) {

        Logger.d(TAG + " cache Video called !");
        try {
            // A bound config that differs rejects the call, e.g. fetchAd(A) then fetchAd(B) fails
            // until a close, failed show, failed load or timeout clears the binding.
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                callback.onFailure("Fetch Video Failed. Wrong AdConfig.");
                return;
            }

            if (this.adConfig == null) {
                this.adConfig = adConfig.clone();
            }

            if (videoAd != null && videoAd.isReady()) {
                callback.onSuccess(0.0);
            } else {
                this.callback = callback;
                AdListener adListener = new AdListener(adConfig);
                // The caller's config, not the stored copy, picks REWARDED_VIDEO or VIDEO mode and
                // is kept by the listener.
                if (adConfig.isRewarded) {
                    startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, adListener);
                } else {
                    startAppAd.loadAd(StartAppAd.AdMode.VIDEO, adListener);
                }
                // The same listener is registered for video events, so completion and any reward
                // are reported with the config given to fetchAd, even though showAd passes a new
                // listener for display events.
                startAppAd.setVideoListener(adListener);
                isTimedOut = false;
            }

        } catch (Throwable t) {
            // Any exception drops the binding and marks the request settled so the listener
            // ignores a result for it.
            this.adConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad Failed", t);
            callback.onFailure("Cache Video Failed");
        }
    }

    public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failureCallback) {

        Logger.d(TAG + " Show video called !");
        try {
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                failureCallback.onFailure("Fetch video Failed. Wrong AdConfig.");
                return;
            }

            if (this.adConfig == null) {
                this.adConfig = adConfig.clone();
            }

            if (videoAd != null && videoAd.isReady()) {
                // A fresh listener routes display, hide and not-displayed events to the AdManager
                // with this call's config.
                startAppAd.showAd(new AdListener(adConfig));
            } else {
                Logger.d(TAG + " No video is currently available !");
                requestFailed("Show video failed", failureCallback);
            }
        } catch (Throwable t) {
            requestFailed("Show video failed", failureCallback);
        }
    }

    private void requestFailed(final String message, final Callbacks.WithOnlyFailure<String> failureCallback) {
        this.adConfig = null;
        videoAd = null;
        failureCallback.onFailure(message);
    }

    /**
     * Method to find video availability.
     *
     * @param adConfig {@link AdConfig} contains config details about the video to be shown
     * @return true, if video is available; false, otherwise
     */
    public boolean isVideoAvailable(final AdConfig adConfig) {

        boolean isVideoAvailable = false;
        try {
            // With no bound config, any config is accepted and the answer rests only on whether
            // the stored Ad is ready.
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                isVideoAvailable = false;
            } else {
                if (videoAd != null && videoAd.isReady()) {
                    Logger.d(TAG + " Video is available and ready !");
                    isVideoAvailable = true;
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }

        return isVideoAvailable;
    }

    public void notifyCachingTimeout() {
        isTimedOut = true;
        Logger.e(TAG + "Time Out In Fetching Video");
        // A timeout only drops the binding: videoAd is kept, so an ad that is still ready stays
        // available.
        adConfig = null;
    }

    private class AdListener implements AdDisplayListener, AdEventListener, VideoListener {

        private final AdConfig config;


        public AdListener(final AdConfig adConfig) {
            this.config = adConfig;
        }

        @Override
        public void adHidden(Ad ad) {
            Logger.d(TAG + " Video Closed");
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            videoAd = null;
            StartAppVideoManager.this.adConfig = null;
        }

        @Override
        public void adDisplayed(Ad ad) {
            Logger.d(TAG + " Video Displayed");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void adClicked(Ad ad) {
        }

        @Override
        public void adNotDisplayed(Ad ad) {
            Logger.d(TAG + " Video Not Displayed");
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            videoAd = null;
            StartAppVideoManager.this.adConfig = null;
        }

        @Override
        public void onReceiveAd(Ad ad) {
            Logger.d(TAG + " Video Loaded");
            // The Ad is stored even after a timeout, so a late ad can still be shown, but the
            // callback fires only for a live request.
            videoAd = ad;
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onFailedToReceiveAd(Ad ad) {
            Logger.d(TAG + " Video Load Failed");
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Video load failed");
                StartAppVideoManager.this.adConfig = null;
            }
        }

        @Override
        public void onVideoCompleted() {
            Logger.d(TAG + " Video Completed");
            AdManager.getInstance().adCompleted(config, adNetworkInfo);
            // Completion is always reported; a reward is reported only for a rewarded config, with
            // an amount of 0.0.
            if (config.isRewarded) {
                AdManager.getInstance().adGratified(config, 0.0, adNetworkInfo);
            }
        }
    }
}
