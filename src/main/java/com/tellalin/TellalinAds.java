/*
 * Static entry points the app calls into the ad SDK, each forwarding to the AdManager singleton.
 * start has to run first, because caching and showing find no network until it has. The nested
 * classes group the interstitial calls, which build an AdConfig from the screen name and the
 * reward flag, and the debugging query.
 */
package com.tellalin;

import android.app.Activity;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

/**
 * The SDK's facade for the app.
 */
public final class TellalinAds {

    private TellalinAds() {
    }

    /** Starts the SDK: the networks in its settings are created and initialised with the activity. */
    public static void start(Activity activity) {
        AdManager.getInstance().initialize(activity);
    }

    public static final class Interstitial {

        private Interstitial() {
        }

        public static void cacheRewarded(String screenName) {
            // All rewarded interstitial requests for one screen build equal AdConfigs, so caching
            // and showing with the same screen name reach the same cached ad.
            cache(new AdConfig(AdFormat.INTERSTITIAL, true, screenName));
        }

        public static boolean isAdCached(String screenName, boolean isRewarded) {
            // AdConfig equality makes this a lookup by format, reward flag and screen name. The
            // lookup also drops a cached ad whose network reports it unavailable.
            return AdManager.getInstance().isAdCached(new AdConfig(AdFormat.INTERSTITIAL, isRewarded, screenName));
        }

        public static void showRewarded(String screenName) {
            // The boolean that AdManager returns is not passed on, so the caller cannot tell from
            // this call whether anything was shown.
            AdManager.getInstance().showAd(new AdConfig(AdFormat.INTERSTITIAL, true, screenName));
        }

        private static void cache(final AdConfig adConfig) {
            // The outcome is only logged. On success, the amount is the reward value of the
            // network that cached the ad.
            AdManager.getInstance().cacheAd(adConfig, new Callbacks.WithSuccessAndFailure<Double, String>() {
                @Override
                public void onSuccess(Double amount) {
                    Logger.i("cached " + adConfig + " worth " + amount);
                }

                @Override
                public void onFailure(String message) {
                    Logger.i("not cached " + adConfig + ": " + message);
                }
            });
        }
    }

    public static final class Debugging {

        private Debugging() {
        }

        /** Debugging follows the "debug" flag of the SDK's settings file. */
        public static boolean isEnabled() {
            return AdManager.getInstance().isDebugging();
        }
    }
}
