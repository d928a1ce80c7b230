/*
 * Adapts the AppTracker SDK to the AdNetwork interface for non-rewarded interstitial ("inapp") and
 * video ads. initNetwork starts an AppTracker session with auto-caching, using the "ApiKey" custom
 * data, and installs one AdListener for all SDK events. adConfig acts as a single lock: cacheAd,
 * showAd and checkAdAvailability claim it with a clone of the first config and refuse any
 * non-equal config until a close, a failure or a caching timeout clears it. When no ad is ready,
 * cacheAd leaves a callback pending, and the listener or notifyCachingTimeout settles it once, as
 * isTimedOut guards.
 */
package com.tellalin.thirdparty;

import android.content.Context;
import android.support.annotation.Keep;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

@Keep
public class LeadboltNetwork implements AdNetwork {
    private static final String TAG = LeadboltNetwork.class.getName();
    /**
     * isTimedOut guards the pending cache callback. It starts set, as no load is pending, is
     * cleared when a load starts, and the first of cached, failed or timeout sets it. Other events
     * then do nothing.
     */
    private boolean isInitialized = false, isTimedOut = true;
    private AdNetworkInfo adNetworkInfo;
    /**
     * The lock. It is null when free and otherwise holds a clone of the config that claimed it.
     */
    private AdConfig adConfig;
    private Context context;
    /**
     * Callback of the pending cache request. It is stored only when a load actually starts.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Created during a successful init, so it is null before one and a cacheAd call before then
     * ends in the catch block.
     */
    private AdListener listener;

    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        Logger.i(TAG + " Init network called!!");
        // The lock is class-wide. If the SDK is missing, only sdkEnabled logs, and nothing is
        // stored.
        synchronized (LeadboltNetwork.class) {
            if (isInitialized) {
                Logger.i(TAG + " Network already initialized !");
            } else if (sdkEnabled()) {
                adNetworkInfo = info;
                this.context = context;
                if (adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey("ApiKey")) {
                    String apiKey = (String) adNetworkInfo.getCustomData().get("ApiKey");
                    try {
                        // Auto-caching lets the SDK prepare ads on its own, so isAdReady can
                        // already be true at the first cacheAd.
                        AppTracker.startSession(context, apiKey, AppTracker.ENABLE_AUTO_CACHE);
                        listener = new AdListener();
                        AppTracker.setModuleListener(listener);
                        Logger.i(TAG + " Network initialized !");
                        // Set only after the session and listener are in place. A throw leaves it
                        // false so init can be retried.
                        isInitialized = true;
                    } catch (Throwable t) {
                        Logger.printStackTrace(TAG + " SDK Init error or SDK error", t);

                    }
                } else {
                    Logger.i(TAG + " Init Configurations Error !");
                }
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Method to check if Leadbolt SDK is present in the project or not.
     *
     * @return
     */
    private boolean sdkEnabled() {
        boolean enabled = true;
        try {
            Class.forName("com.apptracker.android.track.AppTracker");
        } catch (Throwable e) {
            Logger.e(TAG + " SDK not found");
            enabled = false;

        }
        return enabled;
    }

    /**
     * 1) Set the adConfig
     * 2) Inform the AdManager about failure
     *
     * @param config
     * @param callbacks
     */
    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Logger.i(TAG + " cache Ad called !");
        try {
            // A config that is not equal to the one holding the lock is refused while the lock is
            // held.
            if (adConfig != null && !config.equals(adConfig)) {
                callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
            } else {
                if (adConfig == null) {
                    adConfig = config.clone();
                }
                String type = "video";
                // INTERSTITIAL maps to the "inapp" module, and every other format maps to "video".
                if (AdFormat.INTERSTITIAL == config.adFormat) {
                    type = "inapp";
                }
                // The listener reports against the caller's config, not the stored clone. showAd
                // does not update it, so display and close reports use the config from the latest
                // cacheAd.
                listener.setAdConfig(config);
                // A ready ad succeeds at once with 0.0. Nothing is left pending, and isTimedOut
                // stays set.
                if (AppTracker.isAdReady(type)) {
                    callbacks.onSuccess(0.0);
                } else {
                    callback = callbacks;
                    // The callback and flag are set before the load starts, so a cached or failed
                    // event fired during loadModuleToCache finds them ready.
                    isTimedOut = false;
                    AppTracker.loadModuleToCache(context, type);
                }

            }
        } catch (Throwable e) {
            // Any throw, such as a null listener before init, frees the lock and cancels any
            // pending result before reporting failure.
            adConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + e.getMessage(), e);
            callbacks.onFailure("Cache ad Failed");
        }

    }


    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.i(TAG + " Show ad called !");
        try {
            if (adConfig != null && !config.equals(adConfig)) {
                failureCallback.onFailure("Fetch ad Failed. Wrong AdConfig.");
            } else {
                if (adConfig == null) {
                    adConfig = config.clone();
                }
                String type = "video";
                if (AdFormat.INTERSTITIAL == config.adFormat) {
                    type = "inapp";
                }

                if (AppTracker.isAdReady(type)) {
                    // loadModule displays the ready module, and the display is reported through
                    // onModuleLoaded.
                    AppTracker.loadModule(context, type);
                } else {
                    Logger.i(TAG + " No ad is currently available !");
                    // requestFailed also frees the lock, so a later request with another config
                    // can proceed.
                    requestFailed("Show ad failed", failureCallback);
                }
            }

        } catch (Throwable e) {
            requestFailed("Show ad failed", failureCallback);
        }


    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
    }


    @Override
    public void adClosed(AdConfig adConfig) {
        //handled internally
    }


    /**
     * Set the adConfig to null
     *
     * @param failureCallback
     */
    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> failureCallback) {
        adConfig = null;
        failureCallback.onFailure(message);
    }

    /**
     * Claims the lock the same way cacheAd does, and keeps it when no ad is ready. The failure at
     * the end is reached only after an exception.
     */
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign,String> callbacks) {
        try {
            if (adConfig != null && !config.equals(adConfig)) {
                callbacks.onFailure("Fetch ad Failed. Wrong AdConfig.");
                return;
            } else {
                if (adConfig == null) {
                    adConfig = config.clone();
                }
                String type = "video";
                if (AdFormat.INTERSTITIAL == config.adFormat) {
                    type = "inapp";
                }

                if (AppTracker.isAdReady(type)) {
                    callbacks.onSuccess(null);
                    return;
                } else {
                    Logger.i(TAG + " No ad is currently available !");
                    callbacks.onFailure("No ad is currently available !");
                    return;
                }
            }

        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }
        callbacks.onFailure("No ad is currently available !");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }


    /**
     * Set the adConfig to null so that fetching can be retried by app
     *
     * @param adConfig
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Setting the flag makes a late cached or failed event for this load be ignored, and
        // clearing adConfig frees the lock.
        isTimedOut = true;
        Logger.i(TAG + " Time Out In Fetching Ad");
        this.adConfig = null;


    }


    @Override
    public double getAdVC(AdConfig adConfig) {
        // No reward is ever offered, because rewarded configs are rejected by supportsAdConfig.
        return 0;
    }


    /**
     * Checks if config supports interstitial or non-rewarded video
     *
     * @param config
     * @return Boolean telling if the network supports the ad type
     */
    @Override
    public boolean supportsAdConfig(AdConfig config) {
        // Rejects branding, banner and every rewarded interstitial or video.
        return !(AdFormat.BRANDING == config.adFormat ||
                (AdFormat.INTERSTITIAL == config.adFormat && config.isRewarded) ||
                (AdFormat.VIDEO == config.adFormat && config.isRewarded) ||
                AdFormat.BANNER == config.adFormat);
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
        return true;
    }

    private class AdListener implements AppModuleListener {
        /**
         * Config set by cacheAd and used for every AdManager report. It is null until the first
         * cacheAd.
         */
        private AdConfig config;

        void setAdConfig(AdConfig newConfig) {
            config = newConfig;
        }

        @Override
        public void onModuleCached(String placement) {
            Logger.i(TAG + " Ad Received");
            // Only a pending request is settled, and setting the flag first ensures it is settled
            // once.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);

            }
        }

        @Override
        public void onModuleLoaded(String placement) {
            Logger.i(TAG + " Ad Displayed");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void onModuleClicked(String placement) {

        }

        @Override
        public void onModuleClosed(String placement, boolean completed) {
            Logger.i(TAG + " Ad Closed " + placement);
            // A completed ad is reported as completed, then every ad as closed. The lock is
            // released either way.
            if (completed) {
                AdManager.getInstance().adCompleted(config, adNetworkInfo);
            }
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            adConfig = null;

        }

        @Override
        public void onModuleFailed(String location, String error, boolean isCache) {
            Logger.i(TAG + " Ad Load Failed " + error);
            // A module that fails to show is reported as closed and releases the lock. After a
            // timeout or an earlier result, a caching failure is only logged and the lock is left
            // as it is.
            if (!isCache) {
                AdManager.getInstance().adClosed(config, adNetworkInfo);
                adConfig = null;
            } else if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad load failed " + error);
                adConfig = null;
            }
        }
    }

}
