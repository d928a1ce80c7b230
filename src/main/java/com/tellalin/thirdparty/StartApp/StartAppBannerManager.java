/*
 * Loads one StartApp banner into the first container of a BannerUnit and reports the result
 * through a success-or-failure callback. loadBanner creates the Banner with an inner listener
 * whose receive or failure event settles the request, while notifyCachingTimeout and destroyBanner
 * end it from outside. The shared isTimedOut flag lets the listener act on only the first result
 * of a live request.
 */
package com.tellalin.thirdparty.StartApp;

import android.content.Context;
import android.view.View;

import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;

import java.util.List;

/**
 * Helper and manager class for showing
 * and managing StartApp banner.
 */
public class StartAppBannerManager {

    private static final String TAG = StartAppBannerManager.class.getName();
    private final Context context;
    private Banner startAppBanner;
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    private BannerUnit bannerUnit;
    /**
     * True once the current request is settled or abandoned; the listener checks it so a result
     * after a timeout, a failure or destroyBanner is dropped.
     */
    private boolean isTimedOut;

    public StartAppBannerManager(final Context context) {
        this.context = context;
    }

    public void loadBanner(final BannerUnit bannerUnit, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

        Logger.d(TAG + " Load Banner called !");
        // A non-null startAppBanner means a banner is still held. It is cleared by destroyBanner,
        // by a timeout, by a failure, or by a result with no container.
        if (startAppBanner != null) {
            callback.onFailure(" Banner Already showing");
            return;
        }
        this.bannerUnit = bannerUnit;
        Listener listener = new Listener();
        this.callback = callback;
        try {
            startAppBanner = new Banner(context, listener);
            isTimedOut = false;
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Load banner failed", t);
            isTimedOut = true;
            startAppBanner = null;
            callback.onFailure("Banner Caching Failed");
        }
    }

    public void destroyBanner() {
        if (startAppBanner != null) {
            Logger.d(TAG + " Banner destroyed");
            isTimedOut = true;
            startAppBanner = null;
        }
    }

    /**
     * startAppBanner is null when a result with no container dropped it. The flag is set before
     * hiding so that a late result is dropped.
     */
    public void notifyCachingTimeout() {
        Logger.e(TAG + " Time Out In Fetching Banner");
        isTimedOut = true;
        if (startAppBanner != null) {
            startAppBanner.hideBanner();
        }
        startAppBanner = null;
    }

    /**
     * Listeners used by this class.
     */
    private class Listener implements BannerListener {

        @Override
        public void onReceiveAd(View view) {
            Logger.d(TAG + " Banner Fetched");
            if (!isTimedOut) {
                isTimedOut = true;
                List<TellalinBannerView> tellalinBannerViews = bannerUnit.getContainerList();
                // With no container the ad is not shown and startAppBanner is cleared, so the
                // caller gets no callback at all but may call loadBanner again.
                if (tellalinBannerViews.size() > 0) {
                    TellalinBannerView tellalinBannerView = tellalinBannerViews.get(0);
                    // Each container holds one ad view: an existing first child is removed before
                    // the new view is added.
                    if (tellalinBannerView.getChildAt(0) == null) {
                        tellalinBannerView.addView(view);
                    } else {
                        tellalinBannerView.removeView(tellalinBannerView.getChildAt(0));
                        tellalinBannerView.addView(view);
                    }
                    callback.onSuccess(null);
                    // startAppBanner stays set after a successful show, so further loadBanner
                    // calls fail until destroyBanner or notifyCachingTimeout clears it.
                    startAppBanner.showBanner();
                } else {
                    startAppBanner.hideBanner();
                    startAppBanner = null;
                }

            }
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public void onFailedToReceiveAd(View view) {
            if (!isTimedOut) {
                Logger.d(TAG + " Banner load failed ");
                isTimedOut = true;
                startAppBanner = null;
                callback.onFailure("Banner Load Failed ");
            }
        }
    }


}
