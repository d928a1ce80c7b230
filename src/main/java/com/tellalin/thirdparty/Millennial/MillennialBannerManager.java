/*
 * Loads Millennial inline banners into the first container view of a BannerUnit, one request per
 * AdConfig, and reports each outcome once through the caller's callbacks. loadBanner creates an
 * InlineAd with its own BannerListener. That listener either reports failure, or reports success
 * and records the ad in bannerMap. A bannerMap entry then blocks further loads for that config
 * until destroyBanner removes it. notifyCachingTimeout marks the pending listener so that a result
 * arriving later is ignored.
 */
package com.tellalin.thirdparty.Millennial;

import com.millennialmedia.InlineAd;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

public class MillennialBannerManager {

    private static final String TAG = MillennialBannerManager.class.getName();
    /**
     * Holds ads that loaded successfully. An entry means the config already has a banner, so
     * loadBanner refuses another.
     */
    private Map<AdConfig, InlineAd> bannerMap = new HashMap<AdConfig, InlineAd>();
    /**
     * Listeners of requests issued per config, looked up by notifyCachingTimeout. An entry is
     * added only once request() returns without throwing.
     */
    private Map<AdConfig, BannerListener> listenerMap = new HashMap<AdConfig, BannerListener>();


    public void loadBanner(AdConfig config, BannerUnit unit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks, String placementId) {
        Logger.i(TAG + " Load Banner called !");
        // For example, a second loadBanner with the same config after a success fails at once with
        // no new request. A second call while the first is still pending gets past this check,
        // since bannerMap is filled only on success.
        if (bannerMap.get(config) != null) {
            callbacks.onFailure(" Banner Already showing");
        } else {
            // Each listener answers the callbacks of its own load.
            BannerListener listener = new BannerListener(config, callbacks);
            InlineAd inlineAd;
            try {
                // Throws if the unit has no containers, and the catch below turns that into a
                // failure callback.
                TellalinBannerView bannerView = unit.getContainerList().get(0);
                inlineAd = InlineAd.createInstance(placementId, bannerView);
                inlineAd.setListener(listener);
                InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(getBannerSize(config));
                inlineAd.request(inlineAdMetadata);
                listenerMap.put(config, listener);
            } catch (Throwable e) {
                Logger.printStackTrace(TAG + " Load banner failed", e);
                listenerMap.remove(config);
                callbacks.onFailure("Banner Caching Failed");
            }
        }
    }

    private class BannerListener implements InlineAd.InlineListener {
        private final AdConfig config;
        private final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
        /**
         * Set by the first result or by a timeout, so the caller hears at most one outcome per
         * request.
         */
        private boolean isTimedOut;

        BannerListener(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
            this.config = config;
            this.callback = callback;
        }

        @Override
        public void onRequestSucceeded(InlineAd inlineAd) {
            Logger.i(TAG + " Banner Fetched !");
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(null);
                // The map is filled after onSuccess, so a loadBanner issued from inside the
                // success callback still sees no banner for this config.
                bannerMap.put(config, inlineAd);
            }
        }

        @Override
        public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus) {
            if (!isTimedOut) {
                Logger.i(TAG + " Banner load failed " + inlineErrorStatus.getDescription());
                isTimedOut = true;
                callback.onFailure("Banner Load Failed " + inlineErrorStatus.getDescription());
            }
        }

        @Override
        public void onClicked(InlineAd inlineAd) {

        }

        @Override
        public void onResize(InlineAd inlineAd, int width, int height) {

        }

        @Override
        public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize) {

        }

        @Override
        public void onExpanded(InlineAd inlineAd) {

        }

        @Override
        public void onCollapsed(InlineAd inlineAd) {

        }

        @Override
        public void onAdLeftApplication(InlineAd inlineAd) {
            // Leaving the app drops the banner and listener entries, which lets the next
            // loadBanner for this config request a fresh ad.
            destroyBanner(config);
        }
        void notifyTimeout() {
            isTimedOut = true;
        }
    }

    /**
     * Returns the first size, in the order written, whose height and width both fit within sHeight
     * and sWidth. BANNER is tested first, so any config at least as large as BANNER gets BANNER,
     * and the later sizes are reached only when one dimension is below BANNER's. If nothing fits,
     * SMART_BANNER is returned anyway.
     */
    private InlineAd.AdSize getBannerSize(AdConfig adConfig) {
        int height = adConfig.sHeight;
        int width = adConfig.sWidth;
        if (height >= InlineAd.AdSize.BANNER.height && width >= InlineAd.AdSize.BANNER.width)
            return InlineAd.AdSize.BANNER;
        if (height >= InlineAd.AdSize.FULL_BANNER.height && width >= InlineAd.AdSize.FULL_BANNER.width)
            return InlineAd.AdSize.FULL_BANNER;
        if (height >= InlineAd.AdSize.LARGE_BANNER.height && width >= InlineAd.AdSize.LARGE_BANNER.width)
            return InlineAd.AdSize.LARGE_BANNER;
        if (height >= InlineAd.AdSize.LEADERBOARD.height && width >= InlineAd.AdSize.LEADERBOARD.width)
            return InlineAd.AdSize.LEADERBOARD;
        if (height >= InlineAd.AdSize.MEDIUM_RECTANGLE.height && width >= InlineAd.AdSize.MEDIUM_RECTANGLE.width)
            return InlineAd.AdSize.MEDIUM_RECTANGLE;
        if (height >= InlineAd.AdSize.SMART_BANNER.height && width >= InlineAd.AdSize.SMART_BANNER.width)
            return InlineAd.AdSize.SMART_BANNER;
        return InlineAd.AdSize.SMART_BANNER;
    }

    public void destroyBanner(AdConfig config) {
        // Nothing is removed while a request is still pending, since only a loaded banner has a
        // bannerMap entry.
        if (bannerMap.get(config) != null) {
            Logger.i(TAG + " Banner destroyed");
            bannerMap.remove(config);
            listenerMap.remove(config);
        }
    }

    public void notifyCachingTimeout(AdConfig config) {
        Logger.e(TAG + " Time Out In Fetching Banner");
        // Expects a listener entry for this config, left by a loadBanner whose request was issued.
        listenerMap.get(config).notifyTimeout();
    }
}
