/*
 * Caches one Fyber rewarded video at a time as an Intent, shows it through FyberActivity, and
 * passes the coins reported for it to AdManager. fetchAd holds the manager for one config in
 * fyberAdConfig and posts to the UI thread a RewardedVideoRequester request with a
 * VirtualCurrencyRequester attached. One AdRequestCallback serves both requesters. Ad results
 * reach cacheCallback at most once per request, guarded by isTimedOut. Currency results go to
 * AdManager.adGratified on success or to requestFailed on error. A timeout, a failed request or a
 * failed show frees the config for another caller.
 */
package com.tellalin.thirdparty.Fyber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.thirdparty.FyberActivity;
import com.tellalin.thirdparty.FyberNetwork;

public class FyberVideoAdManager extends FyberNetwork {

    public static final String TAG = FyberVideoAdManager.class.getName();
    /**
     * Cleared when a request is started; set by its first ad result, a timeout or a fetch
     * exception. Currency callbacks do not read it.
     */
    private boolean isTimedOut;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Replaced by each fetchAd that sends a request, so the newest caller hears the ad result.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> cacheCallback;
    private Callbacks.WithOnlyFailure<String> showfailCallback;
    /**
     * The cached video; non-null means showAd and checkAdAvailable can succeed for the held
     * config.
     */
    private Intent intent;
    /**
     * The config the manager is held for; null means free, and any config may fetch.
     */
    private AdConfig fyberAdConfig;

    public Intent getIntent() {
        return intent;
    }

    /**
     * Setting null also frees the held config, so no config stays held without an ad.
     */
    public void setIntent(Intent intent) {
        this.intent = intent;
        if (intent == null) {
            fyberAdConfig = null;
        }
    }

    public FyberVideoAdManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks, Context context) {

        Logger.d(TAG + " Cache Ad Called");
        try {
            // A different config fails while one is held. An equal config with a cached intent
            // succeeds with 0, and a cached intent that came after a timeout freed its config goes
            // to this config.
            if (fyberAdConfig != null && !fyberAdConfig.equals(adConfig)) {
                callbacks.onFailure("Ad Caching Failed");
            } else if (intent != null) {
                Logger.d(TAG + " Ad is cached since last call !!");
                fyberAdConfig = adConfig.clone();
                callbacks.onSuccess(0D);
            } else {
                // A repeated fetch for the held config keeps it; only a free manager takes the new
                // one.
                if (fyberAdConfig == null) {
                    fyberAdConfig = adConfig.clone();
                }
                this.cacheCallback = callbacks;
                // The callback keeps the caller's adConfig, not the held clone, and reports
                // rewards against it.
                AdRequestCallback videoRequestCallback = new AdRequestCallback(adConfig);
                performRequest(videoRequestCallback, context);
                isTimedOut = false;

            }

        } catch (Throwable e) {
            // Marks the request done so a late result is not reported after this failure.
            isTimedOut = true;
            callbacks.onFailure("Ad Caching Failed");
            fyberAdConfig = null;
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback, Context context) {
        Logger.d(TAG + " Play Ad Called");
        showfailCallback = callback;
        // Example: with a video cached for config A, showAd(A) launches FyberActivity. showAd(B)
        // fails with "Ad Not Available !" and also drops the cached video and config A.
        if (fyberAdConfig != null && fyberAdConfig.equals(adConfig) && intent != null) {
            try {
                Intent intent = new Intent(context, FyberActivity.class);
                // FyberActivity gets the config and network info as extras; the local intent
                // shadows the cached field, which stays set after launch.
                intent.putExtra("adRequestInfo", adConfig);
                intent.putExtra("network", adNetworkInfo);
                context.startActivity(intent);
            } catch (Throwable e) {
                Logger.printStackTrace(TAG + " Play Ad Failed", e);
                requestFailed("Play Ad Failed !");
            }
        } else {
            requestFailed("Ad Not Available !");
        }
    }

    public boolean checkAdAvailable(AdConfig adConfig) {
        try {
            // The same test as showAd, without changing any state.
            if (intent != null && fyberAdConfig != null && fyberAdConfig.equals(adConfig)) {
                return true;
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return false;
    }

    private VirtualCurrencyRequester getVirtualCurrencyRequester(final AdRequestCallback requestCallback) {

        // The user is not notified on a reward; the reward reaches the app only through onSuccess
        // below.
        return VirtualCurrencyRequester
                .create(requestCallback)
                .notifyUserOnReward(false);
    }

    /*
        Here is where we go to Fyber to fetch an advertisement
     */
    private void performRequest(final AdRequestCallback adRequestCallback, final Context context) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The same callback object receives both the video outcome and the currency
                    // outcome of this request.
                    RewardedVideoRequester.create(adRequestCallback)
                            .withVirtualCurrencyRequester(getVirtualCurrencyRequester(adRequestCallback))
                            .request(context);

                } catch (Throwable e) {
                    cacheCallback.onFailure("Ad Caching Failed");
                    fyberAdConfig = null;
                }
            }
        });
    }

    public void notifyCachingTimeout() {
        // Stops the pending request from reporting and frees the held config; the cached intent is
        // left as is.
        isTimedOut = true;

        Logger.e(TAG + " Time Out In Fetching Ad");
        fyberAdConfig = null;
    }

    private void requestFailed(final String message) {
        // Reached from a show failure and from a currency error. Both drop the cached video and
        // the config before showfailCallback is called.
        intent = null;
        fyberAdConfig = null;
        showfailCallback.onFailure(message);
    }


    /**
     * Registered with both requesters. Its adConfig is the one passed to the fetch that created
     * it, so rewards are credited to that config.
     */
    private class AdRequestCallback implements RequestCallback, VirtualCurrencyCallback {
        private AdConfig adConfig;

        AdRequestCallback(AdConfig config) {
            adConfig = config;

        }

        /**
         * The intent is stored before the flag check, so a video that arrives after a timeout is
         * still cached, though no success is reported.
         */
        @Override
        public void onAdAvailable(final Intent intent) {
            // Advertisement is ready
            setIntent(intent);
            if (!isTimedOut) {
                isTimedOut = true;
                cacheCallback.onSuccess(0D);
            }
        }

        @Override
        public void onAdNotAvailable(final AdFormat adFormat) {
            // advertisement is not available at this moment.
            Logger.d(TAG + " " + adFormat.name() + " Not available");
            // Only the first outcome frees the config; after a timeout it was already cleared.
            if (!isTimedOut) {
                isTimedOut = true;
                cacheCallback.onFailure("No Ad Available");
                fyberAdConfig = null;
            }

        }

        @Override
        public void onRequestError(final RequestError requestError) {
            // an error was received for this request
            Logger.d(TAG + " Something went wrong with the request: " + requestError.getDescription());
            if (!isTimedOut) {
                isTimedOut = true;
                cacheCallback.onFailure("No Ad Available");
                fyberAdConfig = null;
            }
        }

        @Override
        public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
            // Currency errors ignore isTimedOut and go through the show-failure path, clearing any
            // cached video.
            Logger.d(TAG + " " + virtualCurrencyErrorResponse.getErrorMessage());
            requestFailed(virtualCurrencyErrorResponse.getErrorMessage());

        }

        @Override
        public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
            Logger.d(TAG + " onRewardedVideoCompleted. Rewarded amount: " + virtualCurrencyResponse.getDeltaOfCoins());
            // Each currency success reports its coin delta for this callback's config, whatever
            // the isTimedOut flag or the held config is.
            AdManager.getInstance().adGratified(adConfig, virtualCurrencyResponse.getDeltaOfCoins(), adNetworkInfo);
        }
    }
}
