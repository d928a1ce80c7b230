/*
 * Connects the Millennial Media SDK to the AdNetwork interface. initNetwork requires an Activity
 * and the SDK classes, then hands SDK setup and manager creation to the UI thread. Because of
 * that, isInitialised may still report false right after initNetwork returns. Interstitial fetch,
 * show and availability calls, as well as banner loads, each work out a placement ID through
 * getPlacementId. That method looks up the config's screen name in a JSON mapping in the custom
 * data and falls back to the screen name itself.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.millennialmedia.MMSDK;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.Millennial.MillennialBannerManager;
import com.tellalin.thirdparty.Millennial.MillennialInterstitialManager;

import org.json.JSONObject;

/**
 * Millennial Media's implementation for {@link AdNetwork}
 */

@Keep
public class MillennialNetwork implements AdNetwork {
    private static final String TAG = MillennialNetwork.class.getName();
    /**
     * Written inside the UI-thread runnable rather than under the lock, so it becomes true only
     * once that runnable has finished without error.
     */
    private boolean isInitialized = false;
    private Context context = null;
    private AdNetworkInfo adNetworkInfo;
    private MillennialInterstitialManager interstitialManager;
    private MillennialBannerManager bannerManager;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        // Assigned before the lock and the already-initialised check, so a repeat call still
        // replaces the info that getPlacementId and getAdNetworkInfo read.
        this.adNetworkInfo = adNetworkInfo;
        synchronized (MillennialNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
                return;
            }
            // A non-Activity context leaves context null and the network uninitialised.
            if (context instanceof Activity) {
                this.context = context;
            } else {
                Logger.d(TAG + " Init Configurations Error. Needs Activity context");
                return;
            }
            if (sdkEnabled()) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MMSDK.initialize(((Activity) context).getApplication());
                            interstitialManager = new MillennialInterstitialManager(MillennialNetwork.this.adNetworkInfo);
                            bannerManager = new MillennialBannerManager();
                            isInitialized = true;
                        } catch (Throwable t) {
                            Logger.d(TAG + " Init Configurations Error or SDK Error!");
                        }
                    }
                });
            } else {
                Logger.d(TAG + " Init Configurations Error!");
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.fetchAd(adConfig, callbacks, context, getPlacementId(adConfig));
        } else {
            callbacks.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failure) {
        Logger.d(TAG + " Play Ad Called");
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.showAd(adConfig, failure, context, getPlacementId(adConfig));
        } else {
            failure.onFailure("Invalid Ad Format. Ad Not Available.");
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


    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            if (interstitialManager.isInterstitialAvailable(adConfig, getPlacementId(adConfig))) {
                callbacks.onSuccess(null);
            } else {
                callbacks.onFailure("No Ad Available.");
            }
        } else {
            callbacks.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // No Activity check is made here, unlike the interstitial paths, which pass context along.
        bannerManager.loadBanner(adConfig, bannerUnit, callbacks, getPlacementId(adConfig));
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        bannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adconfig) {
        if (AdFormat.INTERSTITIAL == adconfig.adFormat) {
            interstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adconfig.adFormat) {
            bannerManager.notifyCachingTimeout(adconfig);
        }
    }

    @Override
    public boolean supportsAdConfig(AdConfig config) {
        // Interstitials are supported only when not rewarded, and banners always are; for example,
        // a rewarded interstitial gives false, and any other format also gives false.
        return AdFormat.INTERSTITIAL == config.adFormat ? !config.isRewarded : AdFormat.BANNER == config.adFormat;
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
     * Example: with screens_mapping_data set to {"home":{"non_incent":1,"network_screen":" abc "}}
     * and screen name "home", the result is "abc". If "home" is missing from the mapping, the
     * result is "home".
     */
    private String getPlacementId(AdConfig adConfig) {
        String placementId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                // The mapping value is cast to String, so a non-string value throws, is caught
                // below and falls back to the screen name.
                JSONObject jsonObject = new JSONObject((String) adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    jsonObject = new JSONObject(mapData);
                    // optInt gives 0 when non_incent is absent, which takes the early-return
                    // branch.
                    if (jsonObject.optInt("non_incent") == 1) {
                        placementId = jsonObject.optString("network_screen", "").trim();
                    } else {
                        Logger.d(TAG + " Failed.Requesting rewarded interstitial from facebook.");
                        // Returns the empty string directly, skipping the screen-name fallback
                        // below.
                        return placementId;
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        // Reached when there is no mapping, the screen has no entry, the JSON is invalid, or
        // network_screen is blank after trimming.
        if (placementId.length() == 0) {
            placementId = adConfig.screenName;
        }
        return placementId;
    }

    private boolean sdkEnabled() {
        try {
            Class.forName("com.millennialmedia.MMSDK");
            Class.forName("com.millennialmedia.InterstitialAd");
            return true;
        } catch (Throwable e) {
            Logger.e(TAG + " SDK not found");
            return false;
        }
    }

}
