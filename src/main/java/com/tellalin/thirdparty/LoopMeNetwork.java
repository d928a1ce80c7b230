/*
 * Connects the LoopMe SDK to the AdNetwork interface. initNetwork first confirms that the SDK
 * classes can be loaded and that the context is an Activity, then registers this object for
 * app-wide activity lifecycle events. It reads the app key from the network's custom data and
 * builds the banner and interstitial managers from it. Caching, showing and availability checks
 * for interstitials go to the interstitial manager, banner loading and destroying go to the banner
 * manager, and other formats fail through the callback. The managers exist only after initNetwork
 * succeeds, so it must run first.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.LoopMe.LoopMeBannerManager;
import com.tellalin.thirdparty.LoopMe.LoopMeInterstitialManager;

@Keep
public class LoopMeNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = LoopMeNetwork.class.getName();
    /**
     * Custom-data key under which the LoopMe app key is stored, read both at init and on each
     * interstitial fetch.
     */
    private static final String APP_KEY = "AppKey";
    private Context context = null;
    /**
     * Set to true only once both managers have been built, so a failed attempt leaves it false and
     * a later call can try again.
     */
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo = null;
    private LoopMeBannerManager bannerManager;
    private LoopMeInterstitialManager interstitialManager;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Logger.d(TAG + " init network called!!");
        // The lock is the class object, so concurrent initNetwork calls on any instance run one at
        // a time, while the guard flag is kept per instance.
        synchronized (LoopMeNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " init network already initialized !");
                return;
            }
            if (!sdkEnabled()) {
                Logger.d(TAG + " Init Error!");
            } else if (context instanceof Activity) {
                this.context = context;
                this.adNetworkInfo = adNetworkInfo;
                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
                if (extrasAreValid()) {
                    String appKey = (String) this.adNetworkInfo.getCustomData().get(APP_KEY);
                    // When debugging is on, the configured key is replaced by a fixed banner test
                    // key.
                    if (TellalinAds.Debugging.isEnabled()) {
                        appKey = "test_mpu";
                    }
                    bannerManager = new LoopMeBannerManager(appKey);
                    // The interstitial manager gets no key here because cacheAd passes one on each
                    // fetch.
                    interstitialManager = new LoopMeInterstitialManager(adNetworkInfo, context);
                    isInitialized = true;
                } else {
                    Logger.d(TAG + " Init Configurations Error.");
                }
            } else {
                Logger.d(TAG + " Init Configurations Error . Needs Activity context");
            }
        }
    }

    /**
     * Loading either class by name fails with some Throwable, such as ClassNotFoundException, when
     * the SDK is not bundled, and that counts as disabled.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.loopme.LoopMeInterstitial");
            Class.forName("com.loopme.LoopMeBanner");
            return true;
        } catch (Throwable e) {
            Logger.e(TAG + " SDK not found");
            return false;
        }
    }

    /**
     * A key that is present but mapped to null still passes, which yields a null app key.
     */
    private boolean extrasAreValid() {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(APP_KEY);
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            String appKey = (String) adNetworkInfo.getCustomData().get(APP_KEY);
            if (TellalinAds.Debugging.isEnabled()) {
                // Interstitials use a different debug test key from the banner one set at init.
                appKey = "test_interstitial_l";
            }
            interstitialManager.fetchAd(adConfig, callbacks, appKey);
        } else {
            // Banners are never cached here; they go through loadBannerAd.
            callbacks.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.showAd(adConfig, failureCallback);
        } else {
            failureCallback.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        return 0.0;
    }


    /**
     * Success passes a null campaign, so callers learn only that an interstitial is ready.
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            if (interstitialManager.isInterstitialAvailable(adConfig)) {
                callbacks.onSuccess(null);
            } else {
                callbacks.onFailure("Ad Not Available.");
            }
        } else {
            callbacks.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // context is the Activity stored by initNetwork, or null if init rejected the context, in
        // which case this fails with "Activity Needed.".
        if (context instanceof Activity) {
            // Lifecycle callbacks match on this class name, so any instance of the same activity
            // class triggers pause or resume.
            bannerManager.setCallingActivity(context.getClass().getName());
            bannerManager.loadBanner(adConfig, bannerUnit, callbacks, context);
        } else {
            callbacks.onFailure("Activity Needed.");
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        bannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adconfig) {
        // Formats other than interstitial and banner are ignored.
        if (AdFormat.INTERSTITIAL == adconfig.adFormat) {
            interstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adconfig.adFormat) {
            bannerManager.notifyCachingTimeout();
        }
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Unlike other checks, this one does not test isRewarded, so rewarded interstitial configs
        // are accepted as well.
        return (AdFormat.INTERSTITIAL == adConfig.adFormat || AdFormat.BANNER == adConfig.adFormat);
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean cached) {
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    // bannerManager stays null when the app key is missing, though the callbacks are registered
    @Override
    public void onActivityResumed(Activity activity) {
        // Matching by class name string means a new instance of the same activity class also
        // resumes the banner.
        if (bannerManager != null && activity.getClass().getName().equals(bannerManager.getCallingActivity())) {
            bannerManager.resume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (bannerManager != null && activity.getClass().getName().equals(bannerManager.getCallingActivity())) {
            bannerManager.pause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the banner's own activity destroys it, not another instance of the same class.
        if (bannerManager != null && activity == context && activity.getClass().getName().equals(bannerManager.getCallingActivity())) {
            bannerManager.destroy();
        }
    }
}
