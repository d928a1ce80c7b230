/*
 * Adapts the AerServ SDK to the AdNetwork interface, serving interstitials through one manager and
 * banners through another. initNetwork stores the Activity, checks the SDK and the appId entry,
 * reads the reward amount, sets test mode and then builds both managers. Cache, show and
 * availability calls accept only interstitials and report failure for any other format. Banners go
 * only through loadBannerAd and destroyBannerAd.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.aerserv.sdk.AerServConfig;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.AerServ.AerServBannerManager;
import com.tellalin.thirdparty.AerServ.AerServInterstitialManager;

@Keep
public class AerServNetwork implements AdNetwork {

  private static final String TAG = AerServNetwork.class.getName();
  /**
   * The only custom-data key that init requires; its value is not read in this class.
   */
  private static final String APP_ID = "appId";

  private Context context = null;
  private AdNetworkInfo adNetworkInfo;
  private boolean isInitialized = false;

  private AerServInterstitialManager aerServInterstitialManager;
  private AerServBannerManager aerServBannerManager;

  private double amount = 0;

  @Override
  public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
    Logger.d(TAG + " init network called !");

    synchronized (AerServNetwork.class) {

      if (isInitialized) {
        Logger.d(TAG + " Network already initialized !");
        return;
      }

      if (!(context instanceof Activity)) {
        Logger.d(TAG + " Activity context needed !");
        return;
      }
      // Set before the SDK and extras checks, so the context stays stored even when init stops at
      // either one.
      this.context = context;

      if (!sdkEnabled()) {
        Logger.d(TAG + " Init Configurations Error !");
        return;
      }

      if (extrasAreValid(adNetworkInfo)) {

        this.adNetworkInfo = adNetworkInfo;

        Logger.d(TAG + " init network initialized !");

        if (adNetworkInfo.getCustomData().containsKey("amount")) {
          try {
            // The float result is widened to double; an unparseable value is logged and amount
            // stays 0.
            amount = Float.parseFloat(adNetworkInfo.getCustomData().get("amount"));
          } catch (Exception e) {
            Logger.printStackTrace(TAG + " Could not parse amount", e);
          }
        }

        // Test mode follows the Tellalin debugging flag at init time.
        AerServConfig.setTestMode(TellalinAds.Debugging.isEnabled());

        // The interstitial manager receives amount as a primitive at construction, so it holds the
        // value parsed just above.
        aerServInterstitialManager = new AerServInterstitialManager(adNetworkInfo, amount);
        aerServBannerManager = new AerServBannerManager(adNetworkInfo);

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

  private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
    return adNetworkInfo != null && adNetworkInfo.getCustomData() != null
        && adNetworkInfo.getCustomData().containsKey(APP_ID);
  }

  @Override
  public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
    // Only interstitials are cached here; banners load through loadBannerAd, and any other format
    // fails with "Invalid Ad Format".
    if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
      aerServInterstitialManager.fetchAd(adConfig, callback, context);
    } else {
      callback.onFailure("Invalid Ad Format");
    }
  }

  @Override
  public boolean supportsAdConfig(AdConfig adConfig) {
    // Rejects only branding and video, so interstitials pass whether rewarded or not, and banners
    // pass too.
    return AdFormat.BRANDING != adConfig.adFormat && AdFormat.VIDEO != adConfig.adFormat;
  }

  @Override
  public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failCallback) {
    if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
      aerServInterstitialManager.showAd(adConfig, failCallback, context);
    } else {
      failCallback.onFailure("Invalid Ad Format");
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
      // The && short-circuits, so a non-interstitial format never reaches the manager and falls
      // through to the failure below.
      if (AdFormat.INTERSTITIAL == adConfig.adFormat && aerServInterstitialManager
          .isInterstitialAvailable(adConfig)) {
        callbacks.onSuccess(null);
        return;
      }
    } catch (Throwable t) {
      Logger.printStackTrace(TAG + " Failed to find availability", t);
    }
    callbacks.onFailure("Ad Not Available");
  }

  @Override
  public void loadBannerAd(final AdConfig adConfig, final BannerUnit bannerUnit,
      final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {

    // Unlike the AdMob adapter, this makes no UI-thread hop; the manager receives the stored
    // context directly.
    aerServBannerManager.loadBanner(adConfig, bannerUnit, callbacks, context);
  }

  @Override
  public void destroyBannerAd(AdConfig adConfig) {
    aerServBannerManager.destroyBanner(adConfig);
  }

  @Override
  public void notifyCachingTimeout(AdConfig adConfig) {
    // The banner manager receives the config with the timeout, while the interstitial manager's
    // hook takes no argument.
    if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
      aerServInterstitialManager.notifyCachingTimeout();
    } else if (AdFormat.BANNER == adConfig.adFormat) {
      aerServBannerManager.notifyCachingTimeout(adConfig);
    }
  }

  @Override
  public double getAdVC(AdConfig adConfig) {
    // Rewarded configs get amount, so a custom "amount" of "3" yields 3.0; all others get 0.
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
   * Checks only that the AerServ SDK entry class loads. It catches Throwable, so a missing library
   * yields false.
   */
  private boolean sdkEnabled() {

    try {
      Class.forName("com.aerserv.sdk.AerServSdk");
    } catch (Throwable t) {
      Logger.e(TAG + " SDK not found");
      return false;
    }
    return true;
  }
}
