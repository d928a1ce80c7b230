/*
 * Adapts the Flurry SDK to the AdNetwork interface for interstitial and banner ads. initNetwork
 * needs custom data with an ApiKey entry and first parses an optional amount. It then sets Flurry
 * logging from the SDK debug flag, initializes the agent and starts a session if none is active.
 * Last, it builds an interstitial manager with the amount and a banner manager. Interstitial calls
 * are checked by format before reaching the manager, and other formats fail with Invalid Ad
 * Format. Banner calls pass the stored context straight to the banner manager.
 */
package com.tellalin.thirdparty;

import android.content.Context;
import android.support.annotation.Keep;

import com.flurry.android.FlurryAgent;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.Flurry.FlurryBannerManager;
import com.tellalin.thirdparty.Flurry.FlurryInterstitialManager;

@Keep
public class FlurryNetwork implements AdNetwork {
    private Context context = null;
    private boolean isInitialized = false;
    private FlurryBannerManager flurryBannerManager;
    private FlurryInterstitialManager flurryInterstitialManager;
    private AdNetworkInfo adNetworkInfo;
    private static final String API_KEY = "ApiKey";
    private static final String TAG = FlurryNetwork.class.getName();
    /**
     * Reward value from the amount entry of the custom data. It is given to the interstitial
     * manager and returned by getAdVC for rewarded configs.
     */
    private double amount = 0.0;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Logger.d(TAG + " init network called !");

        // The lock is on the class object, so init calls from any instance run one at a time.
        synchronized (FlurryNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
            } else {
                // Stored before the SDK and extras checks, so it stays set even when
                // initialization fails. Any Context is accepted, not only an Activity.
                this.context = context;
                if (!sdkEnabled()) {
                    Logger.d(TAG + " Init Configurations Error !");
                } else if (extrasAreValid(adNetworkInfo)) {
                    this.adNetworkInfo = adNetworkInfo;
                    String apiKey = adNetworkInfo.getCustomData().get(API_KEY);
                    Logger.d(TAG + " init network initialized !!");
                    // For example, an amount of "2.5" gives 2.5, while a missing key leaves 0.0.
                    if (adNetworkInfo.getCustomData().containsKey("amount")) {
                        String amountString = adNetworkInfo.getCustomData().get("amount");
                        try {
                            // A null or bad value is caught, and amount keeps its previous value,
                            // 0.0 initially.
                            amount = Double.parseDouble(amountString);
                        } catch (Exception e) {
                            Logger.printStackTrace(TAG + " Could not parse amount", e);
                        }
                    }
                    // Flurry's own logging follows the SDK's debugging switch.
                    FlurryAgent.setLogEnabled(TellalinAds.Debugging.isEnabled());
                    FlurryAgent.init(context, apiKey);
                    // Starts a session only when Flurry reports none active.
                    if (!FlurryAgent.isSessionActive())
                        FlurryAgent.onStartSession(context, apiKey);

                    // Built after amount is parsed, so the interstitial manager receives the final
                    // value.
                    flurryInterstitialManager = new FlurryInterstitialManager(adNetworkInfo, amount);
                    flurryBannerManager = new FlurryBannerManager(adNetworkInfo);
                    isInitialized = true;
                } else {
                    Logger.d(TAG + " Init Configurations Error or SDK Error !");
                }
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        // ApiKey must be present as a key, unlike the optional amount, and is passed to
        // FlurryAgent.init and onStartSession.
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(API_KEY);
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double,String> callbacks) {
        // Only interstitials are fetched. Any other format fails at once with a message and never
        // reaches a manager.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            flurryInterstitialManager.fetchAd(adConfig, callbacks, context);
        } else {
            callbacks.onFailure("Invalid Ad Format");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            flurryInterstitialManager.showAd(adConfig, failureCallback, context);
        }
        else failureCallback.onFailure("Invalid Ad Format");
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        try {
            // The format check short-circuits, so the manager is consulted only for interstitials.
            // Any other format, or a thrown exception, ends in the failure callback.
            if (AdFormat.INTERSTITIAL == adConfig.adFormat && flurryInterstitialManager.isInterstitialAvailable(adConfig)) {
                callbacks.onSuccess(null);
                return;
            }
        } catch (Throwable th) {
            Logger.printStackTrace(TAG + " Failed to find availability", th);
        }
        callbacks.onFailure("Ad Not Available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // The manager gets whatever context init stored, which may be any Context type.
        flurryBannerManager.loadBanner(adConfig, bannerUnit, callbacks, context);
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        flurryBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            flurryInterstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            // The banner manager receives the config, while the interstitial manager takes no
            // argument.
            flurryBannerManager.notifyCachingTimeout(adConfig);
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // For example, amount 2.5 yields 2.5 for a rewarded config and 0 otherwise.
        if (adConfig.isRewarded) {
            return amount;
        } else {
            return 0;
        }
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Accepts banners and non-rewarded interstitials only. Branding, rewarded interstitials
        // and all videos are refused.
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

    /**
     * Only FlurryAgent is looked up. Any Throwable, such as ClassNotFoundException or a linkage
     * error, counts as the SDK being absent.
     */
    private boolean sdkEnabled() {
        boolean sdkEnabled = false;
        try {
            Class.forName("com.flurry.android.FlurryAgent");
            sdkEnabled = true;
        } catch (Throwable th) {
            Logger.e(TAG + " SDK not found");
            sdkEnabled = false;
        }
        return sdkEnabled;
    }
}
