/*
 * Adapts the Google Mobile Ads SDK to the AdNetwork interface. Each request is routed by its
 * AdConfig format to one of three managers, for video, interstitial and banner ads. initNetwork
 * must succeed before any other call. It checks for an Activity context and for the SDK classes on
 * the classpath, then reads an optional JSON extra_param for a test device id and a reward amount.
 * It builds the managers with these values. Later calls reuse the stored context and managers, and
 * getAdVC reports the parsed amount for rewarded configurations.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.CustomAdMob.CustomAdMobBannerManager;
import com.tellalin.thirdparty.CustomAdMob.CustomAdMobInterstitialManager;
import com.tellalin.thirdparty.CustomAdMob.CustomAdMobVideoAdManager;

import org.json.JSONObject;

@Keep
public class CustomAdMobNetwork implements AdNetwork {
    private Context context = null;
    private boolean isInitialized = false;
    private CustomAdMobBannerManager adMobBannerManager;
    private CustomAdMobInterstitialManager adMobInterstitialManager;
    private CustomAdMobVideoAdManager adMobVideoAdManager;
    /**
     * Reward value read from the amount key of extra_param. It stays 0.0 when the key, the
     * parameter or the JSON is missing.
     */
    private double amount = 0.0;
    private AdNetworkInfo adNetworkInfo;
    private static final String TEST_DEVICE_ID = "TestDeviceId";
    private static final String TAG = CustomAdMobNetwork.class.getName();

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Logger.d(TAG + " Init network called !");
        // The lock is on the class object, so init calls on any instance run one at a time. The
        // isInitialized flag checked next still belongs to this instance.
        synchronized (CustomAdMobNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
            } else if (!(context instanceof Activity)) {
                Logger.d(TAG + " Activity context needed !");
            }
            else if (!sdkEnabled()) {
              Logger.d(TAG + " Init Configurations Error !");
            }
            else {
                // The context is kept even if the extras check below fails, while isInitialized
                // stays false.
                this.context = context;
                if (extrasAreValid(adNetworkInfo)) {
                    this.adNetworkInfo = adNetworkInfo;
                    // Empty by default, so the managers receive an empty id when no test device is
                    // configured.
                    String testDeviceId = "";
                    if (adNetworkInfo.getCustomData().containsKey("extra_param")) {
                        String extra_param = adNetworkInfo.getCustomData().get("extra_param");
                        if (!TextUtils.isEmpty(extra_param)) {
                            try {
                                JSONObject jsonObject = new JSONObject(extra_param);
                                // optString and optDouble fall back to an empty string and 0 for
                                // missing keys. For example, extra_param {"amount":5} gives amount
                                // 5.0 and an empty test device id.
                                testDeviceId = jsonObject.optString(TEST_DEVICE_ID);
                                amount = jsonObject.optDouble("amount", 0);
                            } catch (Throwable th) {
                                Logger.printStackTrace(TAG + " Could not parse extra param", th);
                            }
                        }
                        Logger.d(TAG + " init network initialized !");
                    }
                    // The managers are built whether or not extra_param was present, and all three
                    // get the same test device id.
                    adMobVideoAdManager = new CustomAdMobVideoAdManager(adNetworkInfo, testDeviceId);
                    adMobInterstitialManager = new CustomAdMobInterstitialManager(adNetworkInfo, testDeviceId);
                    adMobBannerManager = new CustomAdMobBannerManager(adNetworkInfo, testDeviceId);
                    isInitialized = true;
                } else {
                    Logger.d(TAG + " Init Configurations Error or SDK Error!");
                }
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double,String> callbacks) {
        // Any format other than VIDEO, BANNER included, is fetched through the interstitial
        // manager. The managers exist only after initNetwork succeeds.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.fetchAd(adConfig, callbacks, context);
        } else {
            adMobInterstitialManager.fetchAd(adConfig, callbacks, context);
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        if (AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.showAd(adConfig, failureCallback);
        } else {
            adMobInterstitialManager.showAd(adConfig, failureCallback);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Reports availability through callbacks: a null payload on success and a null message on
     * failure. An exception from a manager is logged and ends as a failure.
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (adMobVideoAdManager.isVideoAvailable(adConfig)) {
                    callbacks.onSuccess(null);
                    return;
                }
            } else {
                if (adMobInterstitialManager.isInterstitialAvailable(adConfig)) {
                    callbacks.onSuccess(null);
                    return;
                }
            }
        } catch (Throwable th) {
            Logger.printStackTrace(TAG + " Failed to find availability", th);
        }
        callbacks.onFailure(null);
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        adMobBannerManager.loadBanner(adConfig, bannerUnit, callbacks, context);
    }

    /**
     * Needs only a non-null info with custom data. No key is required, since extra_param is
     * optional.
     */
    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null;
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        adMobBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Only video, interstitial and banner have managers, so any other format is ignored.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.notifyCachingTimeout();
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            adMobInterstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            adMobBannerManager.notifyCachingTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // For example, with amount 5.0 a rewarded config returns 5.0 and a non-rewarded one
        // returns 0.
        if (adConfig.isRewarded) {
            return amount;
        } else {
            return 0;
        }
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Refuses branding, rewarded interstitials and non-rewarded videos. For example, a
        // rewarded VIDEO or a non-rewarded INTERSTITIAL passes, and BANNER passes whether rewarded
        // or not.
        return AdFormat.BRANDING != adConfig.adFormat &&
                (AdFormat.INTERSTITIAL != adConfig.adFormat || !adConfig.isRewarded)
                && (AdFormat.VIDEO != adConfig.adFormat || adConfig.isRewarded);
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
     * Looks up three Google Mobile Ads classes by name. Catching Throwable covers linkage errors
     * as well as ClassNotFoundException.
     */
    private boolean sdkEnabled() {
        boolean sdkEnabled = false;
        try {
            Class.forName("com.google.android.gms.ads.AdRequest");
            Class.forName("com.google.android.gms.ads.AdListener");
            Class.forName("com.google.android.gms.ads.InterstitialAd");
            sdkEnabled = true;
        } catch (Throwable th) {
            Logger.e(TAG + " SDK not found");
            sdkEnabled = false;
        }
        return sdkEnabled;
    }
}
