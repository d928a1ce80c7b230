// Stand-in for the HyprMX mediation SDK (no network): initialization completes for a non-empty
// API token, an inventory check fills one ad, and showing it starts, rewards one unit of
// currency and finishes. Every answer is posted on the main looper.
package com.hyprmx.mediate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class HyprMediate {

    private static final HyprMediate INSTANCE = new HyprMediate();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private HyprMediateListenerWithInit listener;
    private boolean initialized;
    private boolean adReady;

    public static HyprMediate getInstance() {
        return INSTANCE;
    }

    public void initialize(Activity activity, String apiToken, String userId,
                           final HyprMediateListenerWithInit listener) {
        this.listener = listener;
        if (activity == null || apiToken == null || apiToken.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                listener.hyprMediateInitializationComplete();
            }
        });
    }

    public void checkInventory() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adReady = initialized;
                listener.hyprMediateCanShowAd(adReady);
            }
        });
    }

    public void showAd() {
        if (!adReady) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.hyprMediateErrorOccurred(new HyprMediateError("No ad to show"));
                }
            });
            return;
        }
        adReady = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.hyprMediateStartedDisplaying();
                listener.hyprMediateRewardDelivered(new HyprMediateReward(1));
                listener.hyprMediateFinishedDisplaying();
            }
        });
    }
}
