/*
 * Adapts the AppLovin SDK to the AdNetwork interface. initNetwork needs an Activity context and
 * the SDK classes on the classpath, reads an optional reward amount from the network's custom
 * data, initializes the SDK and builds one video manager and one interstitial manager. cacheAd,
 * showAd, checkAdAvailability and notifyCachingTimeout then route by ad format: VIDEO goes to the
 * video manager and every other format to the interstitial manager. The managers and context are
 * assigned only inside initNetwork, so the routing methods expect a successful initNetwork call
 * first.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.AppLovin.AppLovinInterstitialManager;
import com.tellalin.thirdparty.AppLovin.AppLovinVideoAdManager;

/**
 * @hide
 */
@Keep
public class AppLovinNetwork implements AdNetwork {

    private static final String TAG = AppLovinNetwork.class.getName();

    private Context context = null;
    private boolean isInitialized = false;
    /**
     * Reward value handed to the video manager at init and returned by getAdVC for rewarded
     * configs; it stays 0 unless custom data holds a parseable "amount".
     */
    private double amount = 0;

    private AdNetworkInfo adNetworkInfo = null;

    private AppLovinVideoAdManager videoAdManager;
    private AppLovinInterstitialManager interstitialManager;

    public AppLovinNetwork() {
    }

    /**
     * Entry point for starting an advertising network.
     *
     * @param context activity context used to initialize the SDK
     * @param adNetworkInfo configuration for this network
     */
    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Logger.d(TAG + " Init network called!!");
        // The lock is on the class object, so initNetwork calls on any instance run one at a time,
        // while the isInitialized flag it checks belongs to each instance.
        synchronized (AppLovinNetwork.class) {
            if (!isInitialized) {
                // Returning here leaves isInitialized false, so a later call with an Activity can
                // still initialize.
                if (!(context instanceof Activity)) {
                    Logger.d(TAG + " Init Configurations Error ! Needs Activity context");
                    return;
                }

                if (!sdkEnabled()) {
                    return;
                }

                AppLovinSdkSettings settings = new AppLovinSdkSettings();
                settings.setVerboseLogging(TellalinAds.Debugging.isEnabled());
                // context and adNetworkInfo are stored before the SDK is initialized, so they stay
                // set even if the try block below fails.
                this.context = context;
                this.adNetworkInfo = adNetworkInfo;
                // When adNetworkInfo or its custom data is null, only an error is logged;
                // initialization continues and the managers receive that same adNetworkInfo.
                if (adNetworkInfo != null && adNetworkInfo.getCustomData() != null) {
                    if (adNetworkInfo.getCustomData().containsKey("amount")) {
                        try {
                            // The value is parsed as a double, so "2.5" becomes 2.5. On any
                            // failure, amount keeps its earlier value, 0 on first init.
                            amount = Double.parseDouble(adNetworkInfo.getCustomData().get("amount"));
                        } catch (Exception e) {
                            Logger.printStackTrace(TAG + " Could not parse amount", e);
                        }
                    }
                } else {
                    Logger.d(TAG + " Configurations Error !");
                }

                // Catching Throwable also covers linkage errors from the SDK; on failure
                // isInitialized stays false, so a later call retries the whole sequence.
                try {
                    AppLovinSdk.initializeSdk(context);
                    videoAdManager = new AppLovinVideoAdManager(this.adNetworkInfo, amount);
                    interstitialManager = new AppLovinInterstitialManager(this.adNetworkInfo);
                } catch (Throwable t) {
                    Logger.printStackTrace(TAG + " Init Configurations Error !", t);
                    return;
                }
                Logger.d(TAG + " Network Initialized.7.3.2");
                // Set only after both managers exist, so isInitialised returns true only once
                // routing can reach them.
                isInitialized = true;
            } else {
                Logger.d(TAG + " Network already initialized!!");
            }
        }
    }

    /**
     * @return adNetworkInfo for this network instance
     */
    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Entry point for caching ad for this network
     *
     * @param adConfig partner call to retrieve an ad
     */
    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> fetchCallbacks) {

        Logger.d(TAG + " Cache Ad called !");
        // Only VIDEO reaches the video manager; INTERSTITIAL and any other format go to the
        // interstitial manager.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            videoAdManager.fetchAd(adConfig, fetchCallbacks, context);
        } else {
            interstitialManager.fetchAd(adConfig, fetchCallbacks, context);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> viewCallbacks) {
    }

    /**
     * Class.forName throws when any of the three classes is absent; the Throwable catch turns
     * that, or a linkage error, into false.
     */
    private boolean sdkEnabled() {
        boolean isSDKEnabled = false;
        try {
            Class.forName("com.applovin.sdk.AppLovinSdk");
            Class.forName("com.applovin.adview.AppLovinIncentivizedInterstitial");
            Class.forName("com.applovin.sdk.AppLovinAd");
            isSDKEnabled = true;
        } catch (Throwable t) {
            isSDKEnabled = false;
            Logger.e(TAG + " SDK not found");
        }
        return isSDKEnabled;
    }

    /**
     * Entry point for displaying the ad
     *
     * @param adConfig adConfig of the ad to be displayed
     * @param viewCallbacks notified when the ad fails to show
     */
    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> viewCallbacks) {
        Logger.d(TAG + " Play Ad called !");
        if (AdFormat.VIDEO == adConfig.adFormat) {
            videoAdManager.showAd(adConfig, viewCallbacks, context);
        } else {
            interstitialManager.showAd(adConfig, viewCallbacks, context);
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {
    }

    /**
     * A positive answer calls onSuccess with a null campaign. A negative answer or any throw,
     * including a NullPointerException from a manager that was never created, falls through to the
     * single onFailure call.
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> viewCallbacks) {

        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (videoAdManager.checkAdAvailable(adConfig)) {
                    viewCallbacks.onSuccess(null);
                    return;
                }
            } else {
                if (interstitialManager.checkAdAvailable(adConfig, context)) {
                    viewCallbacks.onSuccess(null);
                    return;
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }
        viewCallbacks.onFailure("No Ad Available.");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> viewCallbacks) {
        // Every banner request fails at once, matching supportsAdConfig rejecting BANNER.
        viewCallbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Only the video manager is told of a caching timeout; for every other format this does
        // nothing.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            videoAdManager.notifyCachingTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // For example, custom data "amount" = "2.5" gives 2.5 for a rewarded config and 0 for a
        // non-rewarded one.
        if (adConfig.isRewarded) {
            return amount;
        }
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Traced case by case: a non-rewarded INTERSTITIAL and a rewarded VIDEO give true; a
        // rewarded INTERSTITIAL, a non-rewarded VIDEO, BRANDING and BANNER give false; any other
        // format gives true.
        return AdFormat.BRANDING != adConfig.adFormat &&
                !(AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) &&
                !(AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded) &&
                AdFormat.BANNER != adConfig.adFormat;
    }

    /**
     * @return whether this partner has been initialized or not
     */
    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    /**
     * @return whether this partner is Tellalin NETWORK or not
     */
    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCampaignCached) {
        // Every campaign is accepted, whether or not it is cached.
        return true;
    }
}
