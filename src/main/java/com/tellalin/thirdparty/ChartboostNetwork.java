/*
 * Connects the Chartboost SDK to the host's AdNetwork interface for rewarded videos and
 * non-rewarded interstitials. initNetwork reads the app id, signature and optional reward value
 * from the network's custom data, starts the SDK with the AdManager's assigned activity, and
 * registers this object for activity lifecycle events, which it passes on to the SDK. cacheAd and
 * showAd record each AdConfig under its screenName, which is used as the Chartboost location, and
 * store pending cache callbacks. The delegate later looks up those configs by location to resolve
 * the callbacks and to report display, completion and close to AdManager. A static flag is set
 * while an ad is on screen so that handleChartBoostBack passes back presses to the SDK only then.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;

import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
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
import java.util.Locale;
import java.util.Map;

@Keep
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ChartboostNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {
    private static final String TAG = ChartboostNetwork.class.getName();
    /**
     * Custom-data keys: appId and appSignature are both required by extrasAreValid, while vc is
     * optional and is parsed into rewardValue.
     */
    private static final String VC_KEY = "vc";
    private static final String APP_ID_KEY = "appId";
    private static final String APP_SIGNATURE = "appSignature";
    private AdNetworkInfo adNetworkInfo;
    /**
     * Static, so it is shared by all instances and read by the static handleChartBoostBack. The
     * display callbacks set it to true; close, dismiss and in-play failure set it to false.
     */
    private static boolean isChartboostPlayed = false;
    /**
     * Class name of the activity passed to initNetwork. onActivityDestroyed compares against it to
     * decide when to end the SDK session.
     */
    private String activityClassName = null;
    private String appId = "";
    private String appSignature = "";
    /**
     * Set only after chartboostInit returns without throwing, so every failed init path leaves it
     * false and a later initNetwork call can try again.
     */
    private boolean isInitialized = false;
    /**
     * Pending cache callbacks keyed by AdConfig. An entry exists only while a cacheAd request is
     * waiting for the SDK. It is removed when a delegate cache or load-failure event arrives, on
     * timeout, on a thrown error, or when the launcher activity is destroyed.
     */
    private Map<AdConfig, Callbacks.WithSuccessAndFailure<Double, String>> callbackMap = new HashMap<>();
    /**
     * Location-to-config maps used by the delegate to find which AdConfig an SDK event belongs to.
     * A later config for the same screenName replaces the earlier one.
     */
    private Map<String, AdConfig> rewardedAdConfigMap = new HashMap<>();
    private Map<String, AdConfig> nonRewardedAdConfigMap = new HashMap<>();
    /**
     * Reward granted for rewarded completions and returned by getAdVC. It stays 0.0 when vc is
     * missing or cannot be parsed.
     */
    private double rewardValue = 0.0;


    /**
     * The guards run in this order: not yet initialized, an Activity context, SDK classes present,
     * required custom data present. Each failing guard only logs. The context is used for the
     * lifecycle registration and the class name, while the SDK itself starts on AdManager's
     * assigned activity.
     */
    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        adNetworkInfo = info;
        // The lock is on the class, so concurrent initNetwork calls run this check-and-set
        // sequence one at a time.
        synchronized (ChartboostNetwork.class) {
            if (!isInitialized) {
                if (context instanceof Activity) {
                    if (sdkEnabled()) {
                        if (TellalinAds.Debugging.isEnabled()) {
                            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
                        } else {
                            Chartboost.setLoggingLevel(CBLogging.Level.NONE);
                        }
                        // Unregistering first keeps repeated registration from adding this object
                        // twice, which would send every lifecycle event to the SDK twice.
                        activityClassName = ((Activity) context).getClass().getName();
                        ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
                        ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
                        if (extrasAreValid(adNetworkInfo)) {
                            appId = adNetworkInfo.getCustomData().get(APP_ID_KEY);
                            appSignature = adNetworkInfo.getCustomData().get(APP_SIGNATURE);
                            // The if statement controls the whole try statement. For example, vc
                            // "5" gives 5.0, while "abc" throws NumberFormatException, which is
                            // logged, and rewardValue keeps its previous value.
                            if (adNetworkInfo.getCustomData().containsKey(VC_KEY))
                                try {
                                    String vc = adNetworkInfo.getCustomData().get(VC_KEY);
                                    rewardValue = Double.parseDouble(vc);
                                } catch (Exception e) {
                                    Logger.printStackTrace(TAG + " Parsing Failed", e);
                                }
                            // If the SDK start throws, the method returns before isInitialized is
                            // set. The credentials and lifecycle registration from the steps above
                            // remain in place.
                            try {
                                chartboostInit(AdManager.getInstance().getAssignedActivity());
                            } catch (Throwable t) {
                                Logger.printStackTrace(TAG + " SDK Failed or Init configurations error", t);
                                return;
                            }
                            isInitialized = true;
                        } else {
                            Logger.d(TAG + " Init Configurations Error!");
                        }
                    } else {
                        Logger.d(TAG + " Init Configurations Error!");
                    }
                } else {
                    Logger.d(TAG + " Init Configurations Error!. Needs Activity context");
                }
            } else {
                Logger.d(TAG + " Network already initialized !");
            }
        }
    }

    /**
     * Returns false on null info or null custom data, so initNetwork logs a configuration error
     * instead of throwing.
     */
    private boolean extrasAreValid(AdNetworkInfo info) {
        return (info != null && info.getCustomData() != null &&
                info.getCustomData().containsKey(APP_ID_KEY) &&
                info.getCustomData().containsKey(APP_SIGNATURE));
    }

    /**
     * The delegate is set right after start so SDK events reach this class. Auto-caching is turned
     * off, so ads are fetched only when cacheAd asks. This runs both at init and for each newly
     * created activity.
     */
    private void chartboostInit(Activity activity) {
        Chartboost.startWithAppId(activity, appId, appSignature);
        Chartboost.setDelegate(delegate);
        Chartboost.setAutoCacheAds(false);
        Chartboost.onCreate(activity);
    }

    /**
     * No-op, because this network never loads banners (see loadBannerAd).
     */
    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    /**
     * Only rewarded videos and non-rewarded non-video formats are accepted; any other mix fails at
     * once. If the SDK already holds an ad for the location, success is reported right away with
     * 0.0 and no callback is stored. Otherwise the callback waits for a delegate cache or failure
     * event, or is dropped by notifyCachingTimeout.
     */
    @Override
    public void cacheAd(AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (!adConfig.isRewarded) {
                    Logger.d(TAG + " Non rewarded video is requested !");
                    callbacks.onFailure("Invalid Ad Config.");
                } else {
                    // The config is stored before the cache request so the delegate can find it by
                    // location even if the SDK reports back quickly.
                    rewardedAdConfigMap.put(adConfig.screenName, adConfig);
                    if (!Chartboost.hasRewardedVideo(adConfig.screenName)) {
                        Chartboost.cacheRewardedVideo(adConfig.screenName);
                        callbackMap.put(adConfig, callbacks);
                    } else {
                        callbacks.onSuccess(0.0);
                    }
                }
            } else {
                if (adConfig.isRewarded) {
                    Logger.d(TAG + " Rewarded interstitial is requested !");
                    callbacks.onFailure("Invalid Ad Config.");
                } else {
                    nonRewardedAdConfigMap.put(adConfig.screenName, adConfig);
                    if (!Chartboost.hasInterstitial(adConfig.screenName)) {
                        Chartboost.cacheInterstitial(adConfig.screenName);
                        callbackMap.put(adConfig, callbacks);
                    } else {
                        callbacks.onSuccess(0.0);
                    }
                }
            }
        } catch (Throwable e) {
            // Undoes both map entries for this config so that a late delegate event cannot resolve
            // a callback that has already failed here.
            Logger.printStackTrace(TAG + " Fetch Ad Failed", e);
            if (AdFormat.VIDEO == adConfig.adFormat) {
                rewardedAdConfigMap.remove(adConfig.screenName);
            } else {
                nonRewardedAdConfigMap.remove(adConfig.screenName);
            }
            removePendingCallback(adConfig);
            callbacks.onFailure("Caching Failed ");
        }
    }

    /**
     * Safe to call when nothing is pending; the delegate calls it right after invoking a callback,
     * so each callback fires at most once.
     */
    private void removePendingCallback(AdConfig adConfig) {
        Callbacks.WithSuccessAndFailure<Double, String> callback = callbackMap.get(adConfig);
        if (callback != null) {
            callbackMap.remove(adConfig);
        }
    }

    /**
     * Failures are reported at once through failureCallback. A successful show is reported later,
     * only through delegate events and AdManager.
     */
    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " Show Ad Called ");
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (!adConfig.isRewarded) {
                    Logger.d(TAG + " Non rewarded video is requested !");
                    requestFailed("Invalid AdConfig !", failureCallback);
                } else {
                    if (Chartboost.hasRewardedVideo(adConfig.screenName)) {
                        // The close and failure events remove the location entry, so the config is
                        // put back here. This lets the display, complete and close events for this
                        // show find it.
                        if (!rewardedAdConfigMap.containsKey(adConfig.screenName))
                            rewardedAdConfigMap.put(adConfig.screenName, adConfig);
                        Chartboost.showRewardedVideo(adConfig.screenName);
                    } else {
                        Logger.d(TAG + " No rewarded ad is currently available !");
                        requestFailed("Ad Not Available !", failureCallback);
                    }
                }
            } else {
                if (adConfig.isRewarded) {
                    Logger.d(TAG + " Rewarded interstitial is requested !");
                    requestFailed("Invalid AdConfig !", failureCallback);
                } else {
                    if (Chartboost.hasInterstitial(adConfig.screenName)) {
                        // Same re-registration as for rewarded video, using the interstitial map.
                        if (!nonRewardedAdConfigMap.containsKey(adConfig.screenName))
                            nonRewardedAdConfigMap.put(adConfig.screenName, adConfig);
                        Chartboost.showInterstitial(adConfig.screenName);
                    } else {
                        Logger.d(TAG + " No interstitial is currently available !");
                        requestFailed("Ad Not Available !", failureCallback);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Play Ad Failed", e);
            // Removes the config so that delegate events for this location are ignored after a
            // show that threw.
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (rewardedAdConfigMap.containsKey(adConfig.screenName))
                    rewardedAdConfigMap.remove(adConfig.screenName);
            } else {
                if (nonRewardedAdConfigMap.containsKey(adConfig.screenName))
                    nonRewardedAdConfigMap.remove(adConfig.screenName);
            }
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> adCampaign) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Reports success with a null campaign only when the format and rewarded flag match a kind the
     * SDK has cached for the location. Every other path, including an exception, falls through to
     * the single onFailure at the end.
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                // This is a lookup that does not fetch anything. A rewarded video is available
                // only when the config is rewarded and the SDK already holds a video for the
                // location.
                if (adConfig.isRewarded && Chartboost.hasRewardedVideo(adConfig.screenName)) {
                    if (!rewardedAdConfigMap.containsKey(adConfig.screenName))
                        rewardedAdConfigMap.put(adConfig.screenName, adConfig);
                    callbacks.onSuccess(null);
                    return;
                }
            } else {
                if (!adConfig.isRewarded && Chartboost.hasInterstitial(adConfig.screenName)) {
                    if (!nonRewardedAdConfigMap.containsKey(adConfig.screenName))
                        nonRewardedAdConfigMap.put(adConfig.screenName, adConfig);
                    callbacks.onSuccess(null);
                    return;
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (rewardedAdConfigMap.containsKey(adConfig.screenName))
                    rewardedAdConfigMap.remove(adConfig.screenName);
            } else {
                if (nonRewardedAdConfigMap.containsKey(adConfig.screenName))
                    nonRewardedAdConfigMap.remove(adConfig.screenName);
            }
        }
        // Reached when the kind does not match, when nothing is cached, or after an exception.
        callbacks.onFailure("Ad Not Available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // Banners are not supported, so every banner request fails right away.
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    /**
     * Always true; no campaign check is done for this network.
     */
    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
        return true;
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Only the callback is dropped. The location config stays, so a late cache event finds no
     * callback and does nothing.
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        Logger.e(TAG + " Time Out In Fetching ");
        callbackMap.remove(adConfig);
    }

    /**
     * For example, with vc "5" a rewarded config returns 5.0 and a non-rewarded config returns
     * 0.0.
     */
    @Override
    public double getAdVC(AdConfig adConfig) {
        double vc = 0.0;
        if (adConfig.isRewarded)
            vc = rewardValue;
        return vc;
    }

    /**
     * For example, rewarded VIDEO gives true, while non-rewarded VIDEO, rewarded INTERSTITIAL,
     * BRANDING and BANNER all give false.
     */
    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        return adConfig.adFormat != AdFormat.BRANDING && !(adConfig.adFormat == AdFormat.INTERSTITIAL && adConfig.isRewarded)
                && !(adConfig.adFormat == AdFormat.VIDEO && !adConfig.isRewarded) && adConfig.adFormat != AdFormat.BANNER;
    }

    /**
     * The SDK calls these methods with a location string. Each method looks in the map for its own
     * ad kind, so rewarded and interstitial events at the same location stay separate.
     */
    private ChartboostDelegate delegate = new ChartboostDelegate() {


        /*
         * didCacheRewardedVideo
         *
         * Called when the requested rewarded video has been cached and is ready to be shown
         *
         * Parameter location: The name of the location
         */
        @Override
        public void didCacheRewardedVideo(String location) {
            // The callback is resolved only when a cacheAd request for this location is still
            // pending.
            Logger.d(TAG + String.format(" Chartboost: DID CACHE REWARDED VIDEO: '%s'", location != null ? location : "null"));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null && callbackMap.get(adConfig) != null) {
                callbackMap.get(adConfig).onSuccess(0.0);
                removePendingCallback(adConfig);
            }
        }

        /*
         * didFailToLoadRewardedVideo
         *
         * Called when the requested rewarded video has failed to load
         *
         * Parameter location: The name of the location
         * Parameter error: The reason for the error
         */

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            // A failure with a pending callback fails the cache request. Without one, the failure
            // happened outside caching (for example during a show), so AdManager is told the ad
            // closed. HashMap accepts the null key when no config exists, so the lookups do not
            // throw.
            Logger.d(TAG + String.format(" Chartboost: DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", location != null ? location : "null", error.name()));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (callbackMap.get(adConfig) != null) {
                callbackMap.get(adConfig).onFailure(error.name());
                removePendingCallback(rewardedAdConfigMap.get(location));
            } else {
                if (adConfig != null)
                    AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            }
            rewardedAdConfigMap.remove(location);
        }

        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            // Treated as the end of a playing ad: AdManager gets a close, any pending cache
            // callback is dropped without being called, and the back-press flag is cleared.
            Logger.d(TAG + String.format(" Chartboost: DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", location != null ? location : "null", error.name()));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null)
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);

            if (callbackMap.get(adConfig) != null)
                removePendingCallback(adConfig);

            rewardedAdConfigMap.remove(location);
            isChartboostPlayed = false;

        }

        /*
         * didCloseRewardedVideo
         *
         * Called when the rewarded video has been closed
         *
         * Parameter location: The name of the location
         */
        @Override
        public void didCloseRewardedVideo(String location) {
            // Removing the location here is why showAd and checkAdAvailability re-register the
            // config before the next show.
            Logger.d(TAG + String.format(" Chartboost: DID CLOSE REWARDED VIDEO '%s'", location != null ? location : "null"));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null)
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            isChartboostPlayed = false;
            rewardedAdConfigMap.remove(location);
        }

        /*
         * didCompleteRewardedVideo
         *
         * Called when the rewarded video has been watched to completion;
         * the configured reward value is granted for rewarded configs
         *
         * Parameter location: The name of the location
         * Parameter reward: The reward reported by Chartboost
         */

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            // Locale.US keeps the %d formatting of the log independent of the device locale. The
            // location entry is kept so the close event that follows can still find the config.
            Logger.d(TAG + String.format(Locale.US, " Chartboost: DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d", location != null ? location : "null", reward));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null) {
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                if (adConfig.isRewarded)
                    AdManager.getInstance().adGratified(adConfig, rewardValue, adNetworkInfo);
            }
        }

        /*
         * didDisplayRewardedVideo
         *
         * Called when the rewarded video is displayed
         *
         * Parameter location: The name of the location
         */

        @Override
        public void didDisplayRewardedVideo(String location) {
            // Setting the flag here lets handleChartBoostBack send back presses to the SDK while
            // the video is on screen.
            Logger.d(TAG + String.format(" Chartboost: DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null)
                AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
            isChartboostPlayed = true;
        }

        @Override
        public void didCacheInterstitial(String location) {
            // Same pattern as the rewarded cache event, using the interstitial map.
            Logger.d(TAG + " didCacheInterstitial: Location- " + location);
            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (adConfig != null && callbackMap.get(adConfig) != null) {
                callbackMap.get(adConfig).onSuccess(0.0);
                removePendingCallback(adConfig);
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            // Same branching as the rewarded load failure: fail the pending cache callback if
            // there is one, otherwise report a close.
            Logger.d(TAG + " didFailToLoadInterstitial: Location- " + location);
            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (callbackMap.get(adConfig) != null) {
                callbackMap.get(adConfig).onFailure(error.name());
                removePendingCallback(adConfig);
            } else {
                if (adConfig != null)
                    AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            }
            nonRewardedAdConfigMap.remove(location);
        }

        @Override
        public void didDismissInterstitial(String location) {
            // Reports only a close. If a close event has already removed the location, only the
            // flag is reset.
            Logger.d(TAG + " didDismissInterstitial: Location- " + location);
            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (adConfig != null)
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            isChartboostPlayed = false;
            nonRewardedAdConfigMap.remove(location);
        }

        @Override
        public void didCloseInterstitial(String location) {
            // Reports completion and then a close. Whichever of dismiss or close arrives second
            // finds no config and only resets the flag.
            Logger.d(TAG + " didCloseInterstitial: Location- " + location);
            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (adConfig != null) {
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            }
            isChartboostPlayed = false;
            nonRewardedAdConfigMap.remove(location);
        }

        @Override
        public void didDisplayInterstitial(String location) {
            // Marks an interstitial as on screen for back-press handling.
            Logger.d(TAG + " didDisplayInterstitial: Location- " + location);
            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (adConfig != null)
                AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
            isChartboostPlayed = true;
        }
    };

    /**
     * The SDK is started again for each new activity except the SDK's own impression activity, so
     * it stays tied to the activity currently in front.
     */
    @Override
    public void onActivityCreated(Activity activityCreated, Bundle bundle) {
        Logger.d(TAG + " Created activity " + activityCreated + " with launcher " + activityClassName);
        try {
            Logger.d(TAG + " Created ChartBoost");
            if (!(activityCreated instanceof CBImpressionActivity)) {
                chartboostInit(activityCreated);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG, t);
        }
    }

    /**
     * Start, resume, pause and stop are passed on for host activities only. Errors are logged and
     * never propagate into the activity lifecycle.
     */
    @Override
    public void onActivityStarted(Activity activityStarted) {
        Logger.d(TAG + " Started activity " + activityStarted + " with launcher " + activityClassName);
        try {
            Logger.d(TAG + " Started ChartBoost");
            if (!(activityStarted instanceof CBImpressionActivity)) {
                Chartboost.onStart(activityStarted);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG, t);
        }
    }

    @Override
    public void onActivityResumed(Activity activityResumed) {
        Logger.d(TAG + " Resumed activity " + activityResumed + " with launcher " + activityClassName);
        try {
            Logger.d(TAG + " Resumed ChartBoost");
            if (!(activityResumed instanceof CBImpressionActivity)) {
                Chartboost.onResume(activityResumed);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG, t);
        }
    }

    @Override
    public void onActivityPaused(Activity activityPaused) {
        Logger.d(TAG + " Paused activity " + activityPaused + " with launcher " + activityClassName);
        try {
            Logger.d(TAG + " Paused ChartBoost");
            if (!(activityPaused instanceof CBImpressionActivity)) {
                Chartboost.onPause(activityPaused);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG, t);
        }
    }

    @Override
    public void onActivityStopped(Activity activityStopped) {
        Logger.d(TAG + " Stopped activity " + activityStopped + " with launcher " + activityClassName);
        try {
            Logger.d(TAG + " Stopped ChartBoost");
            if (!(activityStopped instanceof CBImpressionActivity)) {
                Chartboost.onStop(activityStopped);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG, t);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activitySaved, Bundle bundle) {

    }

    /**
     * The match is by class name, so any instance of the recorded class, such as one recreated
     * after a configuration change, ends the session.
     */
    @Override
    public void onActivityDestroyed(Activity activityDestroyed) {
        Logger.d(TAG + " Destroyed activity " + activityDestroyed + " with launcher " + activityClassName);
        try {
            // Only the activity class recorded at init ends the SDK session. Clearing callbackMap
            // drops pending cache callbacks without calling them.
            if (activityDestroyed.getClass().getName().equals(activityClassName)) {
                Logger.d(TAG + " Destroyed ChartBoost");
                Chartboost.onDestroy(activityDestroyed);
                nonRewardedAdConfigMap.clear();
                rewardedAdConfigMap.clear();
                callbackMap.clear();
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG, t);
        }
    }

    /**
     * Static, so a host activity's back handler can call it without a network instance. False
     * means the caller should handle the back press itself.
     */
    public static boolean handleChartBoostBack() {
        Logger.d(TAG + " Handle back press");
        boolean handleResult = false;
        if (isChartboostPlayed) {
            // If a Chartboost view exists, close it and return TRUE; otherwise FALSE
            if (Chartboost.onBackPressed()) {
                handleResult = true;
            }
        }
        return handleResult;
    }

    /**
     * Wraps the failure callback so every showAd failure path reports in the same way.
     */
    private void requestFailed(String failureReason, Callbacks.WithOnlyFailure<String> failureCallback) {
        failureCallback.onFailure(failureReason);
    }

    /**
     * Probes the SDK classes by name. Catching Throwable means a missing class or a linking error
     * returns false instead of crashing initNetwork.
     */
    private boolean sdkEnabled() {
        boolean result = false;
        try {
            Class.forName("com.chartboost.sdk.Chartboost");
            Class.forName("com.chartboost.sdk.ChartboostDelegate");
            Class.forName("com.chartboost.sdk.Libraries.CBLogging");
            result = true;
        } catch (Throwable t) {
            Logger.e(TAG + " SDK not found");
        }
        return result;
    }
}
