/*
 * Connects AerServ interstitials to the SDK's fetch, show and availability calls, locking the
 * first AdConfig in aerServAdConfig until a failure, timeout or dismissal releases it. fetchAd
 * resolves a placement id through getPlacementId and starts a preloading AerServInterstitial whose
 * AdListener puts it into adMap on PRELOAD_READY. showAd finds that ad in adMap by the same id.
 * The fetch callback is stored in a field and answered once by the listener, with isTimedOut
 * blocking any later answer. notifyCachingTimeout sets the same flag, so an ad that is ready late
 * is still stored but never reported.
 */
package com.tellalin.thirdparty.AerServ;

import android.content.Context;
import android.text.TextUtils;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.aerserv.sdk.AerServVirtualCurrency;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AerServInterstitialManager {
    private final static String TAG = AerServInterstitialManager.class.getName();
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Set by fetchAd only when a new load starts and answered from AdListener, so a second fetch
     * replaces the first one's callback.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Reward passed to adGratified; a VC_REWARDED event overwrites it before dismissal.
     */
    private double amount = 0.00;
    /**
     * Ready interstitials keyed by placement id; added on PRELOAD_READY and removed on
     * AD_DISMISSED or a failed show.
     */
    private Map<String, AerServInterstitial> adMap = new HashMap<>();
    /**
     * AdConfig locked by the first fetch or show; other configs are refused until this is set back
     * to null.
     */
    private AdConfig aerServAdConfig = null;
    /**
     * True once the pending fetch has been answered or has timed out; the listener calls the
     * callback only while it is false.
     */
    private boolean isTimedOut = false;

    public AerServInterstitialManager(AdNetworkInfo adNetworkInfo, double amount) {
        this.adNetworkInfo = adNetworkInfo;
        this.amount = amount;
    }

    public void fetchAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, Context context) {
        Logger.d(TAG + " cache Ad called !");

        AdListener listener = new AdListener(adConfig);
        try {
            String adUnitId = getPlacementId(adConfig);
            // getPlacementId falls back to screenName, so this is empty when the mapping rejects
            // the request (incent mismatch) or when screenName itself is empty.
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onFailure("Ad Caching Failed");
            } else if (aerServAdConfig == null || adConfig.equals(aerServAdConfig)) {
                if (aerServAdConfig == null) {
                    aerServAdConfig = adConfig.clone();
                }
                AerServInterstitial interstitialAd = adMap.get(getPlacementId(adConfig));
                // An ad already preloaded for this placement counts as cached, and no new load is
                // started.
                if (interstitialAd != null)
                    callback.onSuccess(0.0);
                else {
                    this.callback = callback;
                    AerServConfig config = new AerServConfig(context, adUnitId);
                    // The new interstitial is referenced only by the listener until PRELOAD_READY
                    // stores it in adMap.
                    config.setPreload(true);
                    config.setEventListener(listener);
                    config.setDebug(TellalinAds.Debugging.isEnabled());
                    AerServInterstitial aerServInterstitial = new AerServInterstitial(config);
                    // The listener needs the id and the ad so PRELOAD_READY stores it under the
                    // key showAd later looks up.
                    listener.setPlacementId(adUnitId);
                    listener.setInterstitialAd(aerServInterstitial);
                    // Re-arms the once-only answer before the load can report.
                    isTimedOut = false;
                }
            } else {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            }
        } catch (Throwable e) {
            aerServAdConfig = null;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            // Marks the fetch as answered so late listener events cannot call back a second time.
            isTimedOut = true;
            callback.onFailure("Ad Caching Failed");

        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback, Context context) {
        Logger.d(TAG + " show Interstitial called !");
        String placementId = "";
        try {
            placementId = getPlacementId(adConfig);
            if (TextUtils.isEmpty(placementId)) {
                adMap.remove(placementId);
                requestFailed("Ad Not Available !", failureCallback);
            } else if (aerServAdConfig == null || adConfig.equals(aerServAdConfig)) {
                if (aerServAdConfig == null) {
                    aerServAdConfig = adConfig.clone();
                }
                // The entry stays in adMap after show() and is removed only on AD_DISMISSED.
                AerServInterstitial interstitialAd = adMap.get(getPlacementId(adConfig));
                if (interstitialAd != null)
                    interstitialAd.show();
                else {
                    Logger.d(TAG + " No Ad is currently available!!");
                    adMap.remove(placementId);
                    requestFailed("Ad Not Available !", failureCallback);
                }
            } else {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            }
        } catch (Throwable e) {
            adMap.remove(placementId);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        // Releasing the lock lets any AdConfig be fetched next.
        aerServAdConfig = null;
        failureCallback.onFailure(reason);
    }

    public boolean isInterstitialAvailable(AdConfig adConfig) {
        boolean isAvailable = false;
        try {
            String placementId = getPlacementId(adConfig);
            // Refuses only when the id is non-empty and a different config is locked; otherwise
            // availability is just whether adMap holds an ad for the id.
            if (!TextUtils.isEmpty(placementId) && aerServAdConfig != null && !adConfig.equals(aerServAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
            } else {
                AerServInterstitial interstitialAd = adMap.get(getPlacementId(adConfig));
                if (interstitialAd != null) {
                    Logger.d(TAG + " ad is available and ready !");
                    isAvailable = true;
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return isAvailable;

    }

    /**
     * Example: screens_mapping_data {"home":{"incent":1,"network_screen":" abc "}} with screenName
     * "home" gives "abc" for a rewarded config. A non-rewarded config gets "" because incent is
     * not 0. optInt treats a missing incent as 0, meaning non-rewarded.
     */
    private String getPlacementId(AdConfig adConfig) {
        String placementID = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject screenJson = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String screenData = screenJson.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(screenData)) {
                    JSONObject screenDataJson = new JSONObject(screenData);
                    int serverRewarded = screenDataJson.optInt("incent");
                    if (adConfig.isRewarded) {
                        if (serverRewarded == 1) {
                            placementID = screenDataJson.optString("network_screen", "").trim();
                        } else {
                            Logger.d(TAG + " Failed. Dashboard setting and adconfig request not matching.");
                            // The early return skips the screenName fallback, so an incent
                            // mismatch yields "" and callers fail.
                            return placementID;
                        }
                    } else {
                        if (serverRewarded == 0) {
                            placementID = screenDataJson.optString("network_screen", "").trim();
                        } else {
                            Logger.d(TAG + " Failed. Dashboard setting and adconfig request not matching.");
                            return placementID;
                        }
                    }
                }
            } catch (Exception e) {
                // Invalid mapping JSON is only logged, and the screenName fallback below applies.
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (placementID.length() == 0)
            placementID = adConfig.screenName;
        return placementID;
    }

    /**
     * Releases the lock and marks the fetch as answered; the listener still stores a late ad in
     * adMap.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        aerServAdConfig = null;
        Logger.e(TAG + " Time Out In Fetching Ad");
    }

    /**
     * One listener is created per fetch and keeps that fetch's AdConfig for both load and display
     * events.
     */
    private class AdListener implements AerServEventListener {
        private AdConfig adConfig = null;
        private String placementId = "";
        private AerServInterstitial interstitialAd = null;

        AdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void setPlacementId(String placementId) {
            this.placementId = placementId;
        }

        void setInterstitialAd(AerServInterstitial interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        @Override
        public void onAerServEvent(AerServEvent event, List list) {
            switch (event) {
                case PRELOAD_READY:
                    Logger.d(TAG + " onAdLoadSucceeded !");
                    // Stored even after a timeout, so a later fetch or show can use it.
                    adMap.put(placementId, interstitialAd);
                    if (!isTimedOut) {
                        isTimedOut = true;
                        callback.onSuccess(0.0);
                    }
                    break;

                case AD_FAILED:
                    Logger.d(TAG + " onError ! " + list.get(0));
                    if (!isTimedOut) {
                        isTimedOut = true;
                        callback.onFailure("Ad Load Failed ! " + list.get(0));
                        // The lock is released only when this failure answers a pending fetch.
                        aerServAdConfig = null;
                    }
                    break;

                case AD_LOADED:
                    Logger.d(TAG + " onAdOpened !");
                    AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
                    break;

                case AD_DISMISSED:
                    Logger.d(TAG + " onAdClosed !");
                    // Removing the ad means the next fetch for this placement loads a new one.
                    adMap.remove(placementId);
                    AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                    if (adConfig.isRewarded) {
                        // Uses amount as updated by any earlier VC_REWARDED event, or the
                        // constructor value otherwise.
                        AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
                    }
                    aerServAdConfig = null;
                    break;

                case AD_COMPLETED:
                    Logger.d(TAG + " onAdCompleted ! ");
                    AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                    break;
                case VC_REWARDED:
                    AerServVirtualCurrency vc = (AerServVirtualCurrency) list.get(0);
                    // longValue() drops any fraction, so an amount of 2.5 is stored as 2.0.
                    amount = vc.getAmount().longValue();
                    break;
            }
        }
    }
}
