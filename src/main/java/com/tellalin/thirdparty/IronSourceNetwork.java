/*
 * Adapts the IronSource SDK to the AdNetwork interface for rewarded video and interstitial ads.
 * initNetwork must run first, with an Activity. It reads the app key and reward amount from the
 * network's custom data, starts the SDK, and registers two SDK listeners plus this object as
 * activity lifecycle callbacks, which forward resume and pause to the SDK. cacheAd, showAd and
 * checkAdAvailability poll the SDK for readiness and use currentScreen and
 * currentInterstitialScreen as per-format locks tied to a screen name. The listeners turn SDK
 * events into AdManager displayed, completed, gratified and closed reports, and release the locks
 * on close or show failure.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@Keep
public class IronSourceNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {
    private static final String TAG = IronSourceNetwork.class.getName();

    /**
     * Key in the custom data that holds the IronSource app key. Without it initNetwork logs an
     * error and the network stays uninitialized.
     */
    private static final String APP_KEY = "appKey";

    /**
     * Rewarded video config that the listener reports against. cacheAd sets it on success and
     * showAd sets it before showing.
     */
    private AdConfig adConfig;
    /**
     * Interstitial counterpart of adConfig. The interstitial listener reports against it.
     */
    private AdConfig adConfigInterstitial;
    /**
     * Class name of the Activity passed to initNetwork, matched in onActivityPaused. It is null
     * until init gets an Activity, so before then no activity matches.
     */
    private String activityClassName = null;
    private Context context = null;
    private boolean isInitialized = false;
    /**
     * Value parsed from the "amount" custom data at init and returned by getAdVC for rewarded
     * configs. It stays 0.0 unless parsed.
     */
    private double rewardAmount;
    /**
     * Screen that holds the rewarded video lock, where empty means free. A request passes when
     * this is empty or equals its screen name ignoring case: with "Level1" held, "level1" passes
     * and "Shop" is refused.
     */
    private String currentScreen = "";
    /**
     * Lock for interstitials, kept by the same rules as currentScreen.
     */
    private String currentInterstitialScreen = "";
    private AdNetworkInfo adNetworkInfo;

    /**
     * Turns rewarded video SDK events into AdManager reports against adConfig. Close and show
     * failure free currentScreen.
     */
    private RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAdOpened() {
            Logger.i(TAG + " onRewardedVideoAdOpened");
            AdManager.getInstance().adDisplayed(adConfig,adNetworkInfo);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Logger.i(TAG + " onRewardedVideoAdClosed");
            AdManager.getInstance().adClosed(adConfig,adNetworkInfo);
            currentScreen = "";
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            Logger.i(TAG + " onRewardedVideoAvailabilityChanged " + available);
        }

        @Override
        public void onRewardedVideoAdStarted() {
            Logger.i(TAG + " onRewardedVideoAdStarted");
        }

        @Override
        public void onRewardedVideoAdEnded() {
            Logger.i(TAG + " onVideoEnd");
            // Completion is reported here, before onRewardedVideoAdClosed reports the close, so
            // the AdManager sees the finished state first.
            AdManager.getInstance().adCompleted(adConfig,adNetworkInfo);
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // Only a rewarded config is gratified. The amount sent is the placement's own, not the
            // rewardAmount field: a placement paying 10 with custom data "25" reports 10 here
            // while getAdVC returns 25.0.
            if(adConfig.isRewarded)
            {
                String rewardName = placement.getRewardName();
                int rewardAmount = placement.getRewardAmount();
                Logger.i(TAG + " onRewardedVideoAdRewarded: rewardName=" + rewardName + ", rewardAmount=" + rewardAmount);
                AdManager.getInstance().adGratified(adConfig, rewardAmount,adNetworkInfo);
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            Logger.i(TAG + " " + ironSourceError.getErrorMessage());
            // A failed show is reported as closed, with no completed or displayed report. Clearing
            // the screen lets the next cacheAd claim the lock.
            AdManager.getInstance().adClosed(adConfig,adNetworkInfo);
            currentScreen = "";
        }
    };

    /**
     * Ready and load-failed only log, because cacheAd polls isInterstitialReady instead of waiting
     * on a callback.
     */
    private InterstitialListener interstitialListener = new InterstitialListener() {
        @Override
        public void onInterstitialAdReady() {
            Logger.i(TAG + " onInterstitialAdReady");
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            Logger.i(TAG + " onInterstitialAdLoadFailed");
        }

        @Override
        public void onInterstitialAdOpened() {
            Logger.i(TAG + " onInterstitialAdOpened");
        }

        @Override
        public void onInterstitialAdClosed() {
            Logger.i(TAG + " onInterstitialAdClosed");
            // Every closed interstitial is reported as completed first, then closed. Clearing the
            // screen afterwards frees the lock.
            AdManager.getInstance().adCompleted(adConfigInterstitial,adNetworkInfo);
            AdManager.getInstance().adClosed(adConfigInterstitial,adNetworkInfo);
            currentInterstitialScreen ="";
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            Logger.i(TAG + " onInterstitialShowSuccess");
            AdManager.getInstance().adDisplayed(adConfigInterstitial,adNetworkInfo);

        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            Logger.i(TAG + " onInterstitialShowFail");
            // A failed show is reported only as closed and frees the lock.
            AdManager.getInstance().adClosed(adConfigInterstitial,adNetworkInfo);
            currentInterstitialScreen ="";

        }

        @Override
        public void onInterstitialAdClicked() {
            Logger.i(TAG + " onInterstitialAdClicked");
        }
    };

    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        // The lock is on the class, so init calls on all instances run one at a time, while
        // isInitialized belongs to each instance.
        synchronized (IronSourceNetwork.class) {
            if (isInitialized) {
                Logger.i(TAG + " init network already initialized !");
            } else if (context instanceof Activity) {
                this.context = context;
                adNetworkInfo = info;
                // The result is only logged, and init goes on either way.
                if (!sdkEnabled()) {
                    Logger.i(TAG + " Init Configurations Error");
                }
                activityClassName = ((Activity) context).getClass().getName();
                Activity activity = (Activity) context;
                Application app = activity.getApplication();
                // Removing before adding keeps a retried init, after an earlier failed attempt,
                // from registering twice and forwarding each resume and pause twice.
                app.unregisterActivityLifecycleCallbacks(this);
                app.registerActivityLifecycleCallbacks(this);
                if (adNetworkInfo != null && adNetworkInfo.getCustomData() != null &&
                        adNetworkInfo.getCustomData().containsKey(APP_KEY)) {
                    String appKey = (String) adNetworkInfo.getCustomData().get(APP_KEY);
                    // A value such as "25" becomes 25.0. A non-numeric value is logged and
                    // rewardAmount keeps its prior value.
                    if (adNetworkInfo.getCustomData().containsKey("amount")) {
                        try {
                            rewardAmount = Double.parseDouble((String) adNetworkInfo.getCustomData().get("amount"));
                        } catch (Throwable th) {
                            Logger.printStackTrace(TAG + " Could not parse amount", th);
                        }
                    }
                    String userid = AdManager.getInstance().getThirdPartyUserId();
                    try {
                        // isEmpty treats both null and "" as missing, so the SDK's advertiser id
                        // is used in either case.
                        if(TextUtils.isEmpty(userid))
                            userid = IronSource.getAdvertiserId(context);
                        IronSource.setUserId(userid);
                        // Both ad units start together, and the listeners are attached only after
                        // init returns. If any of these calls throws, isInitialized stays false
                        // and a later initNetwork call tries again.
                        IronSource.init((Activity)context,appKey,IronSource.AD_UNIT.INTERSTITIAL,IronSource.AD_UNIT.REWARDED_VIDEO);
                        IronSource.setRewardedVideoListener(mRewardedVideoListener);
                        IronSource.setInterstitialListener(interstitialListener);
                        isInitialized = true;
                    } catch (Throwable e) {
                        Logger.printStackTrace(TAG + "  SDK Init Error", e);
                        isInitialized = false;
                    }
                } else {
                    Logger.i(TAG + " Init Configurations Error");
                }
            } else {
                // A non-Activity context is rejected before anything is stored, so lifecycle
                // forwarding is never set up.
                Logger.i(TAG + " Init Configurations Error. Needs Activity context");
            }
        } //End synchronized block
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * 1) Set the adConfig
     * 2) Inform the AdManager about failure or success
     * @param config
     * @param callbacks
     */
    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Logger.i(TAG + " Cache Ad Called");
        try {
            // Any format other than VIDEO takes the interstitial path below.
            if (AdFormat.VIDEO == config.adFormat) {
                if (currentScreen.length() == 0 || (currentScreen.length() != 0 && currentScreen.equalsIgnoreCase(config.screenName))) {
                    if (IronSource.isRewardedVideoAvailable()) {
                        // The lock is claimed only when the SDK already has an ad ready. The
                        // success value is always 0.0.
                        adConfig = config;
                        currentScreen = config.screenName;
                        callbacks.onSuccess(0.0);
                    } else {
                        callbacks.onFailure("Ad Caching Failed !");
                    }
                } else {
                    // Another screen holds the video lock, so caching is refused without polling
                    // the SDK.
                    callbacks.onFailure("Ad Caching Failed !");
                }

            } else {
                if (currentInterstitialScreen.length() == 0 || (currentInterstitialScreen.length() != 0 && currentInterstitialScreen.equalsIgnoreCase(config.screenName))) {
                    if (IronSource.isInterstitialReady()) {
                        adConfigInterstitial = config;
                        currentInterstitialScreen = config.screenName;
                        callbacks.onSuccess(0.0);
                    } else {
                        callbacks.onFailure("Ad Caching Failed !");
                    }
                } else {
                    callbacks.onFailure("Ad Caching Failed !");
                }

            }

        } catch (Throwable th) {
            // Only VIDEO and INTERSTITIAL configs have their lock cleared here. For any other
            // format the interstitial screen is left as it is.
            if (AdFormat.VIDEO == config.adFormat) {
                currentScreen = "";
            } else if (AdFormat.INTERSTITIAL == config.adFormat) {
                currentInterstitialScreen = "";
            }
            Logger.printStackTrace(TAG + " Cache Ad Failed ", th);
            callbacks.onFailure("Ad Caching Failed");

        }
    }


    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.i(TAG+" Play Ad Called");
        if (AdFormat.VIDEO == config.adFormat) {
            // Only rewarded video is shown, matching supportsAdConfig.
            if (!config.isRewarded) {
                Logger.i(TAG + " Non rewarded video is requested !");
                requestFailed("Invalid Ad Config !", failureCallback);
            } else if (currentScreen.length() == 0 || (currentScreen.length() != 0 && currentScreen.equalsIgnoreCase(config.screenName))) {
                // Set before showing so the listener's displayed, completed and gratified reports
                // use this config.
                adConfig = config;
                try {
                    if (IronSource.isRewardedVideoAvailable()) {
                        // The result arrives through mRewardedVideoListener, which frees the lock
                        // on close or show failure.
                        IronSource.showRewardedVideo();
                    } else {
                        Logger.i(TAG + " Rewarded Ad is currently not available!!");
                        // Nothing will be shown, so the lock is released here instead of by a
                        // listener.
                        currentScreen = "";
                        requestFailed("Ad Not Available !", failureCallback);
                    }

                } catch (Throwable e) {
                    currentScreen = "";
                    requestFailed("Ad Not Available !", failureCallback);
                }

            } else {
                // The lock belongs to another screen and is left untouched.
                requestFailed("Ad Not Available !", failureCallback);
            }
        } else {
            // interstitial 
            if (config.isRewarded) {
                Logger.i(TAG + " Rewarded interstitial is requested !");
                requestFailed("Invalid Ad Config !", failureCallback);
            } else if (currentInterstitialScreen.length() == 0 || (currentInterstitialScreen.length() != 0 && currentInterstitialScreen.equalsIgnoreCase(config.screenName))) {
                adConfigInterstitial = config;
                try {
                    if (IronSource.isInterstitialReady()) {
                        IronSource.showInterstitial();
                    } else {
                        Logger.i(TAG + " Ad is currently not available!!");
                        currentInterstitialScreen = "";
                        requestFailed("Ad Not Available !", failureCallback);
                    }

                } catch (Throwable e) {
                    currentInterstitialScreen = "";
                    requestFailed("Ad Not Available !", failureCallback);
                }
            } else {
                requestFailed("Ad Not Available !", failureCallback);
            }
        }
    }

    /**
     * No-op: the callback is never invoked.
     */
    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
    }


    @Override
    public void adClosed(AdConfig adConfig) {
        //handled internally
    }


    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> failureCallback) {
        failureCallback.onFailure(message);
    }


    /**
     * Reports success with a null campaign only when the format's lock admits this screen and the
     * SDK has an ad ready. Every other path, including an exception, reaches the failure at the
     * end. Neither lock nor config is changed.
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign,String> callbacks) {
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (currentScreen.length() == 0 || (currentScreen.length() != 0 && currentScreen.equalsIgnoreCase(adConfig.screenName))) {
                    if (IronSource.isRewardedVideoAvailable()) {
                        callbacks.onSuccess(null);
                        return;

                    }
                }


            } else {
                if (currentInterstitialScreen.length() == 0 || (currentInterstitialScreen.length() != 0 && currentInterstitialScreen.equalsIgnoreCase(adConfig.screenName))) {
                    if (IronSource.isInterstitialReady()) {
                        callbacks.onSuccess(null);
                        return;

                    }
                }

            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }
        callbacks.onFailure("Ad not available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // Banners are not supported, and every request fails at once.
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    /**
     * No-op: caching only polls the SDK, so no callback is pending to cancel.
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {


    }


    @Override
    public double getAdVC(AdConfig adConfig) {
        // Non-rewarded configs earn nothing. Rewarded ones get the amount parsed at init.
        return adConfig.isRewarded ? rewardAmount : 0;
    }


    /**
     * Checks if config supports rewarded video
     *
     * @param config
     * @return Boolean telling if the network supports the ad type
     */
    @Override
    public boolean supportsAdConfig(AdConfig config) {
        // Rejects branding, banner, rewarded interstitial and non-rewarded video. Any other format
        // and reward combination is accepted.
        return !(AdFormat.BRANDING == config.adFormat ||
                (AdFormat.INTERSTITIAL == config.adFormat && config.isRewarded) ||
                (AdFormat.VIDEO == config.adFormat && !config.isRewarded) ||
                AdFormat.BANNER == config.adFormat);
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
        // Accepts every config without checking it.
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Only activities whose class name matches the initializing context are forwarded. The resumed
     * activity is passed to IronSource, as in onActivityPaused. Before init, context is null; the
     * resulting exception is caught and logged.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            if (activity.getClass().getName().equals(context.getClass().getName())) {
                Logger.i(TAG + " Resumed ironsource");
                IronSource.onResume(activity);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            // Before init activityClassName is null, equals returns false and nothing is
            // forwarded.
            if (activity.getClass().getName().equals(activityClassName)) {
                Logger.i(TAG + " Paused ironsource");
                IronSource.onPause(activity);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Method to check if ironsource sdk is included..
     *
     * @return
     */
    private boolean sdkEnabled() {
        // Loads each SDK class this adapter uses. If any class fails to load, the result is false.
        boolean enabled = true;
        try {

            Class.forName("com.ironsource.mediationsdk.IronSource");
            Class.forName("com.ironsource.mediationsdk.model.Placement");
            Class.forName("com.ironsource.mediationsdk.sdk.InterstitialListener");
            Class.forName("com.ironsource.mediationsdk.sdk.RewardedVideoListener");

        } catch (Throwable th) {
            Logger.e(TAG + "  SDK not found");
            enabled = false;

        }
        return enabled;
    }


}
