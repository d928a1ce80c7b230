/*
 * Adapts Google Mobile Ads to the AdNetwork interface, with separate managers for video,
 * interstitial and banner ads. initNetwork checks for an Activity and the SDK classes, then builds
 * all three managers from the custom data and an optional test device id; it makes no SDK
 * configure call of its own. Later calls branch on AdConfig.adFormat and hand the stored context
 * to the managers. Banner loading is posted onto the Activity's UI thread.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.AdMob.AdMobBannerManager;
import com.tellalin.thirdparty.AdMob.AdMobInterstitialManager;
import com.tellalin.thirdparty.AdMob.AdMobVideoAdManager;

@Keep
public class AdMobNetwork implements AdNetwork {

  private static final String TAG = AdMobNetwork.class.getName();
  /**
   * Optional custom-data key; when it is absent, the managers receive null as the test device id.
   */
  private static final String TEST_DEVICE_ID = "TestDeviceId";

  private Context context = null;
  /**
   * Held as a double but parsed with Float.parseFloat, so "0.1" becomes 0.10000000149011612 after
   * widening.
   */
  private double amount = 0;
  private boolean isInitialized = false;

  private AdMobVideoAdManager adMobVideoAdManager;
  private AdMobInterstitialManager adMobInterstitialManager;
  private AdMobBannerManager adMobBannerManager;
  private AdNetworkInfo adNetworkInfo;

  @Override
  public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {

    Logger.d(TAG + " Init network called !");

    synchronized (AdMobNetwork.class) {

      if (isInitialized) {
        Logger.d(TAG + " Network already initialized !");
        return;
      }

      if (!(context instanceof Activity)) {
        Logger.d(TAG + " Activity context needed !");
        return;
      }

      if (!sdkEnabled()) {
        Logger.d(TAG + " Init Configurations Error !");
        return;
      }

      // Stored before the extras check, so the context stays set even when init stops on missing
      // custom data.
      this.context = context;

      // Only non-null custom data is required here; no particular key has to be present.
      if (extrasAreValid(adNetworkInfo)) {

        this.adNetworkInfo = adNetworkInfo;
        final String testDeviceId = adNetworkInfo.getCustomData().get(TEST_DEVICE_ID);
        Logger.d(TAG + " init network initialized !");

        if (adNetworkInfo.getCustomData().containsKey("amount")) {
          try {
            amount = Float.parseFloat(adNetworkInfo.getCustomData().get("amount"));
          } catch (Exception e) {
            Logger.printStackTrace(TAG + " Could not parse amount", e);
          }
        }
        adMobVideoAdManager = new AdMobVideoAdManager(adNetworkInfo, testDeviceId);
        adMobInterstitialManager = new AdMobInterstitialManager(adNetworkInfo, testDeviceId);
        adMobBannerManager = new AdMobBannerManager(adNetworkInfo, testDeviceId);

        isInitialized = true;

      } else {
        Logger.d(TAG + " Init Configurations Error or SDK Error !");
      }
    }
  }

  @Override
  public boolean isInitialised() {
    return isInitialized;
  }

  @Override
  public AdNetworkInfo getAdNetworkInfo() {
    return adNetworkInfo;
  }

  @Override
  public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {

    // No Activity check is made here. VIDEO goes to the video manager, and every other format,
    // banner included, goes to the interstitial manager.
    if (AdFormat.VIDEO == adConfig.adFormat) {
      adMobVideoAdManager.fetchAd(adConfig, callbacks, context);
    } else {
      adMobInterstitialManager.fetchAd(adConfig, callbacks, context);
    }
  }

  @Override
  public boolean supportsAdConfig(AdConfig adConfig) {
    // Unlike AdColonyNetwork, this accepts banners. It rejects branding, rewarded interstitials
    // and non-rewarded videos.
    return AdFormat.BRANDING != adConfig.adFormat
        && (AdFormat.INTERSTITIAL != adConfig.adFormat || !adConfig.isRewarded)
        && (AdFormat.VIDEO != adConfig.adFormat || adConfig.isRewarded);
  }

  @Override
  public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failCallback) {

    if (AdFormat.VIDEO == adConfig.adFormat) {
      adMobVideoAdManager.showAd(adConfig, failCallback);
    } else {
      adMobInterstitialManager.showAd(adConfig, failCallback);
    }
  }

  @Override
  public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
  }

  @Override
  public void adClosed(AdConfig adConfig){
  }

  public void checkAdAvailability(final AdConfig adConfig,
      final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {

    try {
      boolean isAvailable;

      if (AdFormat.VIDEO == adConfig.adFormat) {
        isAvailable = adMobVideoAdManager.isVideoAvailable(adConfig);
      } else {
        isAvailable = adMobInterstitialManager.isInterstitialAvailable(adConfig);
      }

      if (isAvailable) {
        callbacks.onSuccess(null);
        return;
      }

    } catch (Throwable t) {
      Logger.printStackTrace(TAG + " Failed to find availability", t);
    }
    // The failure carries a null message whether the ad was unavailable or the check threw.
    callbacks.onFailure(null);
  }

  @Override
  public void loadBannerAd(final AdConfig adConfig, final BannerUnit bannerUnit,
      final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
    try {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          adMobBannerManager.loadBanner(adConfig, bannerUnit, callbacks, context);
        }
      });
    } catch (Throwable throwable) {
      callbacks.onFailure(" load banner Failed");
    }
  }

  private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
    return adNetworkInfo != null && adNetworkInfo.getCustomData() != null;
  }

  @Override
  public void destroyBannerAd(AdConfig adConfig) {
    adMobBannerManager.destroyBanner(adConfig);
  }

  @Override
  public void notifyCachingTimeout(AdConfig adConfig) {

    if (AdFormat.VIDEO == adConfig.adFormat) {
      // Each manager's timeout hook takes no arguments, so only the format decides which manager
      // is told.
      adMobVideoAdManager.notifyCachingTimeout();
    } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
      adMobInterstitialManager.notifyCachingTimeout();
    } else if (AdFormat.BANNER == adConfig.adFormat) {
      adMobBannerManager.notifyCachingTimeout();
    }
  }

  @Override
  public double getAdVC(AdConfig adConfig) {
    // Non-rewarded configs get 0 whatever amount holds.
    return adConfig.isRewarded ? amount : 0;
  }

  @Override
  public boolean isTellalinNetwork() {
    return false;
  }

  @Override
  public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
    return true;
  }

  /**
   * Probes three Google Mobile Ads classes; if any one is missing, init stops before any manager
   * is created.
   */
  private boolean sdkEnabled() {

    try {
      Class.forName("com.google.android.gms.ads.AdRequest");
      Class.forName("com.google.android.gms.ads.AdListener");
      Class.forName("com.google.android.gms.ads.InterstitialAd");

    } catch (Throwable t) {
      Logger.e(TAG + " SDK not found");
      return false;
    }
    return true;
  }
}
