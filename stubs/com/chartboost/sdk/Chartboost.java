// Stand-in for the Chartboost SDK: one session per app, ads cached and shown by location.
package com.chartboost.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

    /** What a completed rewarded video earns; there is no dashboard here to set another amount. */
    private static final int REWARD_PER_VIDEO = 1;

    private static Application application;
    private static String appId;
    private static Activity host;
    private static ChartboostDelegate delegate = new ChartboostDelegate() {
    };
    private static boolean autoCacheAds = true;
    private static CBLogging.Level loggingLevel = CBLogging.Level.NONE;
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();
    /** The location on screen, until it closes. */
    private static String showing;
    private static boolean showingRewarded;

    /** Starts a session for the activity's app; a call for the same app and id keeps the session. */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSignature)) {
            throw new IllegalArgumentException("Chartboost needs an app id and an app signature");
        }
        if (activity.getApplication() != application || !appId.equals(Chartboost.appId)) {
            application = activity.getApplication();
            Chartboost.appId = appId;
            host = null;
            interstitials.clear();
            rewardedVideos.clear();
            showing = null;
        }
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    /** With auto-caching on, a location is cached again once its ad was shown. */
    public static void setAutoCacheAds(boolean autoCache) {
        autoCacheAds = autoCache;
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        // The level is kept but never read here, while Chartboost uses it to choose what it logs.
        loggingLevel = level;
    }

    /** The activity created last hosts the ads. */
    public static void onCreate(Activity activity) {
        host = activity;
    }

    public static void onDestroy(Activity activity) {
        if (host == activity) {
            host = null;
        }
    }

    // The stand-in draws nothing on the host, so its start, resume, pause and stop change nothing.
    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.contains(location);
    }

    public static void cacheInterstitial(String location) {
        cache(location, false);
    }

    public static void cacheRewardedVideo(String location) {
        cache(location, true);
    }

    public static void showInterstitial(String location) {
        show(location, false);
    }

    public static void showRewardedVideo(String location) {
        show(location, true);
    }

    /** Closes the ad on screen before it completes; false when none is showing. */
    public static boolean onBackPressed() {
        final String location = showing;
        if (location == null) {
            return false;
        }
        showing = null;
        final boolean rewarded = showingRewarded;
        post(new Runnable() {
            @Override
            public void run() {
                if (rewarded) {
                    delegate.didCloseRewardedVideo(location);
                } else {
                    delegate.didDismissInterstitial(location);
                }
            }
        });
        return true;
    }

    private static void cache(final String location, final boolean rewarded) {
        final boolean started = application != null;
        post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    failToLoad(location, rewarded, CBImpressionError.SESSION_NOT_STARTED);
                } else if (rewarded) {
                    rewardedVideos.add(location);
                    delegate.didCacheRewardedVideo(location);
                } else {
                    interstitials.add(location);
                    delegate.didCacheInterstitial(location);
                }
            }
        });
    }

    /** Displays the cached ad, then completes it (with its reward when rewarded) and closes it. */
    private static void show(final String location, final boolean rewarded) {
        final CBImpressionError error = application == null ? CBImpressionError.SESSION_NOT_STARTED
                : host == null ? CBImpressionError.NO_HOST_ACTIVITY
                : !(rewarded ? rewardedVideos : interstitials).remove(location) ? CBImpressionError.NO_AD_FOUND
                : null;
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    failToLoad(location, rewarded, error);
                    return;
                }
                showing = location;
                showingRewarded = rewarded;
                if (rewarded) {
                    delegate.didDisplayRewardedVideo(location);
                } else {
                    delegate.didDisplayInterstitial(location);
                }
            }
        });
        if (error != null) {
            return;
        }
        // Completion and close follow the display at once, whereas Chartboost keeps the ad up
        // until the user finishes or closes it.
        post(new Runnable() {
            @Override
            public void run() {
                if (!location.equals(showing)) {
                    return;
                }
                showing = null;
                if (rewarded) {
                    delegate.didCompleteRewardedVideo(location, REWARD_PER_VIDEO);
                    delegate.didCloseRewardedVideo(location);
                } else {
                    delegate.didCloseInterstitial(location);
                }
                if (autoCacheAds) {
                    cache(location, rewarded);
                }
            }
        });
    }

    private static void failToLoad(String location, boolean rewarded, CBImpressionError error) {
        if (rewarded) {
            delegate.didFailToLoadRewardedVideo(location, error);
        } else {
            delegate.didFailToLoadInterstitial(location, error);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
