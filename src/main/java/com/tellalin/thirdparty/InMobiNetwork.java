/*
 * Adapts the InMobi interstitial SDK to the AdNetwork contract. initNetwork confirms the SDK
 * classes are present and starts InMobi with the account id from the network's custom data.
 * cacheAd resolves an AdConfig to a numeric placement and loads an interstitial, and showAd plays
 * a loaded one. A per-load InMobiAdListener reports the load result to the caching callback once,
 * keeps ready interstitials in adMap by placement, and forwards display, close, reward and leave
 * events to AdManager. The field inmobiAdConfig works as a single slot: while it is set, cacheAd
 * and checkAdAvailability refuse other configs, and it is cleared on failure, timeout, dismissal
 * or display failure.
 */
package com.tellalin.thirdparty;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class InMobiNetwork implements AdNetwork {
    /**
     * Custom-data key for the InMobi account id; extrasAreValid requires it before the SDK is
     * started.
     */
    private static final String ACCOUNT_ID_KEY = "AccountId";
    /**
     * Custom-data key for the default reward amount. The reward callback reads the same literal
     * key from the SDK's reward map.
     */
    private static final String CURRENCY_KEY = "coins";
    private static final String TAG = InMobiNetwork.class.getName();
    /**
     * Snapshot of the AdConfig currently being cached or shown; null means the slot is free.
     */
    private AdConfig inmobiAdConfig;
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Loaded interstitials keyed by numeric placement id. Entries are added on load success and
     * removed on dismissal or display failure.
     */
    private Map<Long, InMobiInterstitial> adMap = new HashMap<>();
    /**
     * Listeners of loads still pending, keyed by AdConfig, so notifyCachingTimeout can reach them.
     * A listener removes its entry once its load resolves or times out.
     */
    private Map<AdConfig, InMobiAdListener> listenerMap = new HashMap<>();
    /**
     * Reward amount returned by getAdVC. It starts from custom data at init and is overwritten by
     * each reward callback that parses.
     */
    private double amount = 0;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Logger.i(TAG + " init network called !");
        // Locking on the class object serializes initialization across all instances. The
        // isInitialized check inside the lock makes repeat calls on an initialized instance return
        // early.
        synchronized (InMobiNetwork.class) {
            if (isInitialized) {
                Logger.i(TAG + " init network already initialized !");
                return;
            }
            // Returning here leaves adNetworkInfo unset, so getAdNetworkInfo stays null and the
            // network stays uninitialized.
            if (!sdkEnabled()) {
                return;
            }
            if (TellalinAds.Debugging.isEnabled()) {
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
            } else {
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);
            }
            // Stored before validation, so getAdNetworkInfo returns it even when the account id is
            // missing or InMobiSdk.init throws.
            this.adNetworkInfo = adNetworkInfo;
            if (extrasAreValid()) {
                String accountId = this.adNetworkInfo.getCustomData().get(ACCOUNT_ID_KEY);
                // A currency value that does not parse is only logged. amount keeps its earlier
                // value (0 on first init) and init continues.
                if (this.adNetworkInfo.getCustomData().containsKey(CURRENCY_KEY)) {
                    try {
                        amount = Double.parseDouble(this.adNetworkInfo.getCustomData().get(CURRENCY_KEY));
                    } catch (Exception e) {
                        Logger.printStackTrace(TAG + " Could not parse currency", e);
                    }
                }
                try {
                    InMobiSdk.init(context, accountId);
                    Logger.i(TAG + " init network initialized !!");
                    Logger.i(TAG + " SDK version " + InMobiSdk.getVersion());
                    // Set only after InMobiSdk.init returns. Any Throwable leaves it false, so a
                    // later initNetwork call tries again.
                    isInitialized = true;
                } catch (Throwable t) {
                    Logger.printStackTrace(TAG + " Init Configurations Error !", t);
                }
            } else {
                Logger.i(TAG + " Init Configurations Error !");
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Probes by name for the three SDK classes this adapter references. Catching Throwable covers
     * ClassNotFoundException as well as linkage errors.
     */
    private boolean sdkEnabled() {
        boolean isSDKFound = false;
        try {
            Class.forName("com.inmobi.ads.InMobiAdRequestStatus");
            Class.forName("com.inmobi.ads.InMobiInterstitial");
            Class.forName("com.inmobi.sdk.InMobiSdk");
            isSDKFound = true;
        } catch (Throwable e) {
            Logger.e(TAG + " SDK not found");
        }
        return isSDKFound;
    }

    private boolean extrasAreValid() {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null
                && adNetworkInfo.getCustomData().containsKey(ACCOUNT_ID_KEY);
    }

    /**
     * Looks up adConfig.screenName in the JSON held under screens_mapping_data; that screen's
     * value is itself a JSON string. Example: {"home":"{\"network_screen\":\"123\",\"incent\":1}"}
     * gives placementId "123", isRewarded true and isNonRewarded false. A missing key, an unknown
     * screen or malformed JSON yields the default Placement with an empty id.
     */
    private Placement getPlacement(AdConfig adConfig) {
        Placement placement = new Placement();
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject =
                        new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    placement.placementId = mapObj.optString("network_screen");
                    // optInt returns 0 for an absent key, so both flags default to false.
                    placement.isRewarded = mapObj.optInt("incent") == 1;
                    placement.isNonRewarded = mapObj.optInt("non_incent") == 1;
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        return placement;
    }

    @Override
    public void cacheAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
        Logger.i(TAG + " caching called ! ");
        // Only one AdConfig is served at a time. A different config fails until inmobiAdConfig is
        // reset to null on close, display failure, load failure, timeout, a refused placement or
        // error.
        if (inmobiAdConfig != null && !inmobiAdConfig.equals(adConfig)) {
            callback.onFailure("Cache Ad Failed !");
            return;
        }
        try {
            // The slot is claimed with a clone; later calls compare against it with equals.
            if (inmobiAdConfig == null) {
                inmobiAdConfig = adConfig.clone();
            }
            Placement placement = getPlacement(adConfig);
            if (placement.placementId.length() > 0) {
                // Fails only when the placement is exclusively the other kind. A rewarded config
                // fails on incent 0 with non_incent 1, and a non-rewarded config fails on incent 1
                // with non_incent 0. A placement with both flags equal is accepted either way.
                if (adConfig.isRewarded != placement.isRewarded
                        && !adConfig.isRewarded != placement.isNonRewarded) {
                    Logger.i(TAG + " Invalid Placement Id");
                    inmobiAdConfig = null;
                    callback.onFailure("Invalid Placement Id: Caching Failed ");
                } else {
                    // A non-numeric network_screen throws NumberFormatException, which the catch
                    // below turns into a failure that frees the slot.
                    long placementId = Long.parseLong(placement.placementId);
                    // An interstitial already held for this placement reports success with 0.0
                    // without reloading. isReady is not checked here.
                    if (adMap.containsKey(placementId)) {
                        callback.onSuccess(0.0);
                    } else {
                        startFetchingAd(adConfig, placementId, callback);
                    }
                }
            } else {
                // Without a mapping, screenName itself must be the numeric placement id.
                long placementId = Long.parseLong(adConfig.screenName);
                if (adMap.containsKey(placementId)) {
                    callback.onSuccess(0.0);
                } else {
                    startFetchingAd(adConfig, placementId, callback);
                }
            }
        } catch (Exception e) {
            // Any failure frees the slot so another config can cache.
            inmobiAdConfig = null;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            callback.onFailure("Caching Failed ");
        }
    }

    @Override
    public void showAd(final AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.i(TAG + " InMobi show called !");
        try {
            // The condition reduces to inmobiAdConfig == null. showAd claims a free slot but,
            // unlike cacheAd, does not refuse a different config.
            if ((inmobiAdConfig == null || inmobiAdConfig.equals(adConfig)) && inmobiAdConfig == null) {
                inmobiAdConfig = adConfig.clone();
            }
            Placement placement = getPlacement(adConfig);
            // Same fallback as cacheAd: an unmapped screen uses screenName as the placement id.
            if (placement.placementId.length() == 0) {
                placement.placementId = adConfig.screenName;
            }
            long placementValue = Long.parseLong(placement.placementId);
            InMobiInterstitial interstitial = adMap.get(placementValue);
            // isReady also guards an entry that is still stored but can no longer play. The entry
            // remains in adMap until dismissal or display failure.
            if (interstitial != null && interstitial.isReady()) {
                // The outcome of showing arrives through the listener's display and dismiss
                // callbacks, not through failureCallback.
                interstitial.show();
            } else {
                Logger.i(TAG + " No interstitial is currently available!!");
                // requestFailed frees the slot before notifying, so the caller can try another
                // network or config.
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Play Ad Failed", e);
            requestFailed("Play Ad Failed !", failureCallback);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isFlatCampaign) {
        // Every config is accepted; no campaign filtering happens for this network.
        return true;
    }

    /**
     * A read-only check that never claims the slot. Success passes null because no AdCampaign
     * exists for this network.
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        try {
            if (inmobiAdConfig != null && !inmobiAdConfig.equals(adConfig)) {
                callback.onFailure("Ad Not Available.");
                return;
            }
            Placement placement = getPlacement(adConfig);
            if (placement.placementId.length() == 0) {
                placement.placementId = adConfig.screenName;
            }
            long placementValue = Long.parseLong(placement.placementId);
            InMobiInterstitial interstitial = adMap.get(placementValue);
            if (interstitial != null && interstitial.isReady()) {
                Logger.i(TAG + " ad is available and ready !");
                callback.onSuccess(null);
                return;
            }
        } catch (Throwable t) {
            // Exceptions such as a non-numeric placement fall through to the single failure call
            // after the try block.
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }
        callback.onFailure("Ad Not Available.");
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit,
                             Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        // Banners are refused outright; supportsAdConfig accepts only interstitials.
        callback.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        inmobiAdConfig = null;
        failureCallback.onFailure(msg);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Only a pending load has a listener here. Resolved loads have removed their entry, so a
        // late timeout does nothing.
        if (listenerMap.get(adConfig) != null) {
            listenerMap.get(adConfig).notifyTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Non-rewarded configs always report 0.
        return adConfig.isRewarded ? amount : 0d;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        return AdFormat.INTERSTITIAL == adConfig.adFormat;
    }

    private void startFetchingAd(AdConfig adConfig, long placement,
                                 Callbacks.WithSuccessAndFailure<Double, String> callback) {
        try {
            // A new listener per load binds this config, placement and callback. The listener must
            // exist before the interstitial, which takes it in its constructor.
            InMobiAdListener listener = new InMobiAdListener(adConfig, placement, callback);
            // The interstitial is built on the activity currently assigned in AdManager.
            InMobiInterstitial interstitial =
                    new InMobiInterstitial(AdManager.getInstance().getAssignedActivity(), placement, listener);
            interstitial.load();
            // Registered so notifyCachingTimeout can find this load.
            listenerMap.put(adConfig, listener);
        } catch (Throwable t) {
            // Mirrors cacheAd's failure path: it frees the slot, reports failure and drops the
            // listener entry.
            inmobiAdConfig = null;
            Logger.printStackTrace(TAG + " Cache Ad Failed ", t);
            callback.onFailure("Caching Failed ");
            listenerMap.remove(adConfig);
        }
    }

    //region - Inner Classes
    private class Placement {
        boolean isRewarded;
        boolean isNonRewarded;
        /**
         * An empty id means no mapping was found; callers then fall back to screenName.
         */
        String placementId = "";
    }

    /**
     * Handles one load for one AdConfig and placement. isTimedOut ensures the caching callback
     * fires at most once, whichever comes first: success, failure or timeout.
     */
    private class InMobiAdListener implements InMobiInterstitial.InterstitialAdListener2 {
        private AdConfig adConfig;
        private final long placement;
        private Callbacks.WithSuccessAndFailure<Double, String> callback;
        /**
         * Becomes true once the caching callback has fired or the load has timed out.
         */
        private boolean isTimedOut = false;

        /**
         * Constructor to set Listener Parameters
         *
         * @param adConfig:        Configuration of the ad
         * @param placement:       Placement of the ad
         * @param callbacks:       Callback interface for success or failure
         */
        InMobiAdListener(AdConfig adConfig, long placement,
                         Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
            this.adConfig = adConfig;
            this.placement = placement;
            this.callback = callbacks;
        }

        /**
         * Called from notifyCachingTimeout. It frees the slot and the listener entry, after which
         * load results no longer reach the callback.
         */
        void notifyTimeout() {
            isTimedOut = true;
            Logger.e(TAG + " Time Out In Fetching Ad");
            listenerMap.remove(adConfig);
            inmobiAdConfig = null;
        }

        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial,
                                              Map<Object, Object> map) {
            Logger.i(TAG + " onAdRewardActionCompleted !");


            // Reward events for non-rewarded configs are ignored.
            if (adConfig.isRewarded) {
                //Call to End User Call Back OnAdCompleted
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                try {
                    // A missing or non-string coins value throws and is only logged. adGratified
                    // then receives the previous amount, from init or an earlier reward.
                    amount = Double.parseDouble((String) map.get("coins"));
                } catch (Exception e) {
                    Logger.printStackTrace(TAG + " Could not parse currency", e);
                }
                //Call to End User Call Back OnAdGratified
                AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
            }
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
            Logger.i(TAG + " onAdDisplayFailed !");
            //Call to End User Callback
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            // Display failure frees the slot and drops the interstitial, so the next cacheAd for
            // this placement loads anew.
            inmobiAdConfig = null;
            adMap.remove(placement);
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
            Logger.i(TAG + " onAdDisplayed !");
            //Call to End User Callback
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            Logger.i(TAG + " onAdDismissed !");
            //Call to End User Callback
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            // Removing the interstitial makes the next cacheAd for this placement load a fresh ad
            // instead of reporting the shown one.
            inmobiAdConfig = null;
            adMap.remove(placement);
        }

        @Override
        public void onAdInteraction(InMobiInterstitial inMobiInterstitial,
                                    Map<Object, Object> map) {
            Logger.i(TAG + " onAdInteraction !");
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
            Logger.i(TAG + " onAdLoadSucceeded !");
            //Call to End User Callback
            if (!isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                callback.onSuccess(0D);
            }
            // Stored even after a timeout, so a later cacheAd or showAd for the placement can
            // still use this ad.
            adMap.put(placement, inMobiInterstitial);
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial,
                                   InMobiAdRequestStatus inMobiAdRequestStatus) {
            Logger.i(TAG + " Request status: " + inMobiAdRequestStatus.getMessage() + "code: " + String
                    .valueOf(inMobiAdRequestStatus.getStatusCode()));
            // After a timeout the failure is only logged, since notifyTimeout has already freed
            // the slot.
            if (!isTimedOut) {
                inmobiAdConfig = null;
                isTimedOut = true;
                listenerMap.remove(adConfig);
                //Callback Called with Error
                callback.onFailure(inMobiAdRequestStatus.getMessage());
            }
        }

        @Override
        public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
            Logger.i(TAG + " onAdReceived !");
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            // The user leaving the app from the ad is reported to AdManager as a skip.
            AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
        }
    }
    //end region
}
