/*
 * Fetches and shows Flurry interstitials, caching ads in adMap by ad unit id rather than by
 * AdConfig. flurryAdConfig works as a claim: the first fetchAd or showAd clones its config, and
 * other configs fail. Closing, a fetch or render error, a failed show, a caught fetch failure or a
 * timeout release the claim. The pending callback and the isTimedOut flag are single manager
 * fields shared by every listener, so only the latest fetch's callback can be answered, and
 * onFetched sets the flag to mark that answer. A completed video on a rewarded config grants
 * amount through AdManager.
 */
package com.tellalin.thirdparty.Flurry;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FlurryInterstitialManager {

    private static final String TAG = FlurryInterstitialManager.class.getName();
    private AdConfig flurryAdConfig = null;
    /**
     * Reward passed to adGratified when a rewarded ad's video completes.
     */
    private double amount = 0;
    /**
     * Keyed by ad unit id, so two configs that resolve to the same id share one cached ad.
     */
    private Map<String, FlurryAdInterstitial> adMap = new HashMap<>();
    private AdNetworkInfo adNetworkInfo;
    private boolean isTimedOut = false;
    /**
     * The callback of the latest fetch that started a request; listeners of older requests answer
     * this one too.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;

    public FlurryInterstitialManager(AdNetworkInfo adNetworkInfo, double amount) {
        this.adNetworkInfo = adNetworkInfo;
        this.amount = amount;
    }

    /**
     * An empty ad unit fails without touching the claim. Since getAdUnitId falls back to
     * screenName, an empty id here means there is no usable mapping and no screen name.
     */
    public void fetchAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, final Context adActivity) {
        Logger.i(TAG + " cache Ad called !");
        FlurryAdListener adListener = new FlurryAdListener(adConfig);
        try {
            String adUnitId = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onFailure("Ad Caching Failed");
            } else if (flurryAdConfig != null && !adConfig.equals(flurryAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            } else {
                if (flurryAdConfig == null) {
                    flurryAdConfig = adConfig.clone();
                }
                // The lookup resolves the same id as adUnitId. An already-ready ad succeeds without
                // a new request and keeps the old callback.
                FlurryAdInterstitial ad = adMap.get(getAdUnitId(adConfig));
                if (ad != null && ad.isReady()) {
                    callback.onSuccess(0D);
                } else {
                    // Replaces any earlier pending callback, so that earlier caller is no longer
                    // answered.
                    this.callback = callback;
                    FlurryAdInterstitial interstitialAd = new FlurryAdInterstitial(adActivity, adUnitId);
                    adListener.setAdUnitID(adUnitId);
                    adListener.setInterstitialAd(interstitialAd);
                    interstitialAd.setListener(adListener);
                    interstitialAd.fetchAd();
                    // Cleared after the request starts, so this fetch's first result reaches the
                    // callback.
                    isTimedOut = false;
                }
            }
        } catch (Throwable e) {
            flurryAdConfig = null;
            Logger.printStackTrace(TAG + " Cache Ad failed ", e);
            // Stops a listener from a request already in flight from calling back after this
            // failure.
            isTimedOut = true;
            callback.onFailure("Ad Caching Failed");
        }
    }

    /**
     * Fails and releases the claim when no id resolves or no ready ad is cached, dropping the
     * stale entry. A wrong config fails without releasing the other config's claim. A ready ad is
     * displayed, and the listener reports its display and close.
     */
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback, Context adActivity) {
        Logger.i(TAG + " show Interstitial called !");
        String adUnitID = "";
        try {
            adUnitID = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitID)) {
                adMap.remove(adUnitID);
                requestFailed("Ad Not Available !", failureCallback);
            } else if (flurryAdConfig != null && !adConfig.equals(flurryAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            } else {
                if (flurryAdConfig == null) {
                    flurryAdConfig = adConfig.clone();
                }
                FlurryAdInterstitial ad = adMap.get(getAdUnitId(adConfig));
                if (ad != null && ad.isReady()) {
                    ad.displayAd();
                } else {
                    Logger.i(TAG + " No Ad is currently available!!");
                    adMap.remove(adUnitID);
                    requestFailed("Ad Not Available !", failureCallback);
                }
            }
        } catch (Throwable t) {
            adMap.remove(adUnitID);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    private void requestFailed(String failureReason, Callbacks.WithOnlyFailure<String> failureCallback) {
        flurryAdConfig = null;
        failureCallback.onFailure(failureReason);
    }

    public boolean isInterstitialAvailable(AdConfig adConfig) {
        boolean isAvailable = false;
        try {
            String adUnitId = getAdUnitId(adConfig);
            // The wrong-config check runs only when an id resolves; otherwise the map is checked
            // as is. Errors read as unavailable.
            if (!TextUtils.isEmpty(adUnitId) && flurryAdConfig != null && !adConfig.equals(flurryAdConfig)) {
                Logger.i(TAG + " Fetch Ad Failed. Wrong AdConfig.");
            } else {
                FlurryAdInterstitial ad = adMap.get(getAdUnitId(adConfig));
                if (ad != null && ad.isReady()) {
                    Logger.i(TAG + " ad is available and ready !!");
                    isAvailable = true;
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }
        return isAvailable;
    }

    /**
     * Reads the JSON string stored for the screen name under screens_mapping_data and takes its
     * trimmed network_screen. Unlike the banner lookup, non_incent is not checked, so rewarded
     * screens resolve too. An unmapped screen, bad JSON or an empty network_screen falls back to
     * screenName; for example an unmapped "menu" gives "menu".
     */
    private String getAdUnitId(AdConfig adConfig) {
        String adUnitId = "";
        boolean containsData = adNetworkInfo.getCustomData().containsKey("screens_mapping_data");
        if (containsData) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    adUnitId = new JSONObject(mapData).optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (adUnitId.length() == 0) {
            adUnitId = adConfig.screenName;
        }
        return adUnitId;
    }

    private class FlurryAdListener implements FlurryAdInterstitialListener {

        private AdConfig adConfig;
        private String adUnitID = "";
        private FlurryAdInterstitial interstitialAd = null;

        FlurryAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void setAdUnitID(String adUnitID) {
            this.adUnitID = adUnitID;
        }

        void setInterstitialAd(FlurryAdInterstitial interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        @Override
        public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
            Logger.i(TAG + " onAdLoadSucceeded !");
            // Cached even after a timeout, so a late ad can still be shown.
            adMap.put(adUnitID, interstitialAd);
            if (!isTimedOut) {
                // The shared flag doubles as an answered marker, so a later fetch error in this
                // cycle is ignored.
                isTimedOut = true;
                callback.onSuccess(0D);
            }
        }

        @Override
        public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {

        }

        @Override
        public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {
            Logger.i(TAG + " onAdOpened !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
            Logger.i(TAG + " onAdClosed !");
            // Drops the shown ad and releases the claim so a fresh fetch can follow.
            adMap.remove(adUnitID);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            flurryAdConfig = null;
        }

        @Override
        public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {

        }

        @Override
        public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {

        }

        @Override
        public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {
            Logger.i(TAG + " onVideoCompleted !");
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            if (adConfig.isRewarded) {
                AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
            }
        }

        @Override
        public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int errorCode) {
            Logger.i(TAG + " onError ! " + errorCode);
            // A fetch error after a timeout or after success matches neither branch and is only
            // logged. A render error closes the ad for AdManager whatever the flag is.
            if (!isTimedOut && FlurryAdErrorType.FETCH == flurryAdErrorType) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + errorCode);
                flurryAdConfig = null;
            } else if (FlurryAdErrorType.RENDER == flurryAdErrorType) {
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                flurryAdConfig = null;
            }
        }
    }

    /**
     * The fetch keeps running, and its ad is still cached when it arrives.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        flurryAdConfig = null;
        Logger.e(TAG + " Time Out In Fetching Ad");
    }
}
