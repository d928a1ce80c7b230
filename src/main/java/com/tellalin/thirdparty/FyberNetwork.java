/*
 * Adapts the Fyber SDK to the AdNetwork interface. initNetwork requires an Activity context, the
 * Fyber classes on the classpath, and custom data with an app key and security token. When all are
 * present it starts Fyber and creates a video, an interstitial and a banner manager. Later cache,
 * show, availability and timeout calls are routed by AdFormat to one of these managers, along with
 * the stored context. The managers exist only after initNetwork succeeds, so every other call
 * depends on that order.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;

import com.fyber.Fyber;
import com.fyber.utils.FyberLogger;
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
import com.tellalin.thirdparty.Fyber.FyberBannerManager;
import com.tellalin.thirdparty.Fyber.FyberInterstitialManager;
import com.tellalin.thirdparty.Fyber.FyberVideoAdManager;

import java.io.Serializable;

@Keep
public class FyberNetwork implements AdNetwork, Serializable {

    public static final String TAG = FyberNetwork.class.getName();

    /**
     * initNetwork also accepts the lower-case "appKey" when this key is missing.
     */
    private static final String APP_ID = "AppKey";

    private static final String SECURITY_TOKEN = "security_token";

    static final int REWARDED_VIDEO_REQUEST_CODE = 8796;

    private Context context = null;
    /**
     * Set only after Fyber has started and all three managers are built; a failure anywhere
     * earlier leaves it false.
     */
    private boolean isInitialized = false;

    private AdNetworkInfo adNetworkInfo;

    /**
     * Static, so the static getIntent and setIntent can reach them; every instance shares them,
     * and each successful initNetwork replaces them.
     */
    private static FyberInterstitialManager fyberInterstitialManager;
    private static FyberVideoAdManager fyberVideoAdManager;
    private FyberBannerManager fyberBannerManager;

    private double amount = 0.0;

    /**
     * Any format other than VIDEO goes to the interstitial manager; both managers are null until
     * initNetwork succeeds.
     */
    static Intent getIntent(AdConfig adConfig) {
        if (AdFormat.VIDEO == adConfig.adFormat) {
            return fyberVideoAdManager.getIntent();
        } else {
            return fyberInterstitialManager.getIntent();
        }
    }

    /**
     * Holds nothing for an activity started without its config, nor before initNetwork made the
     * managers (the interstitial manager is made last).
     */
    static void setIntent(Intent intent, AdConfig adConfig) {
        if (adConfig == null || fyberInterstitialManager == null) {
            return;
        }
        if (AdFormat.VIDEO == adConfig.adFormat) {
            fyberVideoAdManager.setIntent(intent);
        } else {
            fyberInterstitialManager.setIntent(intent);
        }
    }

    @Override
    public void initNetwork(Context appContext, AdNetworkInfo adNetworkInfo) {
        // Locks on the class rather than the instance because the managers assigned below are
        // static and shared by every instance.
        synchronized (FyberNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
            } else if (!(appContext instanceof Activity)) {
                Logger.d(TAG + " Init Configurations Error ! Needs Activity context");
            } else if (sdkEnabled()) {
                this.context = appContext;
                this.adNetworkInfo = adNetworkInfo;

                // Fyber's own logging follows the SDK's debugging switch.
                FyberLogger.enableLogging(TellalinAds.Debugging.isEnabled());

                // Needs custom data with either "AppKey" or "appKey" plus "security_token";
                // otherwise it logs and stays uninitialised, though context and adNetworkInfo are
                // already stored.
                if (adNetworkInfo == null || adNetworkInfo.getCustomData() == null
                        || !(adNetworkInfo.getCustomData().containsKey(APP_ID)
                        || adNetworkInfo.getCustomData().containsKey("appKey"))
                        || !adNetworkInfo.getCustomData().containsKey(SECURITY_TOKEN)) {
                    Logger.e(TAG + " Init Configurations Error or SDK Error!");
                } else {
                    // Example: custom data holding only "appKey" gives null here, so the
                    // lower-case key is used.
                    String appId = adNetworkInfo.getCustomData().get(APP_ID);
                    if (appId == null) {
                        appId = adNetworkInfo.getCustomData().get("appKey");
                    }

                    String securityToken = adNetworkInfo.getCustomData().get(SECURITY_TOKEN);

                    // The amount is optional, and a value that fails to parse leaves the previous
                    // amount (0.0 at first).
                    String amt = adNetworkInfo.getCustomData().get("amount");
                    if (amt != null) {
                        try {
                            amount = Double.parseDouble(amt);
                        } catch (Exception e) {
                            Logger.printStackTrace(TAG + " Failed to find currency ", e);
                        }
                    }
                    try {
                        // The managers are built only after start returns, so a throw leaves
                        // isInitialized false and keeps the previous managers.
                        Fyber.with(appId, (Activity) appContext)
                                .withSecurityToken(securityToken)
                                .withUserId(AdManager.getInstance().getThirdPartyUserId())
                                .start();

                        fyberVideoAdManager = new FyberVideoAdManager(adNetworkInfo);
                        fyberInterstitialManager = new FyberInterstitialManager(adNetworkInfo);
                        fyberBannerManager = new FyberBannerManager();

                        isInitialized = true;
                    } catch (Throwable th) {
                        Logger.printStackTrace(TAG + " Init Configurations Error !", th);
                    }
                }
            } else {
                Logger.d(TAG + " Init Error !");
            }
        }
    }

    private void customiseFyberSettings(Fyber.Settings fyberSettings) {
        // Turns off Fyber's reward notice to the user and keeps the completion notice.
        fyberSettings.notifyUserOnReward(false)
                .notifyUserOnCompletion(true);
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
        Logger.d(TAG + " Cache Ad Called");
        // VIDEO goes to the video manager; every other format, banner included, goes to the
        // interstitial manager.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            fyberVideoAdManager.fetchAd(adConfig, callback, context);
        } else {
            fyberInterstitialManager.fetchAd(adConfig, callback, context);
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback) {
        Logger.d(TAG + " Play Ad Called");
        if (AdFormat.VIDEO == adConfig.adFormat) {
            fyberVideoAdManager.showAd(adConfig, callback, context);
        } else {
            fyberInterstitialManager.showAd(adConfig, callback, context);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Only VIDEO and INTERSTITIAL can succeed, and success carries a null campaign; any throw,
     * such as from a manager not yet created, is reported as not available.
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (fyberVideoAdManager.checkAdAvailable(adConfig)) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailure("Ad Not Available");
                }
            } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                if (fyberInterstitialManager.checkAdAvailable(adConfig)) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailure("Ad Not Available");
                }
            } else {
                callback.onFailure("Ad Not Available");
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            callback.onFailure("Ad Not Available");
        }
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        // The banner manager is per instance and is created with the other managers in
        // initNetwork.
        fyberBannerManager.loadBanner(adConfig, bannerUnit, callback, context);
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        fyberBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Banner timeouts pass the config on; formats other than these three are ignored.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            fyberVideoAdManager.notifyCachingTimeout();
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            fyberInterstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            fyberBannerManager.notifyCachingTimeout(adConfig);
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Example: custom data "amount" = "25" gives 25.0 for a rewarded config and 0.0 otherwise.
        if (adConfig.isRewarded) {
            return amount;
        } else {
            return 0.0;
        }
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // BRANDING is never supported, INTERSTITIAL only when not rewarded, and VIDEO only when
        // rewarded; any other format, such as BANNER, passes. Example: a rewarded interstitial
        // gives false.
        return AdFormat.BRANDING != adConfig.adFormat
                && (AdFormat.INTERSTITIAL != adConfig.adFormat || !adConfig.isRewarded)
                && (AdFormat.VIDEO != adConfig.adFormat || adConfig.isRewarded);
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean isTellalinNetwork() {
        // Marks this as a third-party network.
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isPostCached) {
        // Every campaign is accepted for any config.
        return true;
    }

    // Checks that the Fyber SDK classes are present on the classpath
    private boolean sdkEnabled() {
        boolean isSdkEnabled = true;
        // Class.forName throws if a class is missing; catching Throwable also covers linkage
        // errors, so any failure turns into false.
        try {
            Class.forName("com.fyber.ads.AdFormat");
            Class.forName("com.fyber.requesters.RequestError");
            Class.forName("com.fyber.requesters.RequestCallback");
        } catch (Throwable t) {
            Logger.e(TAG + " SDK not found");
            isSdkEnabled = false;
        }

        return isSdkEnabled;
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        // Set in initNetwork before the key check, so it can be returned even when initialisation
        // failed on missing keys.
        return adNetworkInfo;
    }
}
