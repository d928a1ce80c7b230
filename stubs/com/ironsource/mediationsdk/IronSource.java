// Stand-in for the IronSource mediation SDK: init (which throws on an empty app key) loads an ad
// for each ad unit it is given, posted on the main looper; a show posts opened, then the video's
// end and its reward (one coin), then closed, and loads the next ad. Before init nothing is
// available and a show fails through the listener, as a rewarded video's show does when the
// activity last given to init or onResume is destroyed.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.List;

public final class IronSource {

    public enum AD_UNIT {
        INTERSTITIAL,
        REWARDED_VIDEO
    }

    /**
     * The reward is always one coin here, unlike IronSource, where a placement's reward name and
     * amount come from the app's placement settings.
     */
    private static final String REWARD_NAME = "coins";
    private static final int REWARD_AMOUNT = 1;

    private static List<AD_UNIT> adUnits = Arrays.asList();
    private static String userId;
    private static Activity activity;
    private static boolean rewardedVideoAvailable;
    private static boolean interstitialReady;
    private static RewardedVideoListener rewardedVideoListener;
    private static InterstitialListener interstitialListener;

    private IronSource() {
    }

    /**
     * Gives the device's ANDROID_ID here, unlike IronSource, whose getAdvertiserId returns the
     * Google advertising id.
     */
    public static String getAdvertiserId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... units) {
        if (activity == null || TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("IronSource needs an activity and an app key");
        }
        adUnits = Arrays.asList(units);
        IronSource.activity = activity;
        rewardedVideoAvailable = false;
        interstitialReady = false;
        for (AD_UNIT unit : units) {
            load(unit);
        }
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showRewardedVideo() {
        final RewardedVideoListener listener = rewardedVideoListener;
        if (!rewardedVideoAvailable || activity.isDestroyed()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRewardedVideoAdShowFailed(new IronSourceError("No rewarded video to show"));
                }
            });
            return;
        }
        rewardedVideoAvailable = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAvailabilityChanged(false);
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoAdStarted();
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRewardedVideoAdEnded();
                        listener.onRewardedVideoAdRewarded(new Placement(REWARD_NAME, REWARD_AMOUNT));
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRewardedVideoAdClosed();
                                load(AD_UNIT.REWARDED_VIDEO);
                            }
                        });
                    }
                });
            }
        });
    }

    public static void showInterstitial() {
        final InterstitialListener listener = interstitialListener;
        if (!interstitialReady) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onInterstitialAdShowFailed(new IronSourceError("No interstitial to show"));
                }
            });
            return;
        }
        interstitialReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialAdOpened();
                listener.onInterstitialAdShowSucceeded();
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInterstitialAdClosed();
                        load(AD_UNIT.INTERSTITIAL);
                    }
                });
            }
        });
    }

    /** The stand-in plays nothing in the background, so resuming only keeps the activity to show on. */
    public static void onResume(Activity activity) {
        IronSource.activity = activity;
    }

    /**
     * Does nothing here, whereas IronSource uses this lifecycle call to pause its work while the
     * activity is in the background.
     */
    public static void onPause(Activity activity) {
    }

    private static void load(final AD_UNIT unit) {
        if (!adUnits.contains(unit)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (unit == AD_UNIT.REWARDED_VIDEO) {
                    rewardedVideoAvailable = true;
                    if (rewardedVideoListener != null) {
                        rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
                    }
                } else {
                    interstitialReady = true;
                    if (interstitialListener != null) {
                        interstitialListener.onInterstitialAdReady();
                    }
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
