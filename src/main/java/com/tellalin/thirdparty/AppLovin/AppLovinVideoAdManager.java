/*
 * fetchAd preloads through an AppLovinListener whose adReceived and failedToReceiveAd answer the
 * stored fetch callback once, gated by isTimedOut. showAd plays the cached ad with a fresh
 * listener that serves as reward, playback, display and click listener. Playback start reports
 * displayed, its end reports skipped or completed, and hiding reports closed. A verified reward
 * reports adGratified with the server's amount when one parses, and the lock guard works as in the
 * class comment.
 */
package com.tellalin.thirdparty.AppLovin;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.Map;

/**
 * Adapter for AppLovin incentivized video. One AppLovinIncentivizedInterstitial is reused across
 * fetches. appLovinAdConfig locks one AdConfig and is cleared by a failed show, a fetch exception,
 * a failed load, a timeout or the ad's hiding.
 */
public class AppLovinVideoAdManager {
    private final static String TAG = AppLovinVideoAdManager.class.getName();
    private AdNetworkInfo adNetworkInfo = null;
    private AppLovinIncentivizedInterstitial incentivizedInterstitial;
    private AdConfig appLovinAdConfig;
    /**
     * Saved by fetchAd when a preload starts, so only the latest fetch is answered.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Reward reported to adGratified; a parsable server "amount" replaces it and carries over to
     * later rewards.
     */
    private double amount = 0.00;
    /**
     * True once the pending fetch has been answered or timed out; cleared when a preload starts
     * and again by hide, decline and playback-end events.
     */
    private boolean isTimedOut = false;

    public AppLovinVideoAdManager(AdNetworkInfo adNetworkInfo, double amount) {
        this.adNetworkInfo = adNetworkInfo;
        this.amount = amount;
    }

