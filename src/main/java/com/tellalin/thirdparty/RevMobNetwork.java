/*
 * Sends AdNetwork calls to one of four manager objects, chosen by ad format and rewarded flag:
 * rewarded video, non-rewarded video, interstitial and banner. initNetwork needs an Activity
 * context, the SDK classes and an appId; it calls Rm.init and only then builds the managers, so
 * the cache, show, availability, banner and timeout paths depend on a successful init. The stored
 * context is handed to the managers for showing ads and loading banners.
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
import com.tellalin.thirdparty.RevMob.RevMobBannerManager;
import com.tellalin.thirdparty.RevMob.RevMobInterstitialManager;
import com.tellalin.thirdparty.RevMob.RevMobNonRewardedVideoManager;
import com.tellalin.thirdparty.RevMob.RevMobRewardedVideoManager;

import rm.com.android.sdk.Rm;

@Keep
public class RevMobNetwork implements AdNetwork {

    private static final String TAG = RevMobNetwork.class.getName();
    private static final String APP_ID = "appId";
    private Context context = null;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Set right after Rm.init returns; once true, later initNetwork calls return at once.
     */
    private boolean isInitialized = false;
    private RevMobInterstitialManager interstitialManager;
    private RevMobNonRewardedVideoManager nonRewardedVideoManager;
    private RevMobRewardedVideoManager rewardedVideoManager;
    private RevMobBannerManager bannerManager;

    @Override
    public void initNetwork(Context ctx, AdNetworkInfo adNetworkInfo) {
        Logger.d(TAG + " init network called !");
        synchronized (RevMobNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
                return;
            }
            // An Activity is required because loadBannerAd later casts the stored context to
            // Activity.
            if (!(ctx instanceof Activity)) {
                Logger.d(TAG + " Activity context needed !");
                return;
            }
            context = ctx;

            if (!sdkEnabled()) {
                Logger.d(TAG + " Init Configurations Error !");
                return;
            }

            // A Throwable from Rm.init or from building the managers is logged without its stack
            // trace.
            try {
                if (extrasAreValid(adNetworkInfo)) {
                    // Stored only when its custom data holds an appId.
                    this.adNetworkInfo = adNetworkInfo;
                    String appId = (String) this.adNetworkInfo.getCustomData().get(APP_ID);
                    Rm.init(ctx, appId);
                    isInitialized = true;
                    interstitialManager = new RevMobInterstitialManager(adNetworkInfo);
                    nonRewardedVideoManager = new RevMobNonRewardedVideoManager(adNetworkInfo);
                    rewardedVideoManager = new RevMobRewardedVideoManager(adNetworkInfo);
                    bannerManager = new RevMobBannerManager(adNetworkInfo);
                } else {
                    Logger.d(TAG + " Init Configurations Error or SDK Error!");
                }
            } catch (Throwable t) {
                Logger.d(TAG + " Init Configurations Error or SDK Error !");
            }

        }


    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(APP_ID);
    }



    /**
     * Videos are split by the rewarded flag; banners and any other format fail here, since banners
     * load through loadBannerAd.
     */
    @Override
    public void cacheAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        if (AdFormat.VIDEO == adConfig.adFormat) {
            if (adConfig.isRewarded) {
                rewardedVideoManager.fetchAd(adConfig, callbacks);
            } else {
                nonRewardedVideoManager.fetchAd(adConfig, callbacks);
            }
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.fetchAd(adConfig, callbacks);
        } else {
            callbacks.onFailure("Invalid Ad Format");
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    /**
     * Same routing as cacheAd, with the stored context passed for display.
     */
    @Override
    public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failureCallback) {
        if (AdFormat.VIDEO == adConfig.adFormat) {
            if (adConfig.isRewarded) {
                rewardedVideoManager.showAd(adConfig, failureCallback, context);
            } else {
                nonRewardedVideoManager.showAd(adConfig, failureCallback, context);
            }
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.showAd(adConfig, failureCallback, context);
        } else {
            failureCallback.onFailure("Invalid Ad Format");
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Only video and interstitial configs can succeed; other formats, a missing ad or any
     * Throwable end in failure.
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        try {

            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (adConfig.isRewarded) {
                    if (rewardedVideoManager.isVideoAvailable(adConfig)) {
                        callback.onSuccess(null);
                        return;
                    }
                } else {
                    if (nonRewardedVideoManager.isVideoAvailable(adConfig)) {
                        callback.onSuccess(null);
                        return;
                    }

                }
            }

            // A separate check rather than an else branch; a video config that was not available
            // does not pass it and falls through to failure.
            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                if (interstitialManager.isInterstitialAvailable(adConfig)) {
                    callback.onSuccess(null);
                    return;
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }

        callback.onFailure("Ad Not Available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // The cast holds because initNetwork accepts only Activity contexts.
        bannerManager.loadBanner(adConfig, bannerUnit, callbacks, (Activity) context);
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        bannerManager.destroyBanner();
    }

    /**
     * Unlike cacheAd, this also reaches the banner manager; other formats are ignored.
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        if (AdFormat.VIDEO == adConfig.adFormat) {
            if (adConfig.isRewarded) {
                rewardedVideoManager.notifyCachingTimeout();
            } else {
                nonRewardedVideoManager.notifyCachingTimeout();
            }
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.notifyCachingTimeout();
        } else if(AdFormat.BANNER == adConfig.adFormat) {
            bannerManager.notifyCachingTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // No virtual currency value is reported for any config.
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Accepts all formats except branding and rewarded interstitial: a rewarded VIDEO passes,
        // a rewarded INTERSTITIAL does not.
        return AdFormat.BRANDING != adConfig.adFormat && !(AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded);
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

    /**
     * Both classes must load; any Throwable gives false and logs an error.
     */
    private boolean sdkEnabled() {
        boolean enabled;
        try {
            Class.forName("rm.com.android.sdk.Rm");
            Class.forName("rm.com.android.sdk.RmListener");
            enabled = true;
        } catch (Throwable throwable) {
            enabled = false;
            Logger.e(TAG + " SDK not found");
        }
        return enabled;

    }
}
