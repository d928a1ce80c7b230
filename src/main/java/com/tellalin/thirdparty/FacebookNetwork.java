/*
 * Adapts the Facebook ads SDK to the AdNetwork interface, with an interstitial manager for
 * full-screen ads and a banner manager for banners. initNetwork checks for the SDK classes, an
 * Activity context and custom data. It then registers this object for the application's activity
 * lifecycle callbacks and creates both managers with a test device id from the custom data. After
 * that, cache, show and availability calls go to the interstitial manager. Banner loads are posted
 * to the UI thread of the stored Activity, and each destroyed Activity is passed to the banner
 * manager.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.Facebook.FacebookBannerManager;
import com.tellalin.thirdparty.Facebook.FacebookInterstitialManager;

@Keep
public class FacebookNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {
    private Context context = null;
    private boolean isInitialized = false;
    private FacebookBannerManager facebookBannerManager;
    private FacebookInterstitialManager facebookInterstitialManager;
    private AdNetworkInfo adNetworkInfo;
    private static final String TEST_DEVICE_ID = "TestDeviceId";
    private static final String TAG = FacebookNetwork.class.getName();

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Logger.d(TAG + " Init network called !");
        // The lock is on the class object, so concurrent init calls on any instance run one at a
        // time. After the already-initialized check, the checks run SDK, then Activity context,
        // then custom data. Any failing check leaves the network uninitialized.
        synchronized (FacebookNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
            } else if (!sdkEnabled()) {
                // sdkEnabled() already logs the missing SDK
            } else if (!(context instanceof Activity)) {
                Logger.d(TAG + " Init Configurations Error ! Needs Activity context");
            } else if (!extrasAreValid(adNetworkInfo)) {
                Logger.d(TAG + " Configurations Error !");
            }
            else {
                // Registration happens on each successful init. From then on, onActivityDestroyed
                // receives every Activity of the application, not only this one.
                this.context = context;
                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
                this.adNetworkInfo = adNetworkInfo;
                // Read straight from the custom data under the TestDeviceId key, with no JSON
                // parsing.
                String testDeviceId = adNetworkInfo.getCustomData().get(TEST_DEVICE_ID);
                facebookBannerManager = new FacebookBannerManager(adNetworkInfo, testDeviceId);
                facebookInterstitialManager = new FacebookInterstitialManager(adNetworkInfo, testDeviceId);
                Logger.d(TAG + " Network initialized !");
                // Set last, after the managers exist, so isInitialised() returning true means the
                // other methods have managers to call.
                isInitialized = true;
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double,String> callbacks) {
        // Every format goes to the interstitial manager, while supportsAdConfig keeps videos and
        // branding out. The manager exists only after initNetwork succeeds.
        facebookInterstitialManager.fetchAd(adConfig, callbacks, context);
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " Play interstitial called !");
        facebookInterstitialManager.showAd(adConfig, failureCallback);
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        Logger.d(TAG + " Facebook Check Ad Available called !");
        // Success passes a null campaign, and failure carries a fixed message.
        if (facebookInterstitialManager.isInterstitialAvailable(adConfig)) {
            callbacks.onSuccess(null);
        } else {
            callbacks.onFailure("No Ad Available.");
        }
    }

    @Override
    public void loadBannerAd(final AdConfig adConfig, final BannerUnit bannerUnit, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        Logger.d(TAG + " Load Banner called");
        // The context is null before init, so instanceof fails and the failure callback runs
        // without touching any Activity.
        if (context instanceof Activity) {
            // Banner work is posted to the UI thread. Only an exception from posting the task is
            // caught here; one thrown later inside run() is not caught.
            try {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        facebookBannerManager.loadBanner(adConfig, context, bannerUnit, callbacks);
                    }
                });
            } catch (Throwable e) {
                callbacks.onFailure(" load banner Failed");
            }
        } else {
            callbacks.onFailure("Banner Load Failed ! Needs Activity context !");
        }
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        facebookBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Video and any other format are ignored, in line with supportsAdConfig never accepting
        // video.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            facebookInterstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            facebookBannerManager.notifyCachingTimeout();
        }

    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // No reward value is configured for this network, so even a rewarded config is worth 0.
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Accepts banners and non-rewarded interstitials. Rewarded interstitials, all videos and
        // branding are refused.
        return AdFormat.BRANDING != adConfig.adFormat
                && (AdFormat.INTERSTITIAL != adConfig.adFormat || !adConfig.isRewarded)
                && AdFormat.VIDEO != adConfig.adFormat;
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCacheAvailable) {
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }


    @Override
    public void onActivityResumed(Activity activity) {

    }


    @Override
    public void onActivityPaused(Activity activity) {

    }


    @Override
    public void onActivityStopped(Activity activity) {

    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }


    /**
     * Fires for every Activity of the application once initNetwork has registered this object. The
     * banner manager receives the destroyed Activity.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.d(TAG + " " + activity.getClass().getName() + " destroyed");
        facebookBannerManager.destroy(activity);
    }

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null;
    }

    /**
     * Looks up three Facebook ads SDK classes. Catching Throwable covers linkage errors as well as
     * a missing class.
     */
    private boolean sdkEnabled() {
        boolean sdkEnabled = false;
        try {
            Class.forName("com.facebook.ads.Ad");
            Class.forName("com.facebook.ads.AdError");
            Class.forName("com.facebook.ads.AdSettings");
            sdkEnabled = true;
        } catch (Throwable th) {
            Logger.e(TAG + " SDK not found");
            sdkEnabled = false;
        }
        return sdkEnabled;
    }
}
