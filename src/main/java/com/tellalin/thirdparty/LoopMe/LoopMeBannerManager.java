/*
 * Wraps the LoopMe banner SDK so that one banner can be loaded into a host container and its
 * outcome reported once. loadBanner switches to the Activity's UI thread. There it creates a
 * LoopMeBannerView, binds it to a LoopMeBanner, starts the load and hands the view and BannerUnit
 * to an inner listener. On success, the listener places the view in the unit's first container and
 * calls the stored callback. The isTimedOut flag is shared by the listener, loadBanner and
 * notifyCachingTimeout, so only the first of success, failure or timeout is reported. destroy and
 * resume together handle teardown that may be deferred through isStaleBanner.
 */
package com.tellalin.thirdparty.LoopMe;

import android.app.Activity;
import android.content.Context;

import com.loopme.LoopMeBanner;
import com.loopme.LoopMeBannerView;
import com.loopme.common.LoopMeError;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.List;

/**
 * Banner Ad Manager for LoopMe ads.
 */
public class LoopMeBannerManager {

    private static final String TAG = LoopMeBannerManager.class.getName();
    private LoopMeBanner mBanner;
    /**
     * Holds the callbacks from the latest loadBanner, so the listener reports to whichever caller
     * loaded last.
     */
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    /**
     * Set by destroy when the display mode is not 100; resume reads and clears it.
     */
    private boolean isStaleBanner = false;
    private final String appKey;
    /**
     * True once an outcome has been reported or the load abandoned; while it is true, the
     * listener's success and failure handlers do nothing.
     */
    private boolean isTimedOut;
    private String callingActivity;

    public LoopMeBannerManager(String appkey) {
        this.appKey = appkey;
    }

    public void loadBanner(final AdConfig adConfig, final BannerUnit bannerAd, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks, final Context context) {
        Logger.d(TAG + " Load Banner called !");
        // Refuses a second load while the current banner still has a view bound, and reports that
        // as a failure straight away.
        if (mBanner != null && mBanner.isViewBinded()) {
            callbacks.onFailure(" Banner Already showing");
        } else {
            final LoopMeBannerListener listener = new LoopMeBannerListener();
            callback = callbacks;
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        isStaleBanner = false;
                        LoopMeBannerView adView = new LoopMeBannerView(context);
                        mBanner = LoopMeBanner.getInstance(appKey, (Activity) context);
                        mBanner.setListener(listener);
                        mBanner.bindView(adView);
                        mBanner.load();
                        // The listener needs the view and the unit to attach the ad when loading
                        // succeeds.
                        listener.setbannerAd(adView);
                        listener.setBannerAdView(bannerAd);
                        // Re-arms the guard so that this load's listener outcome gets reported.
                        isTimedOut = false;
                    } catch (Throwable th) {
                        Logger.printStackTrace(TAG + " Load banner failed", th);
                        // Marks the outcome as reported, so later listener calls for this failed
                        // setup are ignored.
                        isTimedOut = true;
                        callbacks.onFailure(" Ad Caching Failed");
                    }
                }
            });
        }
    }

    /**
     * Resumes first, then completes any destroy that was deferred while the banner was not in
     * display mode 100.
     */
    public void resume() {
        if (mBanner != null) {
            Logger.d(TAG + " Banner resumed");
            mBanner.resume();
            if (isStaleBanner) {
                Logger.d(TAG + " Banner destroy");
                mBanner.destroy();
                mBanner = null;
                isStaleBanner = false;
            }
        }
    }

    public void pause() {
        if (mBanner != null) {
            Logger.d(TAG + " Banner Paused");
            mBanner.pause();
        }
    }

    /**
     * Destroys the banner right away in display mode 100; otherwise marks it stale
     * so that it is destroyed on the next resume.
     */
    public void destroy() {
        if (mBanner != null) {
            // Only mode 100 destroys at once; any other mode sets isStaleBanner instead, and the
            // banner is torn down on the next resume.
            int currentDisplayMode = mBanner.getAdController().getCurrentDisplayMode();
            if (currentDisplayMode == 100) {
                Logger.d(TAG + " Banner destroyed");
                mBanner.destroy();
                mBanner = null;
            } else {
                isStaleBanner = true;
            }
        }
    }

    public void setCallingActivity(String callingActivity) {
        this.callingActivity = callingActivity;
    }

    public String getCallingActivity() {
        return callingActivity;
    }

    /**
     * The AdConfig argument is not used; this simply delegates to destroy.
     */
    public void destroyBanner(AdConfig adConfig) {
        destroy();
    }

    /**
     * Setting the guard makes any later success or failure from the running load be ignored; the
     * banner itself is left as is.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        callingActivity = "";
        Logger.d(TAG + " Time Out In Fetching Ad");
    }

    private class LoopMeBannerListener implements LoopMeBanner.Listener {
        private LoopMeBannerView loopMeBannerView = null;
        private BannerUnit bannerUnit;

        LoopMeBannerListener() {

        }

        void setbannerAd(LoopMeBannerView loopMeBannerView) {
            this.loopMeBannerView = loopMeBannerView;
        }

        void setBannerAdView(BannerUnit bannerUnit) {
            this.bannerUnit = bannerUnit;
        }

        /**
         * Places the view in the first TellalinBannerView of the unit, then shows the banner and
         * reports success with a null campaign.
         */
        public void onLoopMeBannerLoadSuccess(LoopMeBanner banner) {
            Logger.d(TAG + " onAdLoadSucceeded !");
            if (!isTimedOut) {
                isTimedOut = true;
                List<TellalinBannerView> list = bannerUnit.getContainerList();
                if (list.size() > 0) {
                    TellalinBannerView bannerView = list.get(0);
                    if (bannerView.getChildAt(0) == null) {
                        bannerView.addView(loopMeBannerView);
                    } else {
                        // Only the child at index 0 is replaced; a container with two children
                        // keeps its second one.
                        bannerView.removeView(bannerView.getChildAt(0));
                        bannerView.addView(loopMeBannerView);
                    }
                    banner.show();
                    callback.onSuccess(null);
                } else {
                    // With no container, the banner is destroyed and neither onSuccess nor
                    // onFailure is called.
                    destroy();
                }
            }
        }

        @Override
        public void onLoopMeBannerLoadFail(LoopMeBanner banner, LoopMeError loopMeError) {
            if (!isTimedOut) {
                Logger.d(TAG + " banner load failed " + loopMeError.getMessage());
                callingActivity = "";
                isTimedOut = true;
                // The SDK error message is appended to the reason passed to the caller.
                callback.onFailure("Ad Load Failed " + loopMeError.getMessage());
            }
        }

        @Override
        public void onLoopMeBannerShow(LoopMeBanner banner) {
            Logger.d(TAG + " banner shown");
        }

        @Override
        public void onLoopMeBannerHide(LoopMeBanner banner) {
            Logger.d(TAG + " banner hidden");
        }

        @Override
        public void onLoopMeBannerClicked(LoopMeBanner banner) {
            Logger.d(TAG + " banner clicked");
        }

        @Override
        public void onLoopMeBannerLeaveApp(LoopMeBanner banner) {
            Logger.d(TAG + " banner leave app");
            // Destroys the SDK banner passed in, while mBanner keeps its reference.
            banner.destroy();
        }

        @Override
        public void onLoopMeBannerVideoDidReachEnd(LoopMeBanner banner) {
            Logger.d(TAG + " banner video ended");
        }

        @Override
        public void onLoopMeBannerExpired(LoopMeBanner banner) {
            Logger.d(TAG + " banner expired");
        }
    }
}
