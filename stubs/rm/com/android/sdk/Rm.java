// Stand-in for the RevMob SDK: init with the app id (an empty one is refused), then ads cached
// and shown by placement. A load reports on the main looper; it fails before init, for an
// empty placement or for the placement NoFill, which no ad fills. A loaded ad is used up when
// shown or handed out: an interstitial is displayed and dismissed, a rewarded video displayed and
// completed (its end).
package rm.com.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import rm.com.android.sdk.ads.banner.RMBannerView;

public final class Rm {

    private static String appId;
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();
    private static final Set<String> banners = new HashSet<>();

    private Rm() {
    }

    public static void init(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("RevMob needs an app id");
        }
        Rm.appId = appId;
    }

    public static void cacheInterstitial(String placement, RmListener.Cache listener) {
        cache(interstitials, placement, listener);
    }

    public static boolean isInterstitialLoaded(String placement) {
        return interstitials.contains(placement);
    }

    /**
     * No ad appears and the activity is ignored here. A loaded interstitial reports displayed and
     * then dismissed at once, never clicked, unlike RevMob, which shows it until the user closes
     * it.
     */
    public static void showInterstitial(Activity activity, final String placement, final RmListener.Show listener) {
        if (interstitials.remove(placement)) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRmAdDisplayed();
                }
            });
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRmAdDismissed();
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRmAdFailed("No ad loaded for " + placement);
                }
            });
        }
    }

    public static void cacheRewardedVideo(String placement, RmListener.Cache listener) {
        cache(rewardedVideos, placement, listener);
    }

    public static boolean isRewardedVideoLoaded(String placement) {
        return rewardedVideos.contains(placement);
    }

    /**
     * No video plays in this stub either: a loaded one reports displayed and then completed at
     * once, with no dismissal.
     */
    public static void showRewardedVideo(Activity activity, final String placement,
                                         final RmListener.ShowRewardedVideo listener) {
        if (rewardedVideos.remove(placement)) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRmAdDisplayed();
                }
            });
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRmRewardedVideoCompleted();
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRmAdFailed("No video loaded for " + placement);
                }
            });
        }
    }

    public static void cacheBanner(String placement, RmListener.Cache listener) {
        cache(banners, placement, listener);
    }

    public static boolean isBannerLoaded(String placement) {
        return banners.contains(placement);
    }

    /** Hands out the loaded banner for the placement, or null when there is none. */
    public static View getBanner(Activity activity, String placement, RmListener.Get listener) {
        return banners.remove(placement) ? new RMBannerView(activity, listener) : null;
    }

    private static void cache(final Set<String> loaded, final String placement, final RmListener.Cache listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (appId == null) {
                    listener.onRmAdNotReceived("RevMob is not initialised");
                } else if (TextUtils.isEmpty(placement)) {
                    listener.onRmAdNotReceived("No placement");
                } else if (placement.equals("NoFill")) {
                    listener.onRmAdNotReceived("No fill");
                } else {
                    loaded.add(placement);
                    listener.onRmAdReceived();
                }
            }
        });
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
