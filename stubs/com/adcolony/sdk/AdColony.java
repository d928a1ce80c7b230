// Stand-in for the AdColony SDK: configure, interstitial requests by zone and the reward listener.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {

    private static String appId;
    private static Set<String> zoneIds = new HashSet<>();
    private static AdColonyRewardListener rewardListener;

    /** Starts the SDK for the app and its zones; a new configure replaces the earlier one. */
    public static void configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        if (activity == null || TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("AdColony needs an activity and an app id");
        }
        AdColony.appId = appId;
        AdColony.zoneIds = new HashSet<>(Arrays.asList(zoneIds));
        rewardListener = null;
    }

    /**
     * Returns a fixed string, while the real AdColony.getSDKVersion gives the SDK's version.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        return requestInterstitial(zoneId, listener, new AdColonyAdOptions());
    }

    /** Fills a zone that configure named; any other zone, or a request before configure, is not filled. */
    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener,
                                              AdColonyAdOptions options) {
        final boolean known = appId != null && zoneIds.contains(zoneId);
        post(new Runnable() {
            @Override
            public void run() {
                if (known) {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone());
                }
            }
        });
        return known;
    }

    /** The listener that hears the reward of each completed view. */
    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    public static void removeRewardListener() {
        rewardListener = null;
    }

    static AdColonyRewardListener rewardListener() {
        return rewardListener;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
