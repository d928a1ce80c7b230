/*
 * Loads Google Mobile Ads banners into the SDK's banner slots, keeping one AdView per AdConfig.
 * loadBanner works out an ad unit id from the network's JSON custom data, falling back to the
 * screen name. It then builds a sized AdView and starts the request, and an inner listener
 * attaches the loaded view to the BannerUnit's first container and reports through the callback.
 * The callback and the isTimedOut flag live on the manager and are shared by every request. So
 * listener events answer whichever caller set the callback last, and the first of load, failure or
 * notifyCachingTimeout closes the request. Loaded views stay cached in adMap until destroyBanner
 * or leaving the app removes them.
 */
package com.tellalin.thirdparty.CustomAdMob;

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

public class CustomAdMobBannerManager {

    private static final String TAG = CustomAdMobBannerManager.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Set by each loadBanner that gets past the ad unit check, so listener events report to
     * whichever caller set it last.
     */
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    private String testDeviceId = "";
    /**
     * One-shot gate: false while a request is pending, and set true by the first of load success,
     * load failure, a thrown setup error or notifyCachingTimeout; after that, listener reports are
     * ignored.
     */
    private boolean isTimedOut;

    /**
     * Keys depend on AdConfig's equals and hashCode; an entry is added only by a successful load.
     */
    private Map<AdConfig, AdView> adMap = new HashMap<>();

