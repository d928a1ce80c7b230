/*
 * Tracks loaded Audience Network banners per config so a repeat load answers from the map instead
 * of requesting again. loadBanner validates the pinned config and placement, then builds an AdView
 * whose FacebookAdListener maps it under its config and places it in the banner's first container.
 * The pin, the latest callbacks and the timeout flag are shared with the listener; destroyBanner
 * and destroy remove mapped banners and destroy their views.
 */
package com.tellalin.thirdparty.Facebook;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads Facebook Audience Network banners into Tellalin banner views, keeping one loaded banner per
 * AdConfig. The first accepted config is pinned in facebookAdConfig until its banner is destroyed
 * or the config is refused; until then every later call must pass an equal config.
 */
public class FacebookBannerManager {
    private static final String TAG = FacebookBannerManager.class.getName();
    /**
     * Filled only by FacebookAdListener after a successful load that was not timed out.
     */
    private Map<AdConfig, FacebookBannerUnit> adMap = new HashMap<>();

    private String testDeviceId = "";
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks;
    /**
     * Once true, listener events are ignored entirely, so a banner loaded after a timeout is never
     * mapped or shown.
     */
    private boolean isTimedOut;
    private AdNetworkInfo adNetworkInfo;
    private AdConfig facebookAdConfig;

    public FacebookBannerManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    /**
     * Success is always reported with a null campaign.
     */
    public void loadBanner(final AdConfig adConfig, final Context context, final BannerUnit banner, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        FacebookAdListener adListener = new FacebookAdListener(context);
        try {
            // Checked before the placement, so a conflicting config fails without touching the
            // pin.
            if (facebookAdConfig != null && !adConfig.equals(facebookAdConfig)) {
                callbacks.onFailure("Wrong AdConfig");
            } else {
                if (facebookAdConfig == null)
                    facebookAdConfig = adConfig.clone();
                String placementID = getPlacementId(adConfig);
                // Empty only when the mapping marks the screen rewarded or the screen name is
                // empty; the pin is cleared so another config can be used.
                if (TextUtils.isEmpty(placementID)) {
                    facebookAdConfig = null;
                    callbacks.onFailure("Invalid Ad Unit");
                } else {
                    FacebookBannerUnit facebookBannerUnit = adMap.get(adConfig);
                    // A mapped banner is reported as loaded without adding it to the container
                    // again.
                    if (facebookBannerUnit != null) {
                        callbacks.onSuccess(null);
                    } else {
                        this.callbacks = callbacks;
                        AdView adView = new AdView(context, placementID, getAdSize(adConfig));
                        adListener.setAdConfig(adConfig);
                        adListener.setBannerAd(adView);
                        adListener.setBannerAdView(banner);
                        // Ids are split on commas, logged, and registered with AdSettings
                        // together.
                        if (testDeviceId != null && testDeviceId.length() > 0) {
                            List<String> testDevice = Arrays.asList(testDeviceId.split(","));
                            // Loop over the List
                            for (String toSet : testDevice) {
                                Logger.d(TAG + " Test Device Id for Facebook Ad: " + toSet);
                            }
                            AdSettings.addTestDevices(testDevice);
                        }
                        adView.setAdListener(adListener);
                        adView.loadAd();

                        // Reset after loadAd so the new listener's events are not ignored.
                        isTimedOut = false;
                    }
                }
            }
        } catch (Throwable t) {
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Load banner failed", t);
            callbacks.onFailure(" Ad Caching Failed");
        }
    }

    /**
     * Parses screens_mapping_data from the network's custom data and takes the screen's entry; for
     * example an entry with non_incent 1 and network_screen "p1" gives "p1", while a missing
     * entry, blank network_screen or parse error falls back to the screen name.
     */
    private String getPlacementId(AdConfig adConfig) {
        String placementId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                String jsonParam = adNetworkInfo.getCustomData().get("screens_mapping_data");
                JSONObject obj = new JSONObject(jsonParam);
                String mapData = obj.optString(adConfig.screenName);

                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject object = new JSONObject(mapData);
                    int nonIncent = object.optInt("non_incent");
                    // Returns empty here, skipping the fallback, so loadBanner fails with Invalid
                    // Ad Unit.
                    if (nonIncent != 1) {
                        Logger.d(TAG + " Failed.Requesting rewarded banner from facebook.");
                        return placementId;
                    }
                    placementId = object.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (placementId.length() == 0) {
            placementId = adConfig.screenName;
        }
        return placementId;
    }

