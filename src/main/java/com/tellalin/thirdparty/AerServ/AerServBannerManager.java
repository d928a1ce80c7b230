/*
 * Loads AerServ banners on the UI thread and places them in the first TellalinBannerView of a
 * BannerUnit, one banner per AdConfig. loadBanner resolves a placement ID from the screen-mapping
 * JSON or the screen name, and it answers at once if adMap already holds a banner for the config.
 * Otherwise it configures a new banner whose BannerListener is kept in listenerMap. Each listener
 * turns AD_LOADED or AD_FAILED into a single callback answer, guarded by its own isTimedOut flag,
 * which notifyCachingTimeout can also set. destroyBanner kills a stored banner and drops both of
 * its map entries.
 */
package com.tellalin.thirdparty.AerServ;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.aerserv.sdk.AerServBanner;
import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AerServBannerManager {

    private static final String TAG = AerServBannerManager.class.getName();
    /**
     * Holds banners that loaded in time, keyed by AdConfig equality; an entry makes the next
     * loadBanner for that config succeed without a new request.
     */
    private Map<AdConfig, AerServBanner> adMap = new HashMap<>();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Holds the listener of the latest load for each config, which notifyCachingTimeout uses to
     * stop that load.
     */
    private Map<AdConfig, BannerListener> listenerMap = new HashMap<>();

    public AerServBannerManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    /**
     * The context must be an Activity, because it is cast to post the banner setup to the UI
     * thread. The callback is answered later by the listener, unless the setup throws.
     */
    public void loadBanner(final AdConfig adConfig, final BannerUnit bannerUnit, final Callbacks
            .WithSuccessAndFailure<AdCampaign, String> callback, final Context context) {
        Logger.d(TAG + " load banner called !");
        final String placementId = getPlacementId(adConfig);
        if (TextUtils.isEmpty(placementId)) {
            callback.onFailure("Invalid Ad Unit");
        } else {
            AerServBanner aerServBanner = adMap.get(adConfig);
            if (aerServBanner != null) {
                callback.onSuccess(null);
            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AerServBanner aerServBanner = new AerServBanner(context);
                            AerServConfig aerServConfig = new AerServConfig(context, placementId);
                            aerServConfig.setRefreshInterval(0);
                            // The SDK's debug mode follows the Tellalin debugging switch.
                            aerServConfig.setDebug(TellalinAds.Debugging.isEnabled());
                            BannerListener listener = new BannerListener(adConfig, bannerUnit, aerServBanner, context, callback);
                            aerServConfig.setEventListener(listener);
                            // show() starts the request, and its results arrive at the listener as
                            // events.
                            aerServBanner.configure(aerServConfig).show();
                            listenerMap.put(adConfig, listener);
                        } catch (final Throwable e) {
                            Logger.printStackTrace(TAG + " Load banner failed", e);
                            // This also clears any listener that an earlier load stored for this
                            // config.
                            listenerMap.remove(adConfig);
                            callback.onFailure(" Ad Caching Failed");
                        }
                    }
                });
            }
        }
    }

    /**
     * Accepts network_screen only when the entry's non_incent is 1. Example:
     * {"non_incent":1,"network_screen":"p1"} gives "p1", while {"incent":1} gives an empty ID, so
     * loadBanner fails with "Invalid Ad Unit". A missing entry or invalid JSON falls back to
     * screenName.
     */
    private String getPlacementId(AdConfig adConfig) {
        String adUnitId = "";

        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(adConfig.screenName);

                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    if (mapObj.optInt("non_incent") == 1) {
                        adUnitId = mapObj.optString("network_screen", "").trim();
                    } else {
                        Logger.d(TAG + " Failed.Requesting rewarded banner.");
                        return adUnitId;
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }

        if (adUnitId.length() == 0) {
            adUnitId = adConfig.screenName;
        }

        return adUnitId;
    }

    /**
     * Acts only on stored banners, so the listener of a load that is still pending stays in
     * listenerMap.
     */
    public void destroyBanner(AdConfig adConfig) {
        AerServBanner aerServBanner = adMap.get(adConfig);
        if (aerServBanner != null) {
            aerServBanner.pause();
            aerServBanner.kill();
            adMap.remove(adConfig);
            listenerMap.remove(adConfig);
        }
    }

    public void notifyCachingTimeout(AdConfig adConfig) {
        Logger.e(TAG + " Time Out In Fetching Ad");
        // A load whose banner was destroyed, or whose posted task threw or has not run, has no
        // listener here.
        BannerListener listener = listenerMap.get(adConfig);
        // Only the listener of this config's most recent load is reached.
        if (listener != null) {
            listener.notifyTimeout();
        }
    }

    private class BannerListener implements AerServEventListener {

        /**
         * Becomes true on this load's first outcome, whether loaded, failed or timed out, and
         * later events are then ignored.
         */
        private boolean isTimedOut;
        private final AdConfig adConfig;
        private final BannerUnit bannerUnit;
        private final AerServBanner aerServBanner;
        private final Context context;
        private final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;

        BannerListener(AdConfig adConfig, BannerUnit bannerUnit, AerServBanner aerServBanner, Context
                context, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
            this.adConfig = adConfig;
            this.bannerUnit = bannerUnit;
            this.aerServBanner = aerServBanner;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onAerServEvent(final AerServEvent event, final List<Object> list) {
            switch (event) {
                case AD_LOADED:
                    Logger.d(TAG + " Ad Loaded !");
                    if (!isTimedOut) {
                        // A banner stored earlier for this config stays in the map, even though
                        // the new banner is the one placed in the view.
                        if (!adMap.containsKey(adConfig)) {
                            adMap.put(adConfig, aerServBanner);
                        }
                        isTimedOut = true;
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<TellalinBannerView> containerList = bannerUnit.getContainerList();
                                // With no container, the banner just stored is destroyed and the
                                // callback is left unanswered.
                                if (containerList.size() > 0) {
                                    TellalinBannerView tellalinBannerView = containerList.get(0);
                                    // Only the first child is replaced, so a previous banner in
                                    // that slot gives way to the new one.
                                    if (tellalinBannerView.getChildAt(0) == null) {
                                        tellalinBannerView.addView(aerServBanner);
                                    } else {
                                        tellalinBannerView.removeView(tellalinBannerView.getChildAt(0));
                                        tellalinBannerView.addView(aerServBanner);
                                    }
                                    callback.onSuccess(null);
                                } else {
                                    // destroy banner
                                    destroyBanner(adConfig);
                                }
                            }
                        });
                    }
                    break;
                case AD_FAILED:
                    Logger.d(TAG + " onError !! " + list.get(0));
                    if (!isTimedOut) {
                        isTimedOut = true;
                        // Failure is reported before this load's banner, never stored, is destroyed.
                        callback.onFailure("Ad Load Failed ! " + list.get(0));
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // destroy banner
                                aerServBanner.pause();
                                aerServBanner.kill();
                            }
                        });
                    }
                    break;
            }
        }

        /**
         * notifyCachingTimeout calls this for the latest load of a config.
         */
        void notifyTimeout() {
            // A load still unanswered is ended, so its banner neither arrives late nor stays alive.
            if (!isTimedOut) {
                aerServBanner.pause();
                aerServBanner.kill();
            }
            isTimedOut = true;
        }
    }
}
