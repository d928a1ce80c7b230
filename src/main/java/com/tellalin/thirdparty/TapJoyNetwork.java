/*
 * Adapts the Tapjoy SDK to the ad-network interface driven by AdManager, serving only video
 * formats. initNetwork connects Tapjoy once from an Activity, reading the app key and an optional
 * reward amount from the network's custom data. It also registers for lifecycle events so that
 * Tapjoy hears when that Activity starts and stops. cacheAd requests a placement through a
 * per-request TapJoyListener; when content is ready the placement is stored in adMap, which showAd
 * and checkAdAvailability consult. The field tapjoyAdConfig holds the adapter to one AdConfig at a
 * time: it is set on cache or show and cleared on failure, timeout or dismissal, and calls for
 * another config fail meanwhile.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

@Keep
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TapJoyNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = TapJoyNetwork.class.getName();
    /**
     * Custom-data key holding the Tapjoy app key; extrasAreValid requires it before connecting.
     */
    private final String SDK_KEY = "sdkKey";

    private AdNetworkInfo adNetworkInfo;
    /**
     * Set true only in the connect success callback, so it stays false while the connection is
     * pending or after it failed, and a later initNetwork will try again.
     */
    private boolean isInitialized = false;
    /**
     * Class name of the Activity passed to initNetwork; the lifecycle callbacks compare against it
     * so only that Activity class's start and stop reach Tapjoy.
     */
    private String activityClassName = null;
    /**
     * Placements whose content reported ready, keyed by config; filled only in onContentReady and
     * removed on dismissal or when showAd finds the entry unusable.
     */
    private Map<AdConfig, TJPlacement> adMap = new HashMap<>();
    /**
     * The one config the adapter is currently serving, stored as a clone so matching relies on
     * equals; null means any config may claim it.
     */
    private AdConfig tapjoyAdConfig;
    /**
     * Stays 0.0 unless custom data supplies a parsable "rewardAmount".
     */
    private double rewardAmount = 0.0;
    /**
     * Listeners of caching requests still awaiting an answer, kept so notifyCachingTimeout can
     * reach them; each listener removes itself once it answers.
     */
    private Map<AdConfig, TapJoyListener> listenerMap = new HashMap<>();

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        // Stored before the lock and before any check, so getAdNetworkInfo returns it even when
        // initialization returns early.
        this.adNetworkInfo = adNetworkInfo;
        // Locks on the class object, so init attempts from every instance are serialized.
        synchronized (TapJoyNetwork.class) {
            if (isInitialized) {
                Logger.i(TAG + " Already initialized !");
                return;
            }

            // Tapjoy.setActivity and lifecycle registration both need an Activity; an application
            // context ends initialization here.
            if (!(context instanceof Activity)) {
                Logger.e(TAG + " Init Configurations Error. Needs Activity context");
                return;
            }

            if (!sdkEnabled()) {
                Logger.e(TAG + " Init Configurations Error !");
                return;
            }

            Tapjoy.setDebugEnabled(TellalinAds.Debugging.isEnabled());
            Tapjoy.setActivity((Activity) context);
            try {
                // Unregistering first keeps repeated initNetwork calls, which happen whenever
                // connect has not yet succeeded, from registering this object twice.
                activityClassName = ((Activity) context).getClass().getName();
                ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);

                if (extrasAreValid()) {
                    String apiKey = (String) this.adNetworkInfo.getCustomData().get(SDK_KEY);
                    String REWARDED_AMOUNT_KEY = "rewardAmount";
                    if (this.adNetworkInfo.getCustomData().containsKey(REWARDED_AMOUNT_KEY)) {
                        // The value must be a numeric string: "25" yields 25.0, while a
                        // non-numeric string throws NumberFormatException, which the catch below
                        // logs, and connect is skipped.
                        rewardAmount = Double.parseDouble((String) this.adNetworkInfo.getCustomData().get(REWARDED_AMOUNT_KEY));
                    }
                    // Hashtable rejects null values, so a null third-party user id throws
                    // NullPointerException here and is caught below.
                    Hashtable<String, Object> connectFlags = new Hashtable<>();
                    connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
                    connectFlags.put("TJC_OPTION_USER_ID", AdManager.getInstance().getThirdPartyUserId());

                    // The connection result arrives asynchronously; until onConnectSuccess runs,
                    // cacheAd's Tapjoy.isConnected check fails with "Not ready".
                    Tapjoy.connect(context.getApplicationContext(), apiKey, connectFlags, new TJConnectListener() {
                        @Override
                        public void onConnectSuccess() {
                            isInitialized = true;
                            Logger.i(TAG + " Connection Success");
                        }

                        @Override
                        public void onConnectFailure() {
                            Logger.i(TAG + " Connection failed");
                        }
                    });
                } else {
                    Logger.i(TAG + " Init Configurations Error!");
                }
            } catch (Throwable e) {
                Logger.printStackTrace(TAG + " Init Configurations Error or SDK Error !", e);
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Checks only that the key is present, not that its value is a non-null String; a wrong type
     * fails the cast in initNetwork and is caught there.
     */
    private boolean extrasAreValid() {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null &&
                adNetworkInfo.getCustomData().containsKey(SDK_KEY);
    }

    @Override
    public void cacheAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> listener) {
        Logger.i(TAG + " Cache Ad Called");
        try {
            // Another config holds the adapter, so this request is refused without touching state.
            if (tapjoyAdConfig != null && !tapjoyAdConfig.equals(adConfig)) {
                listener.onFailure("Cache Ad Failed !");
                return;
            }

            // Claims the adapter for this config; every failure path below clears the claim again.
            if (tapjoyAdConfig == null) {
                tapjoyAdConfig = adConfig.clone();
            }

            // A ready placement is already stored, so success is reported with 0.0 and no new
            // request is made.
            if (adMap.containsKey(adConfig)) {
                listener.onSuccess(0.0);
                return;
            }

            if (Tapjoy.isConnected()) {
                TapJoyListener tapJoyListener = new TapJoyListener(adConfig, listener);
                String placementName = getPlacementName(adConfig);
                TJPlacement tjPlacement = Tapjoy.getPlacement(placementName, tapJoyListener);
                tjPlacement.requestContent();
                // These listeners are global to Tapjoy, so the most recent caching listener, with
                // its adConfig, receives every later currency and video event.
                Tapjoy.setEarnedCurrencyListener(tapJoyListener);
                Tapjoy.setVideoListener(tapJoyListener);
                // Kept until the listener answers or notifyCachingTimeout reaches it.
                listenerMap.put(adConfig, tapJoyListener);
            } else {
                listener.onFailure("Not ready");
                tapjoyAdConfig = null;
            }
        } catch (Throwable e) {
            // Any throw releases the claim and drops the pending listener so a later cacheAd can
            // start fresh.
            tapjoyAdConfig = null;
            listenerMap.remove(adConfig);
            Logger.printStackTrace(TAG + " Cache Ad Failed", e);
            listener.onFailure("Caching Failed");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> listener) {
        Logger.i(TAG + " Play Ad Called");
        try {
            // A different config holds the adapter; requestFailed then clears the claim as well.
            if (tapjoyAdConfig != null && !tapjoyAdConfig.equals(adConfig)) {
                requestFailed("Ad Not Available !", listener);
                return;
            }

            if (tapjoyAdConfig == null) {
                tapjoyAdConfig = adConfig.clone();
            }
            if (adMap.containsKey(adConfig)) {
                TJPlacement directPlayPlacement = adMap.get(adConfig);
                // Shows only when the stored placement is both available and ready; otherwise the
                // entry is dropped and the request fails, which frees the claim via requestFailed.
                if (directPlayPlacement != null && directPlayPlacement.isContentAvailable() &&
                        directPlayPlacement.isContentReady()) {
                    // From here the TapJoyListener events drive the outcome; onContentDismiss
                    // releases the claim.
                    directPlayPlacement.showContent();
                } else {
                    Logger.i(TAG + " No rewarded ad is currently available!!");
                    adMap.remove(adConfig);
                    requestFailed("Registration failed!", listener);
                }
            } else {
                Logger.i(TAG + " No rewarded ad is currently available!!");
                adMap.remove(adConfig);
                requestFailed("Registration failed!", listener);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Play Ad Failed", e);
            requestFailed("Ad Not Available !", listener);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Reports success with a null campaign only when the adapter is free or held by this config
     * and a ready placement is stored; every other path, including a throw, falls through to
     * onFailure. With config A held, a query for B fails.
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        try {
            if (tapjoyAdConfig == null || tapjoyAdConfig.equals(adConfig)) {
                if (adMap.containsKey(adConfig)) {
                    TJPlacement directPlayPlacement = adMap.get(adConfig);
                    if (directPlayPlacement != null && directPlayPlacement.isContentAvailable() &&
                            directPlayPlacement.isContentReady()) {
                        callbacks.onSuccess(null);
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " No ad available", e);
        }
        callbacks.onFailure("Ad not available");
    }

    @Override
    public void loadBannerAd(AdConfig bannerAdConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // Banners are not offered by this adapter.
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // After the listener has answered it is no longer in the map, so a late timeout does
        // nothing.
        if (listenerMap.get(adConfig) != null) {
            listenerMap.get(adConfig).notifyTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // With rewardAmount 25.0, a rewarded config gets 25.0 and a non-rewarded one 0.0.
        return adConfig.isRewarded ? rewardAmount : 0.0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        return AdFormat.VIDEO == adConfig.adFormat;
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean wasCampaignPlayed) {
        return true;
    }

    // Resolves the Tapjoy placement from the screen mapping, falling back to the screen name
    private String getPlacementName(AdConfig adConfig) {
        String placementName = "";
        // The mapping is a JSON object string whose values are themselves JSON strings, e.g.
        // {"Home":"{\"network_screen\":\" HomeVideo \"}"} gives "HomeVideo" for screen Home;
        // malformed JSON is logged and the fallback below applies.
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            JSONObject mappingObject;
            try {
                mappingObject = new JSONObject((String) adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    placementName = new JSONObject(mapData).optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        // An absent mapping, or a blank or whitespace-only network_screen, falls back to the
        // screen name.
        if (placementName.length() == 0) {
            placementName = adConfig.screenName;
        }
        return placementName;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            // Matches by class name, so any instance of the initializing Activity's class counts.
            if (activity.getClass().getName().equals(activityClassName)) {
                Logger.i(TAG + " Started");
                Tapjoy.onActivityStart(activity);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            if (activity.getClass().getName().equals(activityClassName)) {
                Logger.i(TAG + " Stopped");
                Tapjoy.onActivityStop(activity);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Answers one cacheAd request through the placement callbacks, and, while it is the global
     * Tapjoy listener, reports playback and currency events for its adConfig to AdManager.
     */
    private class TapJoyListener implements TJGetCurrencyBalanceListener, TJPlacementListener, TJEarnedCurrencyListener, TJVideoListener {

        // Set once the caching request has been answered or has timed out
        private boolean isTimedOut = false;
        private AdConfig adConfig;
        private Callbacks.WithSuccessAndFailure<Double, String> callback;

        TapJoyListener(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
            this.adConfig = adConfig;
            this.callback = callback;
        }

        /**
         * Releases the claim without calling the callback; because isTimedOut is now set, any
         * later placement answer is ignored.
         */
        void notifyTimeout() {
            isTimedOut = true;
            Logger.e(TAG + " Time Out In Fetching Ad");
            listenerMap.remove(adConfig);
            tapjoyAdConfig = null;
        }

        public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
            Logger.i(TAG + " " + currencyName + " " + balance);
        }

        public void onGetCurrencyBalanceResponseFailure(String error) {

        }

        @Override
        public void onRequestSuccess(TJPlacement placement) {
            Logger.i(TAG + " on request success, contentAvailable: " +
                    placement.isContentAvailable() + " ready " + placement.isContentReady());
            // The request succeeded but Tapjoy has no content; when content exists nothing happens
            // here and the answer waits for onContentReady.
            if (placement != null && !placement.isContentAvailable() && !isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                callback.onFailure("Content Not Available");
                tapjoyAdConfig = null;
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            try {
                Logger.i(TAG + error.toString());
                // The guard keeps the callback from firing twice when a timeout or earlier answer
                // already settled the request.
                if (!isTimedOut) {
                    isTimedOut = true;
                    listenerMap.remove(adConfig);
                    callback.onFailure("Content Not Available");
                    tapjoyAdConfig = null;
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG, e);
            }
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            Logger.i(TAG + " onContentReady");
            // The only place adMap is filled; success reports 0.0, matching the value cacheAd
            // reports for an already cached placement.
            if (!isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                if (placement != null && placement.isContentAvailable() && placement.isContentReady()) {
                    adMap.put(adConfig, placement);
                    callback.onSuccess(0.0);
                } else {
                    Logger.i(TAG + " Content Not Ready");
                    callback.onFailure("Download Failed");
                    tapjoyAdConfig = null;
                }
            }
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            Logger.i(TAG + " onContentShow");
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            // The balance query returns through this listener's onGetCurrencyBalanceResponse,
            // which only logs it.
            Logger.i(TAG + " onContentDismiss");
            Tapjoy.getCurrencyBalance(this);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            adMap.remove(adConfig);
            // Dropping the placement and the claim lets the next cacheAd, for any config, start a
            // new request.
            tapjoyAdConfig = null;
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
            Logger.i(TAG + " onPurchaseRequest");
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
            Logger.i(TAG + " onRewardRequest");
        }

        @Override
        public void onEarnedCurrency(String currencyName, int amount) {
            // Reports the amount only for rewarded configs; non-rewarded ones ignore earned
            // currency.
            if (adConfig.isRewarded) {
                Logger.i(TAG + " Earned " + amount + " " + currencyName);
                AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
            }
        }

        @Override
        public void onVideoStart() {
            Logger.i(TAG + " video has started");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onVideoError(int statusCode) {
            Logger.i(TAG + " there was an error with the video: " + statusCode);
            // Reports the ad as closed, but adMap and tapjoyAdConfig are cleared only by
            // onContentDismiss.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

        @Override
        public void onVideoComplete() {
            Logger.i(TAG + " video has completed");
            // Completion triggers a balance query whose answer is only logged, then reports
            // completion to AdManager.
            Tapjoy.getCurrencyBalance(this);
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
        }

    }

    /**
     * Clears the claim before reporting, so a later cache or show for any config may proceed.
     */
    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> listener) {
        tapjoyAdConfig = null;
        listener.onFailure(reason);
    }

    // Checks that the Tapjoy SDK classes are on the classpath
    private boolean sdkEnabled() {
        try {
            Class.forName("com.tapjoy.Tapjoy");
            Class.forName("com.tapjoy.TJVideoListener");
            Class.forName("com.tapjoy.TJPlacement");
        } catch (Throwable e) {
            Logger.e(TAG + " SDK not found");
            return false;
        }
        return true;
    }
}