    /**
     * Picks the size whose height is nearest to sHeight, ties going to the larger. Example: 70 is
     * 20 from both 50 and 90, so 90; 170 is 80 from 90 and from 250, so 250; 0 gives 50.
     */
    private AdSize getAdSize(AdConfig adConfig) {
        int height = adConfig.sHeight;
        AdSize adSize = AdSize.BANNER_HEIGHT_50;
        int nearestDistance = Math.abs(50 - height);
        int distance = Math.abs(90 - height);
        if (nearestDistance >= distance) {
            nearestDistance = distance;
            adSize = AdSize.BANNER_HEIGHT_90;
        }
        distance = Math.abs(250 - height);
        if (nearestDistance >= distance) {
            adSize = AdSize.RECTANGLE_HEIGHT_250;
        }
        return adSize;
    }

    /**
     * Matches banners by the class name of the activity recorded when they loaded, destroying each
     * match and removing it through the iterator.
     */
    public void destroy(Activity activity) {
        Iterator<AdConfig> iterator = adMap.keySet().iterator();
        while (iterator.hasNext()) {
            AdConfig adConfig = iterator.next();
            FacebookBannerUnit facebookBannerUnit = adMap.get(adConfig);
            if (facebookBannerUnit.activityName.equals(activity.getClass().getName())) {
                facebookBannerUnit.adView.destroy();
                iterator.remove();
            }
        }
    }

    /**
     * Unpins the config only if it is the pinned one; every mapped entry equal to it is destroyed
     * and removed.
     */
    public void destroyBanner(AdConfig adConfig) {
        if (adConfig != null && adConfig.equals(facebookAdConfig))
            facebookAdConfig = null;
        Iterator<AdConfig> iterator = adMap.keySet().iterator();
        while (iterator.hasNext()) {
            AdConfig config = iterator.next();
            if (config.equals(adConfig)) {
                FacebookBannerUnit facebookBannerUnit = adMap.get(config);
                facebookBannerUnit.adView.destroy();
                iterator.remove();
            }
        }
    }

    /**
     * The pin is not cleared here, unlike in the video manager.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        Logger.e(TAG + " Time Out In Fetching Banner");
    }

    /**
     * One instance per load; holds the view, target banner unit and config set before loadAd.
     */
    private class FacebookAdListener implements AdListener {
        private final Context context;
        private AdView adView = null;
        private BannerUnit unit;
        private AdConfig adConfig;

        FacebookAdListener(Context context) {
            this.context = context;
        }

        void setBannerAd(AdView bannerAd) {
            adView = bannerAd;
        }

        void setBannerAdView(BannerUnit bannerAdView) {
            unit = bannerAdView;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            if (!isTimedOut) {
                callbacks.onFailure("Ad Load Failed " + adError.toString());
                // Passing the pinned config both unpins it and destroys any banner already mapped
                // under it.
                destroyBanner(facebookAdConfig);
                // The failed view was never mapped, so destroyBanner cannot reach it.
                adView.destroy();
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (!isTimedOut) {
                if (!adMap.containsKey(adConfig)) {
                    // The context must be an Activity; its class name is kept so destroy can find
                    // this banner.
                    adMap.put(adConfig, new FacebookBannerUnit(((Activity) context).getClass().getName(), adView));
                }
                List<TellalinBannerView> containerViewList = unit.getContainerList();
                if (containerViewList.size() > 0) {
                    TellalinBannerView adContainer = containerViewList.get(0);
                    // Any existing first child is replaced so the container shows only the new
                    // banner.
                    if (adContainer.getChildAt(0) == null) {
                        adContainer.addView(adView);
                    } else {
                        adContainer.removeView(adContainer.getChildAt(0));
                        adContainer.addView(adView);
                    }
                    callbacks.onSuccess(null);
                } else {
                    // With no container the new banner is destroyed and unmapped, and the caller
                    // receives no callback.
                    destroyBanner(adConfig);
                }
            }
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }


        void setAdConfig(AdConfig adConfig) {
            this.adConfig = adConfig;
        }
    }

    /**
     * Pairs a mapped AdView with the activity class name used to match it in destroy.
     */
    private class FacebookBannerUnit {
        private String activityName;
        private AdView adView;

        FacebookBannerUnit(String name, AdView adView) {
            this.adView = adView;
            activityName = name;
        }
    }
}
