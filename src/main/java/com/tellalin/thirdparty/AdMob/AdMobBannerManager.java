/*
 * Loads banner views from the Google Mobile Ads library for ad configs and places each loaded view
 * into the first container of a banner unit, keeping loaded views in a map keyed by config.
 * loadBanner resolves the ad unit id, then either answers at once from the map or builds an
 * AdView, starts its request and attaches a listener made for that load. The listener reports
 * through the shared callback field, so the callback stored by the latest valid loadBanner gets
 * the result. One isTimedOut flag is cleared for each new load and set by notifyCachingTimeout, by
 * a thrown error or by the first load result, so later results are dropped until the next load.
 */
package com.tellalin.thirdparty.AdMob;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdMobBannerManager {

    private static final String TAG = AdMobBannerManager.class.getName();
    /**
     * Replaced by each loadBanner that resolves a unit id; listeners of earlier loads also report
     * here.
     */
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    private AdNetworkInfo adNetworkInfo;
    private boolean isTimedOut;
    private String testDeviceId = "";
    /**
     * Holds only banners that finished loading; entries leave through destroyBanner or
     * onAdLeftApplication.
     */
    private Map<AdConfig, AdView> adMap = new HashMap<>();

    public AdMobBannerManager(
            AdNetworkInfo adNetworkInfo,
            String testDeviceId
    ) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    public void loadBanner(final AdConfig adConfig,
                           final BannerUnit bannerUnit,
                           Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks,
                           Context context
    ) {
        Logger.d(TAG + " cache Ad called !");
        final AdMobAdListener adMobAdListener = new AdMobAdListener(adConfig);
        try {

            String adUnitId = getAdUnitId(adConfig);
            // Returning before the assignment below leaves any earlier callback in the field
            // untouched.
            if (TextUtils.isEmpty(adUnitId)) {
                callbacks.onFailure("Invalid Ad Unit");
                return;
            }
            callback = callbacks;
            AdView adView = adMap.get(adConfig);
            // A cached view answers success with null and is not added to a container again.
            if (adView != null) {
                callbacks.onSuccess(null);
            } else {
                adView = new AdView(context);
                adView.setAdUnitId(adUnitId);
                final AdSize bannerSize = getBannerSize(adConfig);
                adView.setAdSize(bannerSize);
                adMobAdListener.setbannerAd(adView);
                adMobAdListener.setBannerAdView(bannerUnit);
                AdRequest adRequest;
                AdRequest.Builder builder = new AdRequest.Builder();
                // The ids are comma separated, e.g. "a,b" gives two addTestDevice calls; parts are
                // not trimmed, so "a, b" adds " b".
                if (testDeviceId != null && testDeviceId.length() > 0) {
                    List<String> testDevices = Arrays.asList(testDeviceId.split(","));
                    for (String deviceId : testDevices) {
                        Logger.d(TAG + " Test Device Id for AdMob: " + deviceId);
                        builder.addTestDevice(deviceId);
                    }
                    adRequest = builder.build();
                    adView.loadAd(adRequest);
                } else {
                    adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
                // Cleared after loadAd is called and before the listener is attached, so this
                // load's result can reach the callback.
                isTimedOut = false;
                adView.setAdListener(adMobAdListener);
            }
        } catch (Throwable e) {
            // Setting the flag makes any listener result from this attempt be ignored.
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Load Banner failed", e);
            callbacks.onFailure(" Ad Caching Failed");
        }

    }

    /**
     * Returns the first size in a fixed order whose height and width both fit in the slot, e.g. a
     * 300x250 slot fails the 320 width of BANNER and of the next three sizes and gets
     * MEDIUM_RECTANGLE; a slot that fits none gets SMART_BANNER.
     */
    private AdSize getBannerSize(AdConfig adConfig) {
        int sHeight = adConfig.sHeight;
        int sWidth = adConfig.sWidth;
        AdSize bannerSize;

        if (sHeight >= AdSize.BANNER.getHeight() &&
                sWidth >= AdSize.BANNER.getWidth()) {
            bannerSize = AdSize.BANNER;
        } else if (sHeight >= AdSize.FULL_BANNER.getHeight() &&
                sWidth >= AdSize.FULL_BANNER.getWidth()) {
            bannerSize = AdSize.FULL_BANNER;
        } else if (sHeight >= AdSize.LARGE_BANNER.getHeight() &&
                sWidth >= AdSize.LARGE_BANNER.getWidth()) {
            bannerSize = AdSize.LARGE_BANNER;
        } else if (sHeight >= AdSize.LEADERBOARD.getHeight() &&
                sWidth >= AdSize.LEADERBOARD.getWidth()) {
            bannerSize = AdSize.LEADERBOARD;
        } else if (sHeight >= AdSize.MEDIUM_RECTANGLE.getHeight() &&
                sWidth >= AdSize.MEDIUM_RECTANGLE.getWidth()) {
            bannerSize = AdSize.MEDIUM_RECTANGLE;
        } else if (sHeight >= AdSize.WIDE_SKYSCRAPER.getHeight() &&
                sWidth >= AdSize.WIDE_SKYSCRAPER.getWidth()) {
            bannerSize = AdSize.WIDE_SKYSCRAPER;
        } else {
            bannerSize = AdSize.SMART_BANNER;
        }
        return bannerSize;
    }

    /**
     * Looks up screenName in the JSON object held under "screens_mapping_data", whose values are
     * JSON strings. E.g. "{\"non_incent\":1,\"network_screen\":\"unitX\"}" gives "unitX". A
     * non_incent other than 1 gives "", which callers treat as no unit. A missing entry, blank
     * network_screen or unparsable JSON falls back to screenName.
     */
    private String getAdUnitId(AdConfig adConfig) {
        String adUnit = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject map = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = map.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject obj = new JSONObject(mapData);
                    if (obj.optInt("non_incent") == 1) {
                        adUnit = obj.optString("network_screen", "").trim();
                    } else {
                        Logger.d(TAG + " Failed.Requesting rewarded banner from admob.");
                        return adUnit;
                    }
                }
            } catch (Exception ex) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", ex);
            }
        }
        if (adUnit.length() == 0) {
            adUnit = adConfig.screenName;
        }
        return adUnit;
    }


    /**
     * A config whose unit id resolves to "" keeps its mapped view, because the lookup is skipped.
     */
    public void destroyBanner(AdConfig adConfig) {
        String adUnitId = getAdUnitId(adConfig);
        if (!TextUtils.isEmpty(adUnitId)) {
            AdView view = adMap.get(adConfig);
            if (view != null) {
                view.destroy();
                adMap.remove(adConfig);
            }
        }
    }

    /**
     * Only sets the flag, so a result arriving later produces no callback.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        Logger.e(TAG + " Time Out In Fetching Ad");
    }

    /**
     * One instance per loadBanner call, holding that load's view and banner unit.
     */
    private class AdMobAdListener extends AdListener {

        private AdView adView;
        private final AdConfig adConfig;
        private BannerUnit bannerUnit;

        AdMobAdListener(AdConfig adConfig) {
            this.adView = null;
            this.adConfig = adConfig;
        }

        void setbannerAd(AdView view) {
            adView = view;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // The flag lets only the first result after a load reach the callback.
            if (!isTimedOut) {
                Logger.d(TAG + " banner load failed " + errorCode);
                isTimedOut = true;
                callback.onFailure("Ad Load Failed " + errorCode);
                if (adView != null) {
                    // This view was never put in the map, so it is only destroyed.
                    adView.destroy();
                }
            }
        }

        @Override
        public void onAdLoaded() {
            Logger.d(TAG + " onAdLoadSucceeded !");
            if (!isTimedOut) {
                // containsKey keeps any view already stored for an equal config.
                if (!adMap.containsKey(adConfig)) {
                    adMap.put(adConfig, adView);
                }
                isTimedOut = true;
                List<TellalinBannerView> tellalinBannerViews = bannerUnit.getContainerList();
                // Only the first container is used, and only its child at index 0 is replaced.
                if (tellalinBannerViews.size() > 0) {
                    TellalinBannerView view = tellalinBannerViews.get(0);
                    if (view.getChildAt(0) == null) {
                        view.addView(adView);
                    } else {
                        view.removeView(view.getChildAt(0));
                        view.addView(adView);
                    }
                    callback.onSuccess(null);
                } else {
                    // With no container the view just stored is destroyed and unmapped, and the
                    // callback gets neither success nor failure.
                    destroyBanner(adConfig);
                }

            }
        }

        @Override
        public void onAdLeftApplication() {
            if (adView != null) {
                Logger.d(TAG + " banner leave app ");
                adView.destroy();
                // Unmapped, so the next load of this config requests a fresh banner.
                adMap.remove(adConfig);
            }
        }

        @Override
        public void onAdOpened() {
            Logger.d(TAG + " onAdOpened !");
        }

        @Override
        public void onAdClosed() {
            Logger.d(TAG + " onAdClosed !");
        }

        void setBannerAdView(BannerUnit bannerUnit) {
            this.bannerUnit = bannerUnit;
        }
    }

}
