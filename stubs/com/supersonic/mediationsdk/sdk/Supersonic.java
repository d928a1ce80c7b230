// Stand-in for the Supersonic mediation SDK: each init posts its success and loads an ad, or
// posts its failure for an empty app key, on the main looper; a show posts opened, then the
// video's end and its reward (one coin), then closed, and loads the next ad. Before init nothing
// is available and a show fails through the listener, as a rewarded video's show does when the
// activity last given to its init or onResume is destroyed.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

public class Supersonic {

    private static final int NO_APP_KEY = 1;
    private static final int NOTHING_TO_SHOW = 2;
    private static final String REWARD_NAME = "coins";
    private static final int REWARD_AMOUNT = 1;

    private RewardedVideoListener rewardedVideoListener;
    private InterstitialListener interstitialListener;
    private boolean rewardedVideoAvailable;
    private boolean interstitialReady;
    private Activity activity;

    Supersonic() {
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    /**
     * The userId is ignored here, and only the app key's emptiness decides the outcome; the real
     * SDK sends the key and user id to its servers and gets its ads over the network.
     */
    public void initRewardedVideo(Activity activity, final String appKey, String userId) {
        rewardedVideoAvailable = false;
        this.activity = activity;
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appKey)) {
                    rewardedVideoListener.onRewardedVideoInitFail(new SupersonicError(NO_APP_KEY, "No app key"));
                } else {
                    rewardedVideoListener.onRewardedVideoInitSuccess();
                    loadRewardedVideo();
                }
            }
        });
    }

    public void initInterstitial(Activity activity, final String appKey, String userId) {
        interstitialReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appKey)) {
                    interstitialListener.onInterstitialInitFailed(new SupersonicError(NO_APP_KEY, "No app key"));
                } else {
                    interstitialListener.onInterstitialInitSuccess();
                    loadInterstitial();
                }
            }
        });
    }

    public boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    public void showRewardedVideo() {
        final RewardedVideoListener listener = rewardedVideoListener;
        if (!rewardedVideoAvailable || activity.isDestroyed()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRewardedVideoShowFail(new SupersonicError(NOTHING_TO_SHOW, "No rewarded video to show"));
                }
            });
            return;
        }
        rewardedVideoAvailable = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoAvailabilityChanged(false);
                listener.onRewardedVideoAdOpened();
                listener.onVideoStart();
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoEnd();
                        // The reward here is always one coin, whereas in the real SDK a
                        // placement's reward name and amount are the ones set for that placement
                        // on the Supersonic dashboard.
                        listener.onRewardedVideoAdRewarded(new Placement(REWARD_NAME, REWARD_AMOUNT));
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRewardedVideoAdClosed();
                                loadRewardedVideo();
                            }
                        });
                    }
                });
            }
        });
    }

    public void showInterstitial() {
        final InterstitialListener listener = interstitialListener;
        if (!interstitialReady) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onInterstitialShowFailed(new SupersonicError(NOTHING_TO_SHOW, "No interstitial to show"));
                }
            });
            return;
        }
        interstitialReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialOpen();
                listener.onInterstitialShowSuccess();
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInterstitialClose();
                        loadInterstitial();
                    }
                });
            }
        });
    }

    /** The stand-in plays nothing in the background, so resuming only keeps the activity to show on. */
    public void onResume(Activity activity) {
        this.activity = activity;
    }

    public void onPause(Activity activity) {
    }

    private void loadRewardedVideo() {
        post(new Runnable() {
            @Override
            public void run() {
                rewardedVideoAvailable = true;
                rewardedVideoListener.onVideoAvailabilityChanged(true);
            }
        });
    }

    private void loadInterstitial() {
        post(new Runnable() {
            @Override
            public void run() {
                interstitialReady = true;
                interstitialListener.onInterstitialReady();
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
