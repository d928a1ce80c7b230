// Stand-in for the NativeX monetization SDK (no network): a session is created for a non-empty
// app id, a fetch fills the placement with a video ad that plays audio, and showing a fetched ad
// displays it, redeems one unit of currency, converts and dismisses it. Every answer is posted on
// the main looper.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class MonetizationManager {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Set<String> READY = new HashSet<>();
    private static boolean session;
    private static RewardListener rewardListener;

    private MonetizationManager() {
    }

    /**
     * Empty body: the flag is ignored here, whereas NativeX turns its SDK logging on or off with
     * it.
     */
    public static void enableLogging(boolean enabled) {
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static void createSession(Context context, final String appId, final SessionListener listener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                session = appId != null && !appId.isEmpty();
                READY.clear();
                listener.createSessionCompleted(session, false, session ? UUID.randomUUID().toString() : null);
            }
        });
    }

    public static boolean isAdReady(String placement) {
        return READY.contains(placement);
    }

    public static void fetchAd(Activity activity, final String placement, final OnAdEventV2 listener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!session) {
                    listener.onEvent(AdEvent.ERROR, null, "No session");
                } else if (!READY.add(placement)) {
                    listener.onEvent(AdEvent.ALREADY_FETCHED, new AdInfo(true), null);
                } else {
                    listener.onEvent(AdEvent.FETCHED, new AdInfo(true), null);
                }
            }
        });
    }

    public static void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    public static void showReadyAd(Activity activity, final String placement, final OnAdEventV2 listener) {
        final boolean ready = READY.remove(placement);
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onEvent(AdEvent.ERROR, null, "No ad fetched for " + placement);
                    return;
                }
                AdInfo info = new AdInfo(true);
                listener.onEvent(AdEvent.DISPLAYED, info, null);
                if (rewardListener != null) {
                    rewardListener.onRedeem(new RedeemRewardData(Collections.singletonList(new Reward(1))));
                }
                listener.onEvent(AdEvent.AD_CONVERTED, info, null);
                listener.onEvent(AdEvent.DISMISSED, info, null);
            }
        });
    }
}
