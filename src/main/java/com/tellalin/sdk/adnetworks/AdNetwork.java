/*
 * Declares the calls every network adapter answers, so AdManager can drive each network in the
 * same way. It initialises the adapter with its AdNetworkInfo, asks whether the adapter supports a
 * config, caches an ad and receives its reward value as a Double, then checks or shows the cached
 * ad. Afterwards it tells the adapter of closes and caching timeouts. Failures come back as String
 * messages through the Callbacks types, and banner calls take a BannerUnit of containers.
 */
package com.tellalin.sdk.adnetworks;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * What AdManager asks of each network's adapter.
 */
public interface AdNetwork {

    void initNetwork(Context context, AdNetworkInfo adNetworkInfo);

    boolean isInitialised();

    AdNetworkInfo getAdNetworkInfo();

    boolean supportsAdConfig(AdConfig adConfig);

    void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks);

    void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks);

    void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback);

    void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback);

    void adClosed(AdConfig adConfig);

    void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit,
                      Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks);

    void destroyBannerAd(AdConfig adConfig);

    void notifyCachingTimeout(AdConfig adConfig);

    double getAdVC(AdConfig adConfig);

    boolean isTellalinNetwork();

    boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached);
}
