/*
 * Implements the SDK's own network on top of TellalinAdServer. cacheAd asks the server for a
 * campaign for the config's screen and keeps the parsed AdCampaign per config.
 * checkAdAvailability, showAd and getAdVC read it from there, and adClosed removes it. The pending
 * set connects cacheAd with notifyCachingTimeout: an answer counts only while its config is still
 * pending. initNetwork must run before cacheAd, because it creates the server and stores the
 * context that showAd uses.
 */
package com.tellalin.sdk.adnetworks;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;

import com.tellalin.adserver.TellalinAdServer;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.utils.TellalinStorage;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's own network: it takes campaigns for the app's screens from Tellalin's ad server and
 * shows them in TellalinAdActivity. Its custom data may set the players' "branding" and
 * "mute_mode".
 */
@Keep
public class TellalinNetwork implements AdNetwork {

    private static final String TAG = TellalinNetwork.class.getName();

    private AdNetworkInfo adNetworkInfo;
    private TellalinAdServer adServer;
    private Context context;
    /**
     * Holds at most one campaign per config; a new cache for the same config replaces the old one.
     */
    private final Map<AdConfig, AdCampaign> campaigns = new HashMap<>();
    /** Requests still waiting for the server; a timed-out request leaves this set. */
    private final Set<AdConfig> pending = new HashSet<>();

    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        adNetworkInfo = info;
        // Keeps the application context, so the network holds no reference to a short-lived
        // activity.
        this.context = context.getApplicationContext();
        TellalinStorage store = TellalinStorage.getStore(this.context);
        // Only keys that are present change the store; otherwise the stored branding and mute mode
        // stay as they were.
        if (info.getCustomData().containsKey("branding")) {
            store.setBranding(info.getCustomData().get("branding"));
        }
        if (info.getCustomData().containsKey("mute_mode")) {
            // Integer.parseInt throws NumberFormatException out of initNetwork for a value that is
            // not an integer.
            store.setMuteMode(Integer.parseInt(info.getCustomData().get("mute_mode")));
        }
        adServer = new TellalinAdServer(this.context);
    }

    @Override
    public boolean isInitialised() {
        return adServer != null;
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        return AdFormat.INTERSTITIAL == adConfig.adFormat || AdFormat.VIDEO == adConfig.adFormat;
    }

    @Override
    public void cacheAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        // The config is marked pending before the request, so an answer that comes back at once
        // still finds it.
        pending.add(adConfig);
        adServer.requestCampaign(adConfig.screenName, new TellalinAdServer.CampaignListener() {
            @Override
            public void onCampaign(JSONObject campaign) {
                // remove returns false once the request has timed out or an earlier answer for the
                // same config has come, so a late or second answer neither caches a campaign nor
                // calls back.
                if (pending.remove(adConfig)) {
                    AdCampaign adCampaign = new AdCampaign(campaign);
                    campaigns.put(adConfig, adCampaign);
                    Logger.i(TAG + " campaign " + adCampaign.getOfferId() + " cached for " + adConfig);
                    callbacks.onSuccess(adCampaign.getVc());
                }
            }

            @Override
            public void onNoCampaign(String message) {
                // Uses the same guard as onCampaign: a late "no campaign" answer after a timeout
                // does not produce a second failure.
                if (pending.remove(adConfig)) {
                    callbacks.onFailure(message);
                }
            }
        });
    }

    @Override
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        AdCampaign campaign = campaigns.get(adConfig);
        if (campaign != null) {
            callbacks.onSuccess(campaign);
        } else {
            callbacks.onFailure("No campaign cached for " + adConfig);
        }
    }

    /** Starts TellalinAdActivity with the campaign, the config and this network's info. */
    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        AdCampaign campaign = campaigns.get(adConfig);
        if (campaign == null) {
            failureCallback.onFailure("No campaign cached for " + adConfig);
            return;
        }
        // Prefers the activity that AdManager holds, so the ad opens in that activity's task;
        // without one it falls back to the application context.
        Context host = AdManager.getInstance().getAssignedActivity() != null
                ? AdManager.getInstance().getAssignedActivity() : context;
        Intent intent = new Intent(host, TellalinAdActivity.class);
        intent.putExtra("AD_CAMPAIGN", campaign);
        intent.putExtra("AD_CONFIG", adConfig);
        intent.putExtra("AD_NETWORK_INFO", adNetworkInfo);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity, as with the application context here.
        if (host == context) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        host.startActivity(intent);
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
    }

    /** A shown campaign is used up. */
    @Override
    public void adClosed(AdConfig adConfig) {
        // After a close, checkAdAvailability and showAd fail and getAdVC gives 0 for this config
        // until cacheAd succeeds again.
        campaigns.remove(adConfig);
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit,
                             Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Removing the config makes the server's later answer a no-op, as the guards in cacheAd
        // show.
        pending.remove(adConfig);
        Logger.e(TAG + " Time Out In Fetching Campaign for " + adConfig);
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        AdCampaign campaign = campaigns.get(adConfig);
        // Gives 0 when nothing is cached, for example after the ad was closed.
        return campaign != null ? campaign.getVc() : 0;
    }

    @Override
    public boolean isTellalinNetwork() {
        return adNetworkInfo.isTellalinNetwork();
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
        // With verifyCached false the answer is always true; with true it depends on a campaign
        // being cached for the config.
        return !verifyCached || campaigns.containsKey(adConfig);
    }
}
