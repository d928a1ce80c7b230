/*
 * Adapts the HyprMX mediation SDK as a video-only network. initNetwork reads the API token and an
 * optional reward amount, picks a user id, and initialises HyprMediate with an inner listener.
 * isInitialized turns true only when the SDK calls that listener back. cacheAd pins one AdConfig
 * and stores its callback, then asks the SDK to check inventory; the listener answers the callback
 * once, guarded by isTimedOut. showAd plays only if the last inventory answer was positive.
 * Display, reward, completion and close events are passed to AdManager, and errors, closes,
 * timeouts and no-fill clear the pinned config so another one can be cached.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.hyprmx.mediate.HyprMediate;
import com.hyprmx.mediate.HyprMediateError;
import com.hyprmx.mediate.HyprMediateListenerWithInit;
import com.hyprmx.mediate.HyprMediateReward;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.utils.TellalinStorage;

@Keep
public class HyprMXNetwork implements AdNetwork {

    private static final String TAG = HyprMXNetwork.class.getName();

    private static final String API_TOKEN = "apiToken";
    /**
     * Custom-data key for the reward amount reported by getAdVC.
     */
    private static final String CURRENCY_KEY = "amount";

    /**
     * Created in initNetwork; before that, cacheAd's call on it throws and its catch reports
     * failure.
     */
    private AdListener listener;
    /**
     * The config currently being served: while it is set, any other config is refused, and null
     * means free.
     */
    private AdConfig adConfig;
    private boolean isInitialized = false;
    /**
     * Starts from custom data and is overwritten by the amount of each delivered reward.
     */
    private double rewardAmount = 0.0;
    private boolean isAdAvailable = false;
    /**
     * True means the pending cache callback must not be answered; cacheAd resets it, and the first
     * answer or a timeout sets it.
     */
    private boolean isTimedOut = false;

    /**
     * The callback from the latest cacheAd; it is not cleared after being answered.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    private AdNetworkInfo adNetworkInfo;

    @Override
    public void initNetwork(Context appContext, AdNetworkInfo adNetworkInfo) {
        // Stored before the lock and checks, so getAdNetworkInfo returns it even when
        // initialisation is refused.
        this.adNetworkInfo = adNetworkInfo;
        synchronized (HyprMXNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " init network already initialized!!");
            } else if (!(appContext instanceof Activity)) {
                Logger.d(TAG + " Init Configurations Error!. Needs Activity context");
            } else if (sdkEnabled()) {
                // Without "apiToken" the token stays empty and initialisation still goes ahead
                // with it.
                String hyprAPIToken = "";
                if (this.adNetworkInfo != null && this.adNetworkInfo.getCustomData() != null
                        && this.adNetworkInfo.getCustomData().containsKey(API_TOKEN)) {
                    hyprAPIToken = this.adNetworkInfo.getCustomData().get(API_TOKEN);
                    // The amount is read only when a token is present; a value that fails to parse
                    // keeps the previous amount (0.0 at first).
                    if (this.adNetworkInfo.getCustomData().containsKey(CURRENCY_KEY)) {
                        try {
                            rewardAmount = Double.parseDouble(this.adNetworkInfo.getCustomData().get(CURRENCY_KEY));
                        } catch (Exception e) {
                            Logger.printStackTrace(TAG + "Could not parse amount", e);
                        }
                    }
                } else {
                    Logger.e(TAG + " Init Configurations Error !");
                }

                String hyprUserId = AdManager.getInstance().getThirdPartyUserId();
                // Falls back to the stored ad id when the third-party user id is null or empty.
                if (TextUtils.isEmpty(hyprUserId)) {
                    hyprUserId = TellalinStorage.getStore(appContext).getAdId();
                }

                try {
                    // Each attempt builds a new listener; because isInitialized is set only in the
                    // SDK callback, calling again before that callback initialises again.
                    listener = new AdListener();
                    HyprMediate.getInstance().initialize((Activity) appContext, hyprAPIToken, hyprUserId, listener);
                } catch (Throwable e) {
                    Logger.printStackTrace(TAG + " SDK Init Error", e);
                }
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
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
        Logger.d(TAG + " Cache Ad Called");
        try {
            // Example: with config A pinned, cacheAd(B) fails at once and changes nothing, while
            // cacheAd(A) requests inventory again.
            if (this.adConfig != null && !this.adConfig.equals(adConfig)) {
                callback.onFailure("Cache Ad Failed !");
            } else {
                if (this.adConfig == null) {
                    this.adConfig = adConfig.clone();
                }

                this.callback = callback;

                // The answer arrives through hyprMediateCanShowAd; the listener keeps the caller's
                // config for event reports and rewards.
                HyprMediate.getInstance().checkInventory();
                listener.setAdConfig(adConfig);

                // Reopens the window so the next inventory answer goes to this callback.
                isTimedOut = false;
            }
        } catch (Throwable th) {
            // Unpins the config and marks the request as timed out, so no late answer reaches the
            // failed callback.
            this.adConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + th.getLocalizedMessage(), th);
            callback.onFailure("Ad Caching Failed");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback) {
        Logger.d(TAG + " Play Ad Called");
        try {
            // Same pinning rule as cacheAd: a different config is refused while one is pinned.
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            } else {
                if (this.adConfig == null) {
                    this.adConfig = adConfig.clone();
                }
                // Uses the last inventory answer and does not query the SDK again; with no ad,
                // requestFailed unpins the config.
                if (isAdAvailable) {
                    HyprMediate.getInstance().showAd();
                } else {
                    Logger.d(TAG + "Rewarded Ad is currently not available!!");
                    requestFailed("Ad Not Available !", callback);
                }
            }
        } catch (Throwable ex) {
            requestFailed("Ad Not Available !", callback);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Clears the pinned config so another config can be cached, then reports the failure.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> callback) {
        adConfig = null;
        callback.onFailure(msg);
    }

    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        try {
            // Checks run in this order: interstitial refused, then a mismatch with the pinned
            // config, then the cached availability flag.
            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                callback.onFailure("Interstitial is not supported.");
            } else if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                Logger.e(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            } else if (isAdAvailable) {
                callback.onSuccess(null);
            } else {
                callback.onFailure("Ad Not Available");
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + "Failed to find availability", e);
            callback.onFailure("Ad Not Available");
        }
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        // Banners always fail for this network.
        callback.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Stops a late inventory answer from reaching the callback and unpins the config;
        // isAdAvailable is still updated if that answer arrives.
        isTimedOut = true;
        this.adConfig = null;
        Logger.e(TAG + " Time Out In Fetching Ad");
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // After a reward has been delivered, this is the SDK's amount rather than the configured
        // one.
        if (adConfig.isRewarded) {
            return rewardAmount;
        } else {
            return 0.0;
        }
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Only VIDEO is supported, rewarded or not.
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isPostCached) {
        return true;
    }

    // Checks that the HyprMX SDK classes are present on the classpath
    private boolean sdkEnabled() {
        boolean isSdkEnabled = true;
        // Both classes must load; any Throwable, including linkage errors, turns the result into
        // false.
        try {
            Class.forName("com.hyprmx.mediate.HyprMediate");
            Class.forName("com.hyprmx.mediate.HyprMediateListener");
        } catch (Throwable t) {
            Logger.e(TAG + " SDK not found");
            isSdkEnabled = false;
        }

        return isSdkEnabled;
    }

    /**
     * Inner class that writes the outer object's fields directly; config is set by each cacheAd.
     */
    private class AdListener implements HyprMediateListenerWithInit {

        private AdConfig config;

        @Override
        public void hyprMediateCanShowAd(boolean canShowAd) {
            // Availability is always recorded, but the callback is answered once per cacheAd.
            // Example: cacheAd, then a timeout, then canShowAd(true) sets isAdAvailable to true
            // but leaves the callback untouched.
            isAdAvailable = canShowAd;
            if (!isTimedOut) {
                isTimedOut = true;
                if (callback != null) {
                    if (isAdAvailable) {
                        // Success carries 0, not the reward amount.
                        callback.onSuccess(0d);
                    } else {
                        callback.onFailure("No Ad Available");
                        // Unpins after a no-fill so another config can be cached.
                        adConfig = null;
                    }
                }
            }
        }

        @Override
        public void hyprMediateRewardDelivered(HyprMediateReward hyprMediateReward) {
            Logger.d(TAG + " Ad Rewarded");
            // Only rewarded configs report gratification, using the amount the SDK delivered.
            if (config.isRewarded) {
                rewardAmount = hyprMediateReward.virtualCurrencyAmount();
                AdManager.getInstance().adGratified(config, rewardAmount, adNetworkInfo);
            }
        }

        @Override
        public void hyprMediateErrorOccurred(HyprMediateError hyprMediateError) {
            Logger.d(TAG + " Ad Closed : Error");
            // An SDK error is reported as a close, and it resets availability and the pinned
            // config.
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            isAdAvailable = false;
            adConfig = null;
        }

        @Override
        public void hyprMediateStartedDisplaying() {
            Logger.d(TAG + " Ad Displayed");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void hyprMediateFinishedDisplaying() {
            Logger.d(TAG + " Ad Closed");
            // Reports completion before close, then resets availability and unpins the config.
            AdManager.getInstance().adCompleted(config, adNetworkInfo);
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            isAdAvailable = false;
            adConfig = null;
        }

        public void setAdConfig(AdConfig config) {
            this.config = config;
        }

        @Override
        public void hyprMediateInitializationComplete() {
            // The only place isInitialized becomes true, so isInitialised stays false until the
            // SDK reports completion.
            isInitialized = true;
        }
    }
}