    public CustomAdMobBannerManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    /**
     * Any Throwable thrown during setup closes the request and reports " Ad Caching Failed" to the
     * callback passed in.
     */
    public void loadBanner(final AdConfig adConfig, final BannerUnit bannerUnit, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback, Context context) {
        Logger.d(TAG + " cache Ad called !");
        final AdMobAdListener adListenerAdMob = new AdMobAdListener(adConfig);

        try {
            final String adUnitId = getAdUnitId(adConfig);
            // An id comes back empty when the screen mapping exists with non_incent other than 1,
            // or when there is no usable mapping and the screen name is empty; the shared callback
            // is left unchanged here.
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onFailure("Invalid Ad Unit");
                return;
            }
            this.callback = callback;
            AdView bannerAd = adMap.get(adConfig);
            // A view already cached for this config is reported as a success at once, without a
            // new request, and is not re-added to a container.
            if (bannerAd != null) {
                callback.onSuccess(null);
            } else {
                bannerAd = new AdView(context);
                bannerAd.setAdUnitId(adUnitId);
                AdSize bannerSize = getBannerSize(adConfig);
                bannerAd.setAdSize(bannerSize);
                adListenerAdMob.setbannerAd(bannerAd);
                adListenerAdMob.setBannerAdView(bannerUnit);

                final AdRequest.Builder builder = new AdRequest.Builder();

                // The setting is a comma-separated list and each piece is added untrimmed; "a,b"
                // adds "a" and "b", while "a, b" adds "a" and " b".
                if (this.testDeviceId != null && testDeviceId.length() > 0) {
                    List<String> testDeviceList = Arrays.asList(testDeviceId.split(","));

                    for (String test_device_id : testDeviceList) {
                        Logger.d(TAG + " Test Device Id for AdMob: " + test_device_id);
                        builder.addTestDevice(test_device_id);
                    }
                    final AdRequest adRequest = builder.build();
                    bannerAd.loadAd(adRequest);
                } else {
                    bannerAd.loadAd(new AdRequest.Builder().build());
                }
                // Reopens the gate so this request's listener can report.
                isTimedOut = false;
                bannerAd.setAdListener(adListenerAdMob);

            }
        } catch (Throwable throwable) {
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad failed", throwable);
            callback.onFailure(" Ad Caching Failed");
        }

    }

    /**
     * Tests the sizes in the order listed and returns the first whose height and width both fit
     * sHeight and sWidth. BANNER is 320x50, so any slot at least that large gets BANNER. A 310x260
     * slot fails BANNER and the next three sizes but fits MEDIUM_RECTANGLE (300x250), and a slot
     * that fits none gets SMART_BANNER.
     */
    private AdSize getBannerSize(AdConfig adConfig) {
        int height = adConfig.sHeight;
        int width = adConfig.sWidth;
        if (height >= AdSize.BANNER.getHeight() && width >= AdSize.BANNER.getWidth()) {
            return AdSize.BANNER;
        } else if (height >= AdSize.FULL_BANNER.getHeight() && width >= AdSize.FULL_BANNER.getWidth()) {
            return AdSize.FULL_BANNER;
        } else if (height >= AdSize.LARGE_BANNER.getHeight() && width >= AdSize.LARGE_BANNER.getWidth()) {
            return AdSize.LARGE_BANNER;
        } else if (height >= AdSize.LEADERBOARD.getHeight() && width >= AdSize.LEADERBOARD.getWidth()) {
            return AdSize.LEADERBOARD;
        } else if (height >= AdSize.MEDIUM_RECTANGLE.getHeight() && width >= AdSize.MEDIUM_RECTANGLE.getWidth()) {
            return AdSize.MEDIUM_RECTANGLE;
        } else if (height >= AdSize.WIDE_SKYSCRAPER.getHeight() && width >= AdSize.WIDE_SKYSCRAPER.getWidth()) {
            return AdSize.WIDE_SKYSCRAPER;
        } else {
            return AdSize.SMART_BANNER;
        }
    }

    /**
     * Parses extra_param as JSON, parses its screens_mapping_data string again, and reads the
     * entry under adConfig.screenName, which is itself JSON. With non_incent 1 it uses the trimmed
     * network_screen; any other non_incent returns "" at once and skips the fallback. An empty
     * result falls back to the screen name, as happens when screens_mapping_data is absent: new
     * JSONObject("") throws and the error is logged.
     */
    private String getAdUnitId(AdConfig adConfig) {
        String adUnitId = "";
        if (adNetworkInfo.getCustomData().containsKey("extra_param")) {
            String extraParams = adNetworkInfo.getCustomData().get("extra_param");
            if (!TextUtils.isEmpty(extraParams)) {
                try {
                    JSONObject jsonObject = new JSONObject(extraParams);
                    String mapping = jsonObject.optString("screens_mapping_data");
                    JSONObject mappingObj = new JSONObject(mapping);
                    String mapData = mappingObj.optString(adConfig.screenName);
                    if (!TextUtils.isEmpty(mapData)) {
                        JSONObject mapObject = new JSONObject(mapData);
                        if (mapObject.optInt("non_incent") == 1) {
                            adUnitId = mapObject.optString("network_screen", "").trim();
                        } else {
                            Logger.d(TAG + " Failed.Requesting rewarded banner from admob.");
                            return adUnitId;
                        }
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
                }
            }
        }
        if (adUnitId.length() == 0) {
            adUnitId = adConfig.screenName;
        }
        return adUnitId;
    }

    /**
     * Destroys and unmaps the cached view only when an id still resolves for the config; a config
     * that resolves to empty keeps its view in adMap.
     */
    public void destroyBanner(AdConfig adConfig) {
        String adUnitId = getAdUnitId(adConfig);
        if (!TextUtils.isEmpty(adUnitId)) {
            AdView adView = adMap.get(adConfig);
            if (adView != null) {
                adView.destroy();
                adMap.remove(adConfig);
            }
        }
    }

    /**
     * Closes the pending request so later listener events are ignored; the AdView and its request
     * carry on.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        Logger.e(TAG + " Time Out In Fetching Ad");
    }

    /**
     * One instance per loadBanner call, holding that call's config, view and BannerUnit; outcomes
     * go through the manager's shared callback and gate.
     */
    private class AdMobAdListener extends AdListener {

        private AdConfig adConfig;
        private AdView adView = null;
        private BannerUnit bannerUnit;

        AdMobAdListener(final AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void setbannerAd(AdView adView) {
            this.adView = adView;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Only the first closing event reports; the failed view was never cached, so it is
            // only destroyed.
            if (!CustomAdMobBannerManager.this.isTimedOut) {
                Logger.d(TAG + " banner load failed " + errorCode);
                CustomAdMobBannerManager.this.isTimedOut = true;
                CustomAdMobBannerManager.this.callback.onFailure("Ad Load Failed " + errorCode);
                if (adView != null) {
                    adView.destroy();
                }
            }
        }

        @Override
        public void onAdLoaded() {

            Logger.d(TAG + " onAdLoadSucceeded !");

            if (!CustomAdMobBannerManager.this.isTimedOut) {
                // Cached before the gate closes, so a later loadBanner for the same config
                // succeeds immediately.
                if (!adMap.containsKey(adConfig)) {
                    adMap.put(adConfig, adView);
                }
                CustomAdMobBannerManager.this.isTimedOut = true;

                List<TellalinBannerView> tellalinBannerViews = bannerUnit.getContainerList();
                if (tellalinBannerViews.size() > 0) {
                    TellalinBannerView tellalinBannerView = tellalinBannerViews.get(0);

                    // The container's existing first child, if any, is removed before the new
                    // banner is added.
                    if (tellalinBannerView.getChildAt(0) == null) {
                        tellalinBannerView.addView(adView);
                    } else {
                        tellalinBannerView.removeView(tellalinBannerView.getChildAt(0));
                        tellalinBannerView.addView(adView);
                    }
                    CustomAdMobBannerManager.this.callback.onSuccess(null);
                } else {
                    // With no container to show it, the just-cached view is destroyed and unmapped
                    // through destroyBanner, and the callback is not called.
                    destroyBanner(adConfig);
                }
            }
        }

        @Override
        public void onAdLeftApplication() {
            // Only a view this listener set up is torn down when the user leaves the app from the
            // ad.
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
