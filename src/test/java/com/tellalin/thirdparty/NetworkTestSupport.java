package com.tellalin.thirdparty;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Shared by the adapters' tests: AdManager's answers, its caching timeout and the amounts it hears. */
final class NetworkTestSupport {

    static final String SCREEN = "BheemDiwaliFireWorks";

    private NetworkTestSupport() {
    }

    static final class Result<T> implements Callbacks.WithSuccessAndFailure<T, String> {
        boolean succeeded;
        T value;
        String failure;

        @Override
        public void onSuccess(T success) {
            succeeded = true;
            value = success;
        }

        @Override
        public void onFailure(String message) {
            failure = message;
        }
    }

    /** AdManager.cacheAd, with the posted answers run. */
    static Result<Double> cache(AdConfig adConfig) {
        Result<Double> result = new Result<>();
        AdManager.getInstance().cacheAd(adConfig, result);
        ShadowLooper.idleMainLooper();
        return result;
    }

    static Result<AdCampaign> loadBanner(AdConfig adConfig, BannerUnit unit) {
        Result<AdCampaign> result = new Result<>();
        AdManager.getInstance().loadBanner(adConfig, unit, result);
        ShadowLooper.idleMainLooper();
        return result;
    }

    /** AdManager's caching timeout; at 0 it runs before any answer that a network posts. */
    static void cachingTimeout(long ms) {
        ReflectionHelpers.setField(AdManager.getInstance(), "cachingTimeoutMs", ms);
    }

    /** The amount of the last adGratified that AdManager heard. */
    static double lastGratifiedAmount() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TellalinAds")) {
            if (item.msg.contains(" adGratified:")) {
                last = item.msg;
            }
        }
        return Double.parseDouble(last.substring(last.lastIndexOf(' ') + 1));
    }
}
