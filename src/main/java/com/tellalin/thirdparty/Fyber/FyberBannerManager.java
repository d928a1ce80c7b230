/*
 * Requests Fyber banner views on the activity's UI thread. When a banner loads, it goes into the
 * first TellalinBannerView of the unit's container list and success is reported. loadBanner checks
 * adMap first, so a config with a stored banner succeeds without a new request. Each listener's
 * first result and notifyCachingTimeout share that listener's isTimedOut flag, so whichever comes
 * first decides. destroyBanner and onAdLeftApplication clear the stored banner, so the next load
 * for that config sends a new request.
 */
package com.tellalin.thirdparty.Fyber;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.fyber.ads.banners.BannerAd;
import com.fyber.ads.banners.BannerAdListener;
import com.fyber.ads.banners.BannerAdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads Fyber banners and keeps each loaded banner in adMap under its AdConfig. Each load has its
 * own listener, with its callback and isTimedOut flag, and listenerMap keeps the latest listener of
 * each AdConfig for its caching timeout.
 */
@Keep
public class FyberBannerManager {

    public static final String TAG = FyberBannerManager.class.getName();
    /**
     * Holds at most one banner per config, and only onAdLoaded fills it; any entry makes
     * loadBanner succeed at once.
     */
    private Map<AdConfig, BannerAd> adMap = new HashMap<AdConfig, BannerAd>();
    /**
     * Overwritten on each load that sends a request, so a timeout reaches only the newest listener
     * of a config.
     */
    private Map<AdConfig, FyberListener> listenerMap = new HashMap<AdConfig, FyberListener>();

    public void loadBanner(final AdConfig config, final BannerUnit unit, final Callbacks.WithSuccessAndFailure<AdCampaign,
            String> callbacks, final Context context) {

        Logger.d(TAG + " Cache Ad Called");

        // context must be an Activity. The cast is outside the try, so any other Context throws
        // here and no callback is made.
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    FyberListener listener = new FyberListener(unit, config, callbacks);
                    BannerAd adUnit = adMap.get(config);

                    if (adUnit != null) {
                        // A stored banner counts as success with a null campaign; it is not
                        // attached to the containers again here.
                        callbacks.onSuccess(null);
                    } else {

                        BannerAdView bannerAdView = new BannerAdView(activity).withListener(listener);
                        // The listener needs this view, not the BannerAd it is handed, to add it
                        // to a container in onAdLoaded.
                        listener.setFyberBanner(bannerAdView);
                        bannerAdView.load();
                        // The listener only delivers a result while its flag is false. It is kept
                        // so that the caching timeout can close it.
                        listenerMap.put(config, listener);
                    }


                } catch (Throwable e) {
                    Logger.printStackTrace(TAG + " Load banner failed", e);
                    callbacks.onFailure(" Ad Caching Failed");
                }
            }
        });
    }

    public void destroyBanner(AdConfig adConfig) {
        // A config with no stored banner is a no-op; its listenerMap entry stays either way.
        BannerAd unit = adMap.get(adConfig);
        if (unit == null) {
            return;
        } else {

            unit.destroy();
            adMap.remove(adConfig);
        }
    }

    /**
     * Marks the config's banner load as timed out, so its later results are ignored.
     */
    public void notifyCachingTimeout(AdConfig adConfig) {

        FyberListener listener = listenerMap.get(adConfig);
        if (listener != null) {
            listener.isTimedOut = true;
        }

        Logger.e(TAG + " Time Out In Fetching Ad");
    }

    /**
     * One per requested banner. isTimedOut acts as a done flag, set by the first result or by the
     * timeout, so callback hears at most one outcome.
     */
    private class FyberListener implements BannerAdListener {

        private BannerUnit bannerUnit;
        private BannerAdView fyberBanner;
        private final AdConfig adConfig;
        private final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
        private boolean isTimedOut;

        FyberListener(BannerUnit unit, AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

            this.bannerUnit = unit;
            this.adConfig = config;
            this.callback = callback;
        }

        @Override
        public void onAdError(BannerAd bannerAd, String error) {

            Logger.d(TAG + " Something went wrong with the request: " + error);
            // Setting the flag here also stops a later onAdLoaded from storing a banner for this
            // request.
            if (!isTimedOut) {

                Logger.d(TAG + " banner load failed " + error);
                isTimedOut = true;
                callback.onFailure("Ad Load Failed " + error);
                if (bannerAd != null) {
                    bannerAd.destroy();
                }
            }
        }

        @Override
        public void onAdLoaded(BannerAd bannerAd) {

            if (!isTimedOut) {
                isTimedOut = true;
                // Stored before the container check, so when there is no container, destroyBanner
                // below finds it and removes it again.
                adMap.put(adConfig, bannerAd);
                List<TellalinBannerView> containerList = bannerUnit.getContainerList();
                // Example: with containers [A, B], the banner goes only into A. If A already has a
                // child, that first child is removed before adding.
                if (containerList.size() > 0) {
                    TellalinBannerView container = containerList.get(0);
                    if (container.getChildAt(0) == null) {
                        container.addView(fyberBanner);
                    } else {
                        container.removeView(container.getChildAt(0));
                        container.addView(fyberBanner);
                    }
                    callback.onSuccess(null);
                } else {
                    destroyBanner(adConfig);
                }
            } else {
                // A banner loaded after the timeout is not used.
                bannerAd.destroy();
            }
        }

        @Override
        public void onAdClicked(BannerAd bannerAd) {

        }

        @Override
        public void onAdLeftApplication(BannerAd bannerAd) {

            Logger.d(TAG + " banner leave app ");

            // Leaving the app ends this banner: it is destroyed and its config freed, so the next
            // loadBanner sends a new request.
            if (bannerAd != null) {
                bannerAd.destroy();
                adMap.remove(adConfig);
            }
        }

        void setFyberBanner(BannerAdView fyberBanner) {

            this.fyberBanner = fyberBanner;
        }
    }

}