    public void fetchAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, final Context context) {
        Logger.d(TAG + " Cache Ad called.");
        try {
            final AppLovinListener listener = new AppLovinListener(adConfig);
            // A different config while an instance and lock exist is refused without touching
            // either.
            if (incentivizedInterstitial != null && appLovinAdConfig != null && !appLovinAdConfig.equals(adConfig)) {
                callback.onFailure("Cache Ad Failed !");
            } else if (incentivizedInterstitial != null && appLovinAdConfig != null && appLovinAdConfig.equals(adConfig)
                    && incentivizedInterstitial.isAdReadyToDisplay()) {
                Logger.d(TAG + " Video is cached since last call !");
                // The same config with an ad already ready succeeds without preloading again.
                callback.onSuccess(0.0);
            } else {
                if (appLovinAdConfig == null)
                    appLovinAdConfig = adConfig.clone();
                // A fetch that reaches this point replaces any earlier pending callback.
                this.callback = callback;
                if (incentivizedInterstitial == null) {
                    Logger.d(TAG + " Creating incentivized interstitial !");
                    incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(context);
                }
                // Re-armed before preload so the first load event can answer the callback.
                isTimedOut = false;
                incentivizedInterstitial.preload(listener);
            }
        } catch (Throwable e) {
            // Dropping the instance and lock lets the next fetch create a new one; isTimedOut
            // stops late events from answering.
            incentivizedInterstitial = null;
            appLovinAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Ad Caching Failed", e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    public void showAd(final AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback, final Context context) {
        Logger.d(TAG + " Play Ad called.");
        try {
            if ((appLovinAdConfig != null && appLovinAdConfig.equals(adConfig)) || appLovinAdConfig == null) {
                if (appLovinAdConfig == null)
                    appLovinAdConfig = adConfig.clone();
                if (incentivizedInterstitial != null && incentivizedInterstitial.isAdReadyToDisplay()) {
                    AppLovinListener listener = new AppLovinListener(adConfig);
                    // Context must be an Activity; any other Context throws ClassCastException,
                    // which the catch turns into a failed request.
                    incentivizedInterstitial.show((Activity) context, listener, listener, listener, listener);
                } else {
                    Logger.d(TAG + " No rewarded ad is currently available !");
                    requestFailed("Ad Not Available !", failureCallback);
                }
            } else {
                Logger.d(TAG + " Wrong Info Passed After caching !");
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Ad Not Available", e);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    /**
     * Unlike a successful show, failure drops the instance too, so the next fetch creates and
     * preloads a new one.
     */
    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        failureCallback.onFailure(reason);
        incentivizedInterstitial = null;
        appLovinAdConfig = null;
    }

    public boolean checkAdAvailable(final AdConfig adConfig) {
        try {
            // Needs a matching or absent lock and an existing instance with a ready ad; exceptions
            // give false.
            if (((appLovinAdConfig != null && appLovinAdConfig.equals(adConfig)) || appLovinAdConfig == null) && (incentivizedInterstitial != null && incentivizedInterstitial.isAdReadyToDisplay()))
                return true;
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return false;
    }

    /**
     * Dropping the instance means a later fetch creates a new one; a late adReceived cannot answer
     * because isTimedOut is true.
     */
    public void notifyCachingTimeout() {
        incentivizedInterstitial = null;
        appLovinAdConfig = null;
        isTimedOut = true;
        Logger.e(TAG + " Time Out In Fetching Video");
    }

    /**
     * One object fills every AppLovin listener role for a single fetch or show, keeping that
     * call's AdConfig for AdManager reports.
     */
    private class AppLovinListener implements AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener, AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdClickListener {
        private final AdConfig adConfig;

        AppLovinListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            Logger.d(TAG + " adClicked !");
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            Logger.d(TAG + " adDisplayed !");
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            Logger.d(TAG + " adHidden !");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            isTimedOut = false;
            // Releases the lock but keeps the instance, so the next fetch reuses it.
            appLovinAdConfig = null;
        }

        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            Logger.d(TAG + " adReceived !");
            // Answers only the first of load success, load failure or timeout.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            Logger.d(TAG + " failedToReceiveAd !" + errorCode);
            String reason;

            // AppLovin error codes
            switch (errorCode) {
                case 204:
                    reason = "No Campaigns from Applovin.";
                    break;

                case -201:
                case -202:
                case -200:
                    reason = "Attempt to cache a resource to the filesystem failed.";
                    break;

                case -6:
                    reason = "Failure to render an ad on screen.";
                    break;

                case -102:
                    reason = "Network conditions prevented the SDK from receiving an ad.";
                    break;

                case -500:
                    reason = "Reward validation requested timed out.";
                    break;

                case -600:
                    reason = "User exited out of the video.";
                    break;

                case -300:
                    reason = "Requested for a rewarded video before one was available.";
                    break;

                case -400:
                    reason = "Unknown server-side error.";
                    break;

                default:
                    reason = "Unspecified Error !";
            }
            Logger.d(TAG + " Could not show ad from AppLovin for reason: " + reason);
            // The reason is reported only while the fetch is still pending. The instance and the
            // lock are dropped either way, so the next fetch creates a new one.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure(reason);
            }
            incentivizedInterstitial = null;
            appLovinAdConfig = null;
        }

        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
            // Non-rewarded configs ignore verified rewards entirely.
            if (adConfig.isRewarded) {
                Logger.d(TAG + " userRewardVerified !");
                try {
                    if (map.containsKey("amount")) {
                        // Example: {"amount":"5"} sets amount to 5.0; a value that is not a String
                        // or does not parse is logged, and the earlier amount is reported.
                        amount = Double.parseDouble((String) map.get("amount"));
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(TAG + " Failed to parse amount", e);
                }
                AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
            }
        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map map) {
            Logger.d(TAG + " userOverQuota !");
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
            Logger.d(TAG + " userRewardRejected !");
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
            Logger.d(TAG + " validationRequestFailed !");
        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
            Logger.d(TAG + " userDeclinedToViewAd !");
            // Declining reports closed but leaves the lock and instance in place.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            isTimedOut = false;
        }

        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            Logger.d(TAG + " videoPlaybackBegan !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
            Logger.d(TAG + " videoPlaybackEnded!! PercentageViewed :" + percentViewed + " fullywatched: " + fullyWatched);
            // A video not fully watched is reported as skipped, and completion otherwise.
            if (!fullyWatched)
                AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
            else
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            isTimedOut = false;
        }
    }
}
