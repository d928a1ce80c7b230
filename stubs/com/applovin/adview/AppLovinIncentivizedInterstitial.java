// Stand-in for the AppLovin SDK: an incentivized video: preloaded, then shown once with its reward.
// The SDK holds the loaded video, so a preload while it holds one is answered at once, during the call.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {

    /** The load error of a preload before the SDK was initialized. */
    private static final int SDK_NOT_INITIALIZED = -1;

    private final AppLovinSdk sdk;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AppLovinIncentivizedInterstitial(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial(AppLovinSdk.getInstance(context));
    }

    public void preload(final AppLovinAdLoadListener listener) {
        if (sdk.getIncentivized() != null) {
            listener.adReceived(sdk.getIncentivized());
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!sdk.isInitialized()) {
                    listener.failedToReceiveAd(SDK_NOT_INITIALIZED);
                    return;
                }
                sdk.setIncentivized(new AppLovinAd());
                listener.adReceived(sdk.getIncentivized());
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return sdk.getIncentivized() != null;
    }

    /**
     * Plays the loaded video to its end: displayed, playback began and ended fully watched, the
     * reward verified (no server here, so the response holds no amount), then hidden.
     */
    public void show(Activity activity, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener playbackListener,
                     final AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        // The click listener is never called here, since nothing is drawn to tap; AppLovin calls
        // it when the user taps the ad.
        final AppLovinAd shown = sdk.getIncentivized();
        if (shown == null) {
            return;
        }
        sdk.setIncentivized(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                displayListener.adDisplayed(shown);
                playbackListener.videoPlaybackBegan(shown);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Always 100 percent and fully watched, whereas AppLovin reports how much of the
                // video the user actually watched.
                playbackListener.videoPlaybackEnded(shown, 100, true);
                rewardListener.userRewardVerified(shown, new HashMap<String, String>());
                displayListener.adHidden(shown);
            }
        });
    }
}
