/*
 * Loads Flurry banners into a TellalinBannerView, caching one banner per AdConfig in adMap.
 * loadBanner resolves the ad unit from the screen mapping and answers success at once when a
 * banner is cached. Otherwise it creates, targets and fetches a new banner, whose
 * FlurryBannerListener answers the callback. Each listener's isTimedOut flag marks that its
 * callback was answered or abandoned, so the callback fires at most once, and notifyCachingTimeout
 * sets it on the config's latest listener. destroyBanner and an app-exit event destroy the cached
 * banner and drop it.
 */
package com.tellalin.thirdparty.Flurry;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdTargeting;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FlurryBannerManager {

    private static final String TAG = FlurryBannerManager.class.getName();
    /**
     * Banners that fetched successfully before a timeout, one per AdConfig.
     */
    private Map<AdConfig, FlurryAdBanner> adMap = new HashMap<>();
    // The listener of each AdConfig's latest load, with its callback and flag, for its timeout.
    private Map<AdConfig, FlurryBannerListener> listenerMap = new HashMap<>();
    private AdNetworkInfo adNetworkInfo;

    public FlurryBannerManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    /**
     * An empty ad unit fails before any listener is registered. Otherwise the new listener
     * replaces any earlier one for the config in listenerMap, so a timeout only reaches the newest
     * load.
     */
    public void loadBanner(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback, Context context) {
        Logger.d(TAG + " cache Ad called !");
        String adUnitId = getAdUnitId(adConfig);
        if (TextUtils.isEmpty(adUnitId)) {
            callback.onFailure("Invalid Ad Unit");
        } else {
            FlurryBannerListener flurryBannerListener = new FlurryBannerListener(adConfig, callback);
            listenerMap.put(adConfig, flurryBannerListener);
            try {
                FlurryAdBanner adUnit = adMap.get(adConfig);
                if (adUnit != null) {
                    // A cached banner counts as loaded, so there is no new fetch and no second
                    // display.
                    callback.onSuccess(null);
                } else {
                    // The banner renders into the first container. An empty list or a
                    // non-TellalinBannerView container throws, and the catch reports it as a caching
                    // failure.
                    TellalinBannerView container = (TellalinBannerView) bannerUnit.getContainerList().get(0);
                    FlurryAdBanner flurryAdBanner = new FlurryAdBanner(context, container, adUnitId);
                    FlurryAdTargeting flurryAdTargeting = new FlurryAdTargeting();
                    // Test ads follow the SDK's debugging switch.
                    flurryAdTargeting.setEnableTestAds(TellalinAds.Debugging.isEnabled());
                    flurryAdBanner.setTargeting(flurryAdTargeting);
                    flurryAdBanner.setListener(flurryBannerListener);
                    flurryAdBanner.fetchAd();
                }
            } catch (Throwable t) {
                Logger.printStackTrace(TAG + " Load banner failed", t);
                // Marks the listener answered, so a stray event after this failure cannot call the
                // callback again.
                flurryBannerListener.isTimedOut = true;
                callback.onFailure(" Ad Caching Failed");
            }
        }
    }

    /**
     * Unlike the interstitial lookups, this has no screen name fallback. A missing mapping, a
     * rewarded screen (non_incent other than 1), an empty network_screen or bad JSON all give an
     * empty id, which loadBanner rejects.
     */
    private String getAdUnitId(AdConfig adConfig) {
        String adUnitId = "";
        boolean containsData = adNetworkInfo.getCustomData().containsKey("screens_mapping_data");
        try {
            if (containsData) {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    if (mapObj.optInt("non_incent") == 1) {
                        adUnitId = mapObj.optString("network_screen", "").trim();
                    } else {
                        Logger.d(TAG + " Failed.Requesting rewarded banner.");
                    }
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
        }
        return adUnitId;
    }

    /**
     * Does nothing when no banner is cached for the config.
     */
    public void destroyBanner(AdConfig adConfig) {
        FlurryAdBanner adUnit = adMap.get(adConfig);
        if (adUnit != null) {
            adUnit.destroy();
            adMap.remove(adConfig);
        }
    }

    private class FlurryBannerListener implements FlurryAdBannerListener {

        private final AdConfig adConfig;
        private final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
        /**
         * Set once the callback is answered or the load is abandoned; later fetch and error events
         * check it.
         */
        private boolean isTimedOut;

        FlurryBannerListener(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
            this.adConfig = adConfig;
            this.callback = callback;
        }

        @Override
        public void onFetched(FlurryAdBanner flurryAdBanner) {
            Logger.d(TAG + " onFetched ! ");
            // A banner fetched after a timeout is neither stored nor displayed, but destroyed.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(null);
                adMap.put(adConfig, flurryAdBanner);
                flurryAdBanner.displayAd();
            } else {
                flurryAdBanner.destroy();
            }
        }

        @Override
        public void onRendered(FlurryAdBanner flurryAdBanner) {
            Logger.d(TAG + " onRendered ! ");
        }

        @Override
        public void onShowFullscreen(FlurryAdBanner flurryAdBanner) {
            Logger.d(TAG + " onShowFullscreen ! ");
        }

        @Override
        public void onCloseFullscreen(FlurryAdBanner flurryAdBanner) {
            Logger.d(TAG + " onCloseFullscreen ! ");
        }

        @Override
        public void onAppExit(FlurryAdBanner flurryAdBanner) {
            Logger.d(TAG + " banner leave app ");
            // Leaving the app tears the banner down, so the next loadBanner for this config
            // fetches a fresh one.
            destroyBanner(adConfig);
        }

        @Override
        public void onClicked(FlurryAdBanner flurryAdBanner) {
            Logger.d(TAG + " onClicked !");
        }

        @Override
        public void onVideoCompleted(FlurryAdBanner flurryAdBanner) {
            Logger.d(TAG + " onVideoCompleted ! ");
        }

        @Override
        public void onError(FlurryAdBanner flurryAdBanner, FlurryAdErrorType flurryAdErrorType, int errorCode) {
            Logger.d(TAG + " banner onError !! " + errorCode + " : " + flurryAdErrorType);
            // Only fetch errors answer the callback; other error types are only logged. A failed
            // banner is destroyed and never cached.
            if (!isTimedOut && FlurryAdErrorType.FETCH == flurryAdErrorType) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed " + errorCode);
                flurryAdBanner.destroy();
            }
        }
    }

    /**
     * Has no effect when loadBanner never registered a listener for this config, as with an empty
     * ad unit.
     */
    public void notifyCachingTimeout(AdConfig adConfig) {
        FlurryBannerListener listener = listenerMap.get(adConfig);
        if (listener != null) {
            listener.isTimedOut = true;
        }
        Logger.e(TAG + " Time Out In Fetching Ad");
    }
}
