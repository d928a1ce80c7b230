/*
 * Adapts the StartApp SDK to the AdNetwork interface. initNetwork starts the SDK once from an
 * Activity and builds one interstitial manager and one video manager. The cache, show,
 * availability and timeout calls then route by the config's ad format to one of those two
 * managers. Banner requests and other formats get a failure callback, and the Activity kept at
 * init is reused for back-press handling. The managers are created only on a successful init, so
 * the routing methods expect initNetwork to have succeeded first.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.StartApp.StartAppInterstitialManager;
import com.tellalin.thirdparty.StartApp.StartAppVideoManager;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

@Keep
public class StartAppNetwork implements AdNetwork {

    /**
     * Key looked up in the network info's custom data; its value is passed to StartAppSDK.init as
     * the app id.
     */
    private static final String APP_ID = "appId";
    private static final String TAG = StartAppNetwork.class.getName();
    private Context context;
    private AdNetworkInfo adNetworkInfo;
    private StartAppInterstitialManager interstitialManager;
    private StartAppVideoManager videoManager;

    /**
     * Set only after the SDK init and both manager constructors finish without throwing.
     * isInitialised reads it, and a repeated initNetwork call returns early when it is true.
     */
    private boolean isInitialized = false;



    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        adNetworkInfo = info;

        // The lock is on the class, so concurrent init calls run one at a time; each check below
        // returns early without touching the SDK.
        synchronized (StartAppNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Already initialized !");
                return;
            }

            if (!(context instanceof Activity)) {
                Logger.d(TAG + " Init Configurations Error. Needs Activity context");
                return;
            }


            if(!sdkEnabled()) {
                Logger.d(TAG + " Init Configurations Error !");
                return;
            }

            this.context = context;

            try {

                // Requires non-null info whose custom data holds the app id key; otherwise only a
                // log line is written and the network stays uninitialized.
                if (extrasAreValid(info)) {
                    adNetworkInfo = info;

                    // The cast assumes the app id value is a String; any other type throws and is
                    // caught below as an init error.
                    String appId = (String) info.getCustomData().get(APP_ID);
                    StartAppSDK.init((Activity) context, appId, false);
                    StartAppAd.disableSplash();

                    interstitialManager = new StartAppInterstitialManager(adNetworkInfo,context);
                    videoManager = new StartAppVideoManager(adNetworkInfo,context);
                    // The flag is set last, so a throw from the SDK init or either manager
                    // constructor leaves it false and a later initNetwork call can try again.
                    isInitialized = true;
                } else {
                    Logger.d(TAG + " Init Configurations Error");
                }

            } catch (Throwable e) {
                Logger.printStackTrace(TAG + " Init Configurations Error or SDK Error !",e);
            }

        }
    }
    private boolean extrasAreValid(AdNetworkInfo info) {

        return info != null && info.getCustomData() != null && info.getCustomData().containsKey(APP_ID);

    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double,String> callbacks) {
        Logger.d(TAG + " Cache Ad called !");

        // Only interstitial and video can be cached; the chosen manager reports its result through
        // the same callbacks, and any other format fails at once.
        if(AdFormat.INTERSTITIAL == config.adFormat){
            interstitialManager.fetchAd(config,callbacks);
        }else if(AdFormat.VIDEO == config.adFormat){
            videoManager.fetchAd(config,callbacks);
        }else{
            callbacks.onFailure("Invalid Ad Format. Ad Not Available.");
        }

    }

    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " Play Ad Called");


        if(AdFormat.INTERSTITIAL == config.adFormat){
            interstitialManager.showAd(config,failureCallback);
        }else if(AdFormat.VIDEO == config.adFormat){
            videoManager.showAd(config,failureCallback);
        }else{
            failureCallback.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }


    /**
     * Success carries a null campaign because only a yes/no answer is given; the format's manager
     * decides availability for this config.
     */
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {

        if(AdFormat.INTERSTITIAL == config.adFormat){
            if(interstitialManager.isInterstitialAvailable(config)){
                callbacks.onSuccess(null);
            }else{
                callbacks.onFailure("No Ad Available.");
            }
        }
        else if(AdFormat.VIDEO == config.adFormat){
            if(videoManager.isVideoAvailable(config)){
                callbacks.onSuccess(null);
            }else{
                callbacks.onFailure("No Ad Available.");
            }
        }else{
            callbacks.onFailure("Invalid Ad Format.");
        }
    }

    /**
     * StartApp Networks doest support banner ad
     * @param adConfig
     * @param bannerUnit
     * @param callbacks
     */
    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid ad format");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        // DO Nothing
    }

    @Override
    public void notifyCachingTimeout(AdConfig config) {

        // Forwarded only to the manager for the config's format; other formats are ignored.
        if(AdFormat.INTERSTITIAL == config.adFormat){
            interstitialManager.notifyCachingTimeout();
        }

        if(AdFormat.VIDEO == config.adFormat){
            videoManager.notifyCachingTimeout();
        }
    }


    @Override
    public double getAdVC(AdConfig adConfig) {
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig config) {

        // Example: a rewarded interstitial config returns false and a non-rewarded one returns
        // true; video is accepted rewarded or not; banner and any other format are refused.
        if(AdFormat.INTERSTITIAL == config.adFormat){
            return !config.isRewarded;
        }

        else if (AdFormat.VIDEO == config.adFormat) {
            return true;
        }

        else if (AdFormat.BANNER == config.adFormat){
            return false;
        }

        return false;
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
     * Checks by reflection that the StartApp SDK class is on the classpath; Throwable is caught so
     * a missing class yields false instead of breaking init.
     */
    private boolean sdkEnabled(){
        try{
            Class.forName("com.startapp.android.publish.adsCommon.StartAppSDK");
            return true;
        }catch(Throwable e){
            Logger.e(TAG + " SDK not found");
            return false;
        }
    }


    public void handleBackpress(){
        Logger.d(TAG + " Handle back press");
        // Uses the Activity context stored at init, which stays null if init returned before that
        // point.
        StartAppAd.onBackPressed(context);
    }
}
