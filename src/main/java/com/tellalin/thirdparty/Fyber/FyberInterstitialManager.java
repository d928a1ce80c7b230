/*
 * Caches one Fyber interstitial at a time as an Intent and shows it by launching FyberActivity
 * with the ad config and network info. fetchAd holds the manager for one config in fyberAdConfig
 * and posts an InterstitialRequester request to the UI thread. AdRequestCallback stores the
 * returned Intent and reports to cacheCallback unless isTimedOut is set. A timeout, a failed
 * request or a failed show clears fyberAdConfig, freeing the manager for another config.
 * checkAdAvailable and showAd both need a stored intent and a config equal to fyberAdConfig, so
 * fetchAd must succeed for that config first.
 */
package com.tellalin.thirdparty.Fyber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.thirdparty.FyberActivity;
import com.tellalin.thirdparty.FyberNetwork;

@Keep
public class FyberInterstitialManager extends FyberNetwork {

    public static final String TAG = FyberInterstitialManager.class.getName();
    /**
     * Cleared when a request is started; set by the first result, a timeout or a fetch exception,
     * so cacheCallback hears at most one outcome per request.
     */
    private boolean isTimedOut;
    /**
     * The cached ad; non-null means an ad is ready to show.
     */
    private Intent intent;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Replaced by each fetchAd that sends a request; the request callbacks read this field, so the
     * newest requester hears the result.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> cacheCallback;
    private Callbacks.WithOnlyFailure<String> showfailCallback;
    /**
     * The config the manager is held for; null means any config may fetch.
     */
    private AdConfig fyberAdConfig;

    public FyberInterstitialManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * Setting null also frees the held config, so a stale config does not block other configs.
     */
    public void setIntent(Intent intent) {
        this.intent = intent;
        if (intent == null) {
            fyberAdConfig = null;
        }
    }

    public void fetchAd(AdConfig adConfig,
                        Callbacks.WithSuccessAndFailure<Double, String> callbacks, Context context) {

        Logger.d(TAG + " Cache Ad Called");
        try {

            // While a config is held, a fetch for a different config fails at once. An equal
            // config with a cached intent succeeds without a new request, and a cached intent
            // that came after a timeout freed its config goes to this config.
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
                // Stored before the request so the result callbacks, which read this field, reach
                // this caller.
                this.cacheCallback = callbacks;
                AdRequestCallback interstitialRequestCallback = new AdRequestCallback();
                performRequest(interstitialRequestCallback, context);
                isTimedOut = false;
            }
        } catch (Exception e) {
            Logger.printStackTrace(TAG + " Cache Ad Failed", e);
            // Marks the request done so a late result from it is not reported after this failure.
            isTimedOut = true;
            callbacks.onFailure("Ad Caching Failed");
            fyberAdConfig = null;
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback, Context context) {

        Logger.d(TAG + " Play Ad Called");
        showfailCallback = callback;
        // Example: after a fetch for config A stored an intent, showAd(A) launches FyberActivity.
        // showAd(B) fails with "Ad Not Available !" and also drops the cached intent and config A.
        if (fyberAdConfig != null && fyberAdConfig.equals(adConfig) && intent != null) {
            try {
                // This local intent shadows the cached field, and a successful launch leaves the
                // field set.
                Intent intent = new Intent(context, FyberActivity.class);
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

    private void performRequest(final AdRequestCallback adRequestCallback, final Context context) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Exceptions thrown here are caught inside the runnable, not by fetchAd's
                    // catch, so they reach cacheCallback.
                    InterstitialRequester.create(adRequestCallback).request(context);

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
        // Drops the cached ad as well as the config, so after any show failure a new fetch is
        // needed.
        intent = null;
        fyberAdConfig = null;
        showfailCallback.onFailure(message);

    }

    private class AdRequestCallback implements RequestCallback {

        AdRequestCallback() {
        }

        /**
         * The intent is stored before the flag check, so an ad that arrives after a timeout is
         * still cached, though no success is reported.
         */
        @Override
        public void onAdAvailable(Intent intent) {
            // Advertisement is ready
            setIntent(intent);
            if (!isTimedOut) {
                isTimedOut = true;
                FyberInterstitialManager.this.cacheCallback.onSuccess(0D);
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


    }


}
