package com.tellalin.thirdparty;

import android.app.Activity;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The adapters' tests drive AdManager as the app does and keep what it answers. */
final class AdManagerCalls {

    static final String SCREEN = "BheemDiwaliFireWorks";

    private AdManagerCalls() {
    }

    static AdConfig interstitial(String screen, boolean rewarded) {
        return new AdConfig(AdFormat.INTERSTITIAL, rewarded, screen);
    }

    static AdConfig banner(String screen, int width, int height) {
        AdConfig config = new AdConfig(AdFormat.BANNER, false, screen);
        config.sWidth = width;
        config.sHeight = height;
        return config;
    }

    /** AdManager's answers to a cacheAd call: "cached <amount>" or "failed". */
    static List<String> cache(AdConfig config) {
        final List<String> answers = new ArrayList<>();
        AdManager.getInstance().cacheAd(config, new Callbacks.WithSuccessAndFailure<Double, String>() {
            @Override
            public void onSuccess(Double amount) {
                answers.add("cached " + amount);
            }

            @Override
            public void onFailure(String message) {
                answers.add("failed");
            }
        });
        return answers;
    }

    /** AdManager's answers to a loadBanner call: "loaded" or "failed". */
    static List<String> loadBanner(AdConfig config, BannerUnit unit) {
        final List<String> answers = new ArrayList<>();
        AdManager.getInstance().loadBanner(config, unit, new Callbacks.WithSuccessAndFailure<AdCampaign, String>() {
            @Override
            public void onSuccess(AdCampaign campaign) {
                answers.add("loaded");
            }

            @Override
            public void onFailure(String message) {
                answers.add("failed");
            }
        });
        return answers;
    }

    static void setCachingTimeout(long ms) {
        ReflectionHelpers.setField(AdManager.getInstance(), "cachingTimeoutMs", ms);
    }

    /** Makes the network, initialised with this custom data, AdManager's only network. */
    static <T extends AdNetwork> T join(Activity activity, T network, String... keysAndValues) {
        HashMap<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        String name = network.getClass().getSimpleName();
        network.initNetwork(activity, new AdNetworkInfo(name, network.getClass().getName(), false, data));
        List<AdNetwork> networks = AdManager.getInstance().getNetworks();
        networks.clear();
        networks.add(network);
        return network;
    }

    /** True when AdManager refuses each config at once. */
    static boolean refused(AdConfig... configs) {
        for (AdConfig config : configs) {
            if (!cache(config).equals(Collections.singletonList("failed"))) {
                return false;
            }
        }
        return true;
    }

    /** True when the SDK's log has a message containing the text. */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TellalinAds")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
