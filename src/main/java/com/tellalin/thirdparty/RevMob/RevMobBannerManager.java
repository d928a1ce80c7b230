/*
 * Caches a RevMob banner for a screen's placement, places it in the first container of the
 * BannerUnit on the UI thread, and reports the result once. getPlacement turns the AdConfig into a
 * placement name using optional screen mapping JSON from the network's custom data. The manager
 * keeps one banner and one bound config, revMobAdConfig. While a banner exists, loadBanner answers
 * at once; it rejects other configs until destroyBanner or notifyCachingTimeout releases the
 * binding. isTimedOut is shared by the cache listener and the timeout, so at most one of them
 * reports.
 */
package com.tellalin.thirdparty.RevMob;

import android.app.Activity;
import android.text.TextUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.List;

import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ads.banner.RMBannerView;

/**
 * Handles Caching and Showing of the Banner Ads
 *
 */

public class RevMobBannerManager {

    private static final String TAG = RevMobBannerManager.class.getName();
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    private AdNetworkInfo adNetworkInfo;
    private boolean isTimedOut;
    private AdConfig revMobAdConfig;
    /**
     * The single banner placed in the container. While it is non-null, loadBanner answers success
     * without a new request.
     */
    private RMBannerView banner = null;
    /**
     * Kept so that the UI-thread code run after loading uses the unit of the latest load.
     */
    private BannerUnit bannerUnit;

    public RevMobBannerManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    /**
     * Reads the custom data entry as JSON text mapping screen names to per-screen JSON. For
     * example, with screenName "home", the entry {"non_incent":1,"network_screen":" lobby "} gives
     * "lobby". No entry, bad JSON, or a blank network_screen falls back to "home". A missing
     * non_incent, or any value other than 1, gives "", which loadBanner treats as invalid.
     */
    private String getPlacement(AdConfig adConfig) {
        String placement = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject((String) adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    jsonObject = new JSONObject(mapData);
                    int nonIncent = jsonObject.optInt("non_incent");
                    if (nonIncent != 1) {
                        Logger.d(TAG + " Failed.Requesting rewarded banner from RevMob.");
                        // Returns before the fallback below, so the empty name reaches the caller.
                        return placement;
                    } else {
                        placement = jsonObject.optString("network_screen", "").trim();
                    }
                }
            } catch (Exception ex) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", ex);
            }
        }
        if (placement.length() == 0) {
            placement = adConfig.screenName;
        }
        return placement;
    }

    public void loadBanner(final AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign,  String> callbacks, final Activity act) {
        Logger.d(TAG + " Load banner called !");
        try {
            final String placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                callbacks.onFailure("Fetch Ad Failed. Invalid AdConfig");
            } else if (revMobAdConfig != null && !adConfig.equals(revMobAdConfig)) {
                callbacks.onFailure("Wrong AdConfig");
            } else {
                // Initializing adCOnfig if it is null.
                if (revMobAdConfig == null) {
                    revMobAdConfig = adConfig.clone();
                }
                // A banner already in place counts as success for a matching config, without
                // reloading or reattaching it.
                if (banner != null) {
                    callbacks.onSuccess(null);
                } else {
                    // Overwritten on each load. The cache listener reads this field when it
                    // answers, so the latest load's callbacks receive the result.
                    callback = callbacks;
                    this.bannerUnit = bannerUnit;
                    Rm.cacheBanner(placement, new RmListener.Cache() {
                        @Override
                        public void onRmAdReceived() {
                            Logger.d(TAG + " Banner Loaded !");
                            // If the banner is not loaded, nothing is reported from here, and the
                            // timeout ends the request. A banner after the timeout is not taken.
                            if (!isTimedOut && Rm.isBannerLoaded(placement)) {
                                // getBanner is called only while not timed out, and its display
                                // events are only logged.
                                banner = (RMBannerView) Rm.getBanner(act, placement, new RmListener.Get() {

                                    @Override
                                    public void onRmAdFailed(String error) {
                                    }

                                    @Override
                                    public void onRmAdDisplayed() {
                                        Logger.d(TAG + " Banner Displayed");
                                    }

                                    @Override
                                    public void onRmAdDismissed() {
                                    }

                                    @Override
                                    public void onRmAdClicked() {
                                    }
                                });
                                // Checked again after getBanner before claiming the answer, so a
                                // timeout that arrived meanwhile still wins.
                                if (!isTimedOut) {
                                    isTimedOut = true;
                                    act.runOnUiThread(new Runnable() {
                                        public void run() {
                                            List<TellalinBannerView> containerList = RevMobBannerManager.this.bannerUnit.getContainerList();
                                            // Runs later on the UI thread, so it reads whatever
                                            // unit is saved on the manager at that time.
                                            if (containerList.size() > 0) {
                                                TellalinBannerView container = containerList.get(0);
                                                // Any view already in the container is removed
                                                // first, so the container holds only this banner.
                                                if (container.getChildAt(0) == null) {
                                                    container.addView(banner);
                                                } else {
                                                    container.removeView(container.getChildAt(0));
                                                    container.addView(banner);
                                                }
                                                banner.show();
                                                callback.onSuccess(null);
                                            } else {
                                                // With no container, the banner is released and the
                                                // binding cleared, and no callback is made on this
                                                // path.
                                                destroyBanner();
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onRmAdNotReceived(String error) {
                            Logger.d(TAG + " onError !! " + error);
                            if (!isTimedOut) {
                                isTimedOut = true;
                                callback.onFailure("Banner Load Failed ! " + error);
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Releases any banner and the binding on the UI thread,
                                        // the same thread the success path uses for view work.
                                        destroyBanner();
                                    }
                                });
                            }
                        }
                    });
                    // Reset after the request is issued, and cacheBanner results check it before
                    // reporting.
                    isTimedOut = false;
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Load banner failed", e);
            // Returns the manager to its empty state so the next load starts fresh.
            banner = null;
            revMobAdConfig = null;
            callbacks.onFailure("Banner Loading Failed");
        }
    }

    /**
     * Releases the banner, if any, and the binding.
     */
    public void destroyBanner() {
        if (null != banner) {
            banner.release();
            banner = null;
        }
        revMobAdConfig = null;
    }

    public void notifyCachingTimeout() {
        Logger.e(TAG + " Time Out In Fetching Banner");
        isTimedOut = true;
        // Releases the binding but keeps any banner already created, so a later load may answer
        // from it.
        revMobAdConfig = null;
    }
}
