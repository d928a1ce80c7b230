/*
 * Adapts the Supersonic mediation SDK to the AdNetwork interface for rewarded video and
 * non-rewarded interstitials. Given an Activity, initNetwork reads the app key and an optional
 * reward amount from custom data and starts both ad types with the third-party user id. It also
 * registers this object for activity lifecycle events, so the SDK is resumed and paused along with
 * that Activity's class. cacheAd records a config and a screen name for each ad type once the SDK
 * reports the ad ready, and showAd plays the ad only for an empty or matching screen. The SDK
 * listeners then report display, completion, reward and close to AdManager with the stored config,
 * and the close and show-failure listeners clear the screen again; video and interstitial keep
 * separate config and screen state.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

@Keep
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SupersonicNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = SupersonicNetwork.class.getName();
    private Supersonic supersonic;
    /**
     * Custom-data key for the app key that is sent to both SDK init calls.
     */
    private static final String APP_KEY = "appKey";
    /**
     * Class name of the Activity given at init; onActivityPaused compares against it.
     */
    private String activityClassName = null;
    private Context context = null;
    /**
     * Config of the last cached or shown rewarded video; the rewarded-video listener reports its
     * AdManager events with it.
     */
    private AdConfig adConfig;
    /**
     * Same role as adConfig, but for interstitials, and used by the interstitial listener.
     */
    private AdConfig adConfigInterstitial;
    private AdNetworkInfo adNetworkInfo;
    private boolean isInitialized = false;
    /**
     * Parsed from the optional rewardAmount custom-data string; it stays 0 when that entry is
     * absent or unparsable, and getAdVC returns it for rewarded configs.
     */
    private double rewardAmount;
    /**
     * Screen name that owns the pending rewarded video, with empty meaning free. A non-empty value
     * blocks caching and showing for any other screen name, compared ignoring case.
     */
    private String currentScreen = "";
    /**
     * The same screen lock as currentScreen, kept separately for interstitials.
     */
    private String currentInterstitialScreen = "";

    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        // The class-wide lock serialises concurrent init attempts; an already initialized instance
        // or a non-Activity context returns before any field changes.
        synchronized (SupersonicNetwork.class){
            if (isInitialized) {
                Logger.i(TAG + " init network already initialized!!");
                return;
            }

            if (!(context instanceof Activity)) {
                Logger.i(TAG + " Init Configurations Error. Needs Activity context");
                return;
            }

            this.context = context;
            this.adNetworkInfo = info;


            if(!sdkEnabled()) {
                Logger.i(TAG + " Init Configurations Error!");
            }

            activityClassName = context.getClass().getName();
            Activity act = (Activity) context;
            // Unregistering first keeps the callbacks from being registered twice on the
            // Application when init runs again after an earlier attempt left the network
            // uninitialized.
            act.getApplication().unregisterActivityLifecycleCallbacks(this);
            act.getApplication().registerActivityLifecycleCallbacks(this);

            if (adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(APP_KEY)) {
                final String appKey = (String) adNetworkInfo.getCustomData().get(APP_KEY);

                // A rewardAmount value such as "2.5" becomes 2.5; a non-String value or text like
                // "abc" throws, is logged, and leaves the previous amount in place.
                if(adNetworkInfo.getCustomData().containsKey("rewardAmount")){
                    try{
                        rewardAmount = Double.parseDouble((String) adNetworkInfo.getCustomData().get("rewardAmount"));
                    }catch (Throwable t){
                        Logger.printStackTrace(TAG + " Could not parse amount", t);
                    }
                }

                // The same user id is passed to both the rewarded-video and the interstitial init
                // calls.
                final String userId = AdManager.getInstance().getThirdPartyUserId();
                try {

                    supersonic = SupersonicFactory.getInstance();
                    // The rewarded listener is attached before its init call, whereas the
                    // interstitial listener is attached only after initInterstitial.
                    supersonic.setRewardedVideoListener(mRewardedVideoListener);
                    supersonic.initRewardedVideo((Activity) context, appKey, userId);
                    // init interstitial
                    supersonic.initInterstitial((Activity) context, appKey, userId);
                    supersonic.setInterstitialListener(interstitialListener);

                    // True once both init calls return without throwing.
                    // onRewardedVideoInitSuccess also sets the flag; onRewardedVideoInitFail clears it.
                    isInitialized = true;

                } catch (final Throwable e) {
                    // Any failure from the factory or either init call leaves the network
                    // uninitialized.
                    Logger.printStackTrace(TAG + " SDK Init Error!", e);
                    isInitialized = false;
                }
            } else {
                Logger.i(TAG + " Init Configurations Error!");
            }
        }

    }

    /**
     * Forwards rewarded-video events to AdManager with the config saved by cacheAd or showAd; the
     * init result callbacks also update isInitialized.
     */
    private RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoInitSuccess() {
            Logger.i(TAG + " onRewardedVideoInitSuccess");
            isInitialized = true;
        }

        @Override
        public void onRewardedVideoInitFail(SupersonicError supersonicError) {
            Logger.i(TAG + " onRewardedVideoInitFail : "
                    + supersonicError.toString());
            isInitialized = false;
            int errorCode = supersonicError.getErrorCode();
            String errorMessage= supersonicError.getErrorMessage();
            // Error code 510 gets an extra log line with its message; other codes are logged only
            // by the line above.
            if(errorCode == 510){
                Logger.i(TAG + " Supersonic Error code : " + errorCode + " error message :" + errorMessage);
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Logger.i(TAG + " onRewardedVideoAdOpened");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Logger.i(TAG + " onRewardedVideoAdClosed");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            // Clearing the screen lets the next cache or show request from any screen proceed.
            currentScreen = "";
        }

        @Override
        public void onVideoAvailabilityChanged(boolean available) {

        }

        @Override
        public void onVideoStart() {
            Logger.i(TAG + " onVideoStart");
        }

        @Override
        public void onVideoEnd() {
            Logger.i(TAG + " onVideoEnd");
            // Completion is reported when the video ends, separately from the reward callback
            // below.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // The reward is forwarded only when the stored config is rewarded. The amount comes
            // from the SDK's placement, not from the rewardAmount field parsed at init.
            if (adConfig.isRewarded) {
                String rewardName = placement.getRewardName();
                int rewardAmount = placement.getRewardAmount();
                Logger.i(TAG + " onRewardedVideoAdRewarded: rewardName=" + rewardName + ", rewardAmount=" + rewardAmount);
                AdManager.getInstance().adGratified(adConfig, rewardAmount, adNetworkInfo);
            }
        }

        @Override
        public void onRewardedVideoShowFail(SupersonicError supersonicError) {
            Logger.i(TAG + " " + supersonicError.getErrorMessage());
            // A failed show is reported to AdManager as a close so the ad session ends, and the
            // screen lock is released.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            currentScreen = "";
        }
    };

    // InterstitialListener Callbacks
    private InterstitialListener interstitialListener = new InterstitialListener() {

        @Override
        public void onInterstitialInitSuccess() {}

        @Override
        public void onInterstitialInitFailed(SupersonicError supersonicError) {
            Logger.i(TAG + " onInterstitialInitFail");
            int errorCode = supersonicError.getErrorCode();
            String errorMessage = supersonicError.getErrorMessage();
            if(errorCode == 510){
                Logger.i(TAG + " Supersonic Error code : " + errorCode + " error message : " + errorMessage);
            }
        }

        @Override
        public void onInterstitialReady() {}

        @Override
        public void onInterstitialLoadFailed(SupersonicError supersonicError) {

        }

        @Override
        public void onInterstitialOpen() {

        }

        @Override
        public void onInterstitialClose() {
            Logger.i(TAG + " onInterstitialAdClosed");
            // Uses adConfigInterstitial, so an interstitial close is never reported against the
            // video config.
            AdManager.getInstance().adClosed(adConfigInterstitial, adNetworkInfo);
            currentInterstitialScreen = "";
        }

        @Override
        public void onInterstitialShowSuccess() {
            Logger.i(TAG + " onInterstitialShowSuccess");
            AdManager.getInstance().adDisplayed(adConfigInterstitial,adNetworkInfo);
        }

        @Override
        public void onInterstitialShowFailed(SupersonicError supersonicError) {
            Logger.i(TAG + " onInterstitialShowFail");
            // A failed interstitial show is reported as a close and frees the interstitial screen
            // lock.
            AdManager.getInstance().adClosed(adConfigInterstitial, adNetworkInfo);
            currentInterstitialScreen = "";
        }

        @Override
        public void onInterstitialClick() {
            Logger.i(TAG + " onInterstitialAdClicked");
        }
    };

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Any format other than VIDEO takes the interstitial branch. The ad counts as cached only when
     * the SDK already reports it ready; the config and screen name are stored at that point, and
     * success carries the value 0.
     */
    @Override
    public void cacheAd(final AdConfig config, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Logger.i(TAG + " Cache Ad Called");

        try{
            if (AdFormat.VIDEO == config.adFormat) {
                if(!config.isRewarded){
                    Logger.i(TAG + " Non rewarded video is requested !");
                    callbacks.onFailure("Invalid Ad Config.");
                }else{
                    // Example: with currentScreen "Home", a request for "home" proceeds while one
                    // for "Shop" fails; an empty currentScreen accepts any screen.
                    if(currentScreen.length() != 0 && !currentScreen.equalsIgnoreCase(config.screenName)){
                        callbacks.onFailure("Ad Caching Failed !");
                    }else{
                        // Check if ad is available

                        if(supersonic.isRewardedVideoAvailable()){
                            this.adConfig = config;
                            currentScreen = config.screenName;
                            callbacks.onSuccess(0d);
                        }else{
                            callbacks.onFailure("Ad Caching Failed !");
                        }
                    }

                }

            } else {
                if(config.isRewarded){
                    Logger.i(TAG + " Rewarded interstitial is requested !");
                    callbacks.onFailure("Invalid Ad Config.");
                }else{
                    if(currentInterstitialScreen.length() != 0 && !currentInterstitialScreen.equalsIgnoreCase(config.screenName)){
                        callbacks.onFailure("Ad Caching Failed !");
                    }else{
                        // Check if ad is available
                        if(supersonic.isInterstitialReady()){
                            this.adConfigInterstitial = config;
                            currentInterstitialScreen = config.screenName;
                            callbacks.onSuccess(0d);
                        }else{
                            callbacks.onFailure("Ad Caching Failed !");
                        }

                    }
                }
            }
        }catch(final Throwable t){
            // Any throw from the SDK, including the one a null supersonic causes before init,
            // lands here. The screen lock for the request's format is released before the failure
            // is reported.
            if(AdFormat.VIDEO == config.adFormat){
                currentScreen = "";
            }else if(AdFormat.INTERSTITIAL == config.adFormat){
                currentInterstitialScreen = "";
            }
            Logger.i(TAG + t.getLocalizedMessage());
            callbacks.onFailure("Ad Caching Failed");
        }


    }

    /**
     * Uses the same format and screen checks as cacheAd, then stores the config before asking the
     * SDK to show. Success is reported later through the listeners, and only failures go through
     * failureCallback.
     */
    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {

        Logger.i(TAG + " Play Ad Called");

        if (AdFormat.VIDEO == config.adFormat) {
            if(!config.isRewarded){
                Logger.i(TAG + " Non rewarded video is requested !");
                requestFailed("Invalid Ad Config !", failureCallback);
            }else{
                if(currentScreen.length() != 0 && !currentScreen.equalsIgnoreCase(config.screenName)){
                    requestFailed("Ad Not Available !", failureCallback);
                }else{
                    // Stored before showing, so the listener callbacks triggered by
                    // showRewardedVideo report with this config.
                    this.adConfig = config;
                    try{
                        if(supersonic.isRewardedVideoAvailable()){
                            supersonic.showRewardedVideo();
                        }else{
                            Logger.i(TAG + " Rewarded Ad is currently not available!!");
                            // The screen lock is released whenever the show cannot start, so
                            // another screen can cache next.
                            currentScreen = "";
                            requestFailed("Ad Not Available !", failureCallback);
                        }
                    }catch(final Throwable t){
                        currentScreen = "";
                        requestFailed("Ad Not Available !", failureCallback);
                    }


                }

            }

        } else {
            if(config.isRewarded){
                Logger.i(TAG + " Rewarded interstitial is requested !");
                requestFailed("Invalid Ad Config !", failureCallback);
            }else{
                if(currentInterstitialScreen.length() != 0 && !currentInterstitialScreen.equalsIgnoreCase(config.screenName)){
                    requestFailed("Ad Not Available !", failureCallback);
                }else{
                    // Stored before showInterstitial for the same reason as adConfig in the video
                    // branch.
                    this.adConfigInterstitial = config;
                    try{
                        if(supersonic.isInterstitialReady()){
                            supersonic.showInterstitial();
                        }else{
                            Logger.i(TAG + " Ad is currently not available!!");
                            currentInterstitialScreen = "";
                            requestFailed("Ad Not Available !", failureCallback);
                        }
                    }catch(final Throwable t){
                        currentInterstitialScreen = "";
                        requestFailed("Ad Not Available !", failureCallback);
                    }
                }
            }

        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        failureCallback.onFailure(msg);
    }

    /**
     * An ad counts as available when its type's screen lock is empty or matches this config's
     * screen (ignoring case) and the SDK reports it ready. Every other case, including an SDK
     * exception, ends in the single failure call at the bottom, and success carries a null
     * campaign.
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {

        try{
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (currentScreen.length() == 0) {

                    if (supersonic.isRewardedVideoAvailable()) {
                        callbacks.onSuccess(null);
                        return;
                    }
                } else if (currentScreen.equalsIgnoreCase(adConfig.screenName)) {
                    if (supersonic.isRewardedVideoAvailable()) {
                        callbacks.onSuccess(null);
                        return;
                    }
                }
            } else {
                if (currentInterstitialScreen.length() == 0) {

                    if (supersonic.isInterstitialReady()) {
                        callbacks.onSuccess(null);
                        return;
                    }
                } else if (currentInterstitialScreen.equalsIgnoreCase(adConfig.screenName)) {
                    if (supersonic.isInterstitialReady()) {
                        callbacks.onSuccess(null);
                        return;
                    }
                }

            }
        }catch(final Throwable t){
            Logger.printStackTrace(TAG + " Failed to find availability",t);
        }



        callbacks.onFailure("Ad not available");
    }

    /**
     * Supersonic doest not support banner ad
     * @param adConfig
     * @param bannerUnit
     * @param callbacks
     */
    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {

    }


    /**
     * Example: with rewardAmount 5 parsed at init, a rewarded config returns 5.0 and a
     * non-rewarded one returns 0.
     */
    @Override
    public double getAdVC(AdConfig adConfig) {

        return adConfig.isRewarded ? rewardAmount : 0;
    }

    /**
     * Interstitials are accepted only when non-rewarded and video only when rewarded; branding and
     * banner are refused, and any other format is accepted.
     */
    @Override
    public boolean supportsAdConfig(AdConfig config) {

        if(AdFormat.BRANDING == config.adFormat){
            return false;
        }

        if(AdFormat.INTERSTITIAL == config.adFormat){
            return !config.isRewarded;
        }

        if (AdFormat.VIDEO == config.adFormat) {
            return config.isRewarded;
        }

        if (AdFormat.BANNER == config.adFormat){
            return false;
        }

        return true;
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
        return true;
    }
    /**
     * All three SDK classes this adapter uses must load; a missing one is caught as Throwable and
     * yields false.
     */
    private boolean sdkEnabled(){
        try{
            Class.forName("com.supersonic.mediationsdk.sdk.Supersonic");
            Class.forName("com.supersonic.mediationsdk.model.Placement");
            Class.forName("com.supersonic.mediationsdk.logger.SupersonicError");

            return true;
        }catch(Throwable e){
            Logger.e(TAG + " SDK not found");
            return false;
        }
    }

    /**
     * This and the other empty lifecycle callbacks are required by the interface and do nothing
     * here.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }


    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

        // Exceptions, including the one a null context or supersonic causes when init stopped
        // early, are logged rather than passed into the lifecycle dispatch.
        try {

                // Matches by class name. The SDK receives the resumed instance, not the Activity
                // stored at init.
                if (activity.getClass().getName().equals(context.getClass().getName())) {
                    Logger.i(TAG + " Resumed Supersonic");
                    supersonic.onResume(activity);
                }

        } catch (final Throwable t) {
            Logger.printStackTrace(TAG,t);
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compares against activityClassName saved at init; a null name never matches, so pausing
        // is skipped until init has stored it.
        try {
                // As onActivityResumed does, this passes the paused activity itself to the SDK.
                if (activity.getClass().getName().equals(activityClassName)) {
                    Logger.i(TAG + " Paused Supersonic");
                    supersonic.onPause(activity);
                }

        } catch (final Throwable t) {
            Logger.printStackTrace(TAG,t);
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

}
