/*
 * Adapts the AdColony SDK to the AdNetwork interface. Video ads go to one manager and every other
 * format goes to an interstitial manager. initNetwork must succeed first: it checks the context,
 * the SDK classes and the custom data, configures AdColony with the app id and zone ids, reads the
 * reward amount and builds both managers. Caching, showing and availability calls then branch on
 * AdConfig.adFormat and delegate to those managers, while banners are refused outright. The stored
 * Activity context also serves as the readiness check for caching and showing.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.AdColony.AdColonyInterstitialManager;
import com.tellalin.thirdparty.AdColony.AdColonyVideoAdManager;

import java.util.Map;

@Keep
public class AdColonyNetwork implements AdNetwork {

  private static final String TAG = AdColonyNetwork.class.getName();

  private static final String APP_ID_KEY = "appId";
  /**
   * Custom-data key whose value is a comma-separated list of zone ids handed to
   * AdColony.configure.
   */
  private static final String ALL_ZONE_IDS_KEY = "allZoneIds";

  private AdColonyVideoAdManager adColonyVideoAdManager;
  private AdColonyInterstitialManager adColonyInterstitialManager;

  private Context context = null;
  private AdNetworkInfo adNetworkInfo = null;
  private boolean isInitialized = false;
  /**
   * Reward value reported by getAdVC for rewarded configs; it stays 0 when the "amount" entry is
   * missing or not a number.
   */
  private float amount = 0f;

  @Override
  public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {

    Logger.i(TAG + " Init network called!!");

    // The lock is the class object, so init calls on any instance run one at a time, while
    // isInitialized is tracked per instance.
    synchronized (AdColonyNetwork.class) {

      if (isInitialized) {

        Logger.i(TAG + " Network Already Initialized!!");
        return;
      }

      // AdColony.configure needs an Activity, so a plain Context ends init here without marking
      // the network initialized.
      if (!(context instanceof Activity)) {

        Logger.i(TAG + " Init Configurations Error!. Needs Activity context");
        return;
      }
      if (!sdkEnabled()) {
        return;
      }

      if (extrasAreValid(adNetworkInfo)) {

        Logger.i(TAG + " Network Extras Are Valid.");
        // Context and info are stored before configure runs, so they remain set even if configure
        // throws below and isInitialized stays false.
        this.context = context;
        this.adNetworkInfo = adNetworkInfo;

        String appId = adNetworkInfo.getCustomData().get(APP_ID_KEY);
        String[] allZoneIds = extractAllZoneIds(adNetworkInfo.getCustomData());

        Logger.i(TAG + " Calling Configure !");
        try {
          final AdColonyAppOptions app_options = new AdColonyAppOptions()
              .setUserID(AdManager.getInstance().getThirdPartyUserId());

          AdColony.configure(((Activity) context), app_options, appId, allZoneIds);

          Logger.i(TAG + " SDK Version: " + AdColony.getSDKVersion());

          if (adNetworkInfo.getCustomData().containsKey("amount")) {
            try {
              // Parsed as a float: "2.5" gives 2.5, while "abc" is logged and leaves the previous
              // value in place.
              amount = Float.parseFloat(adNetworkInfo.getCustomData().get("amount"));
            } catch (Exception e) {
              Logger.printStackTrace(TAG + " Could not parse amount", e);
            }
          }
          // The managers are built only after configure returns without throwing, so a failed
          // configure leaves them unset.
          adColonyInterstitialManager = new AdColonyInterstitialManager(adNetworkInfo);
          adColonyVideoAdManager = new AdColonyVideoAdManager(adNetworkInfo);

        } catch (Throwable t) {
          Logger.printStackTrace(TAG + " Init Configurations Error !", t);
          return;
        }

        Logger.i(TAG + " Network Initialized.");
        isInitialized = true;

      } else {
        Logger.i(TAG + " Network extras are not valid !");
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
        && adNetworkInfo.getCustomData().containsKey(APP_ID_KEY)
        && adNetworkInfo.getCustomData().containsKey(ALL_ZONE_IDS_KEY);
  }

  /**
   * Splits on commas without trimming. "z1,z2" yields ["z1","z2"], "z1, z2" keeps the leading
   * space in " z2", and String.split drops trailing empty entries.
   */
  private String[] extractAllZoneIds(Map<String, String> serverExtras) {

    String keyString = serverExtras.get(ALL_ZONE_IDS_KEY);

    return keyString.split(",");
  }

  @Override
  public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failCallback) {

    Logger.i(TAG + " Play Ad called.");

    // The context is set only once the extras check in initNetwork passes, so before that this
    // call fails through the callback.
    if (!(context instanceof Activity)) {
      Logger.i(TAG + " Activity Not Available ! Play ad Failed");
      failCallback.onFailure("Activity Not Available ! Play ad Failed");
      return;
    }

    // Only VIDEO goes to the video manager; every other format is shown as an interstitial.
    if (AdFormat.VIDEO == adConfig.adFormat) {
      adColonyVideoAdManager.showAd(adConfig, failCallback);
    } else {
      adColonyInterstitialManager.showAd(adConfig, failCallback);
    }

  }

  @Override
  public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
  }

  @Override
  public void adClosed(AdConfig adConfig){
  }

  @Override
  public void cacheAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {

    Logger.i(TAG + " Cache ad called.");

    if (!(context instanceof Activity)) {
      callbacks.onFailure("Activity Not Available. Ad Caching Failed");
      return;
    }

    if (AdFormat.VIDEO == adConfig.adFormat) {
      adColonyVideoAdManager.fetchAd(adConfig, callbacks);
    } else {
      adColonyInterstitialManager.fetchAd(adConfig,callbacks);
    }
  }

  public void checkAdAvailability(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {

    Logger.i(TAG + " CheckAdAvailability called.");

    // Any throwable from a manager check is logged and ends in the same "Ad Not Available."
    // failure as an unavailable ad.
    try {
      boolean isAvailable;

      if (AdFormat.VIDEO == adConfig.adFormat) {
        isAvailable = adColonyVideoAdManager.checkAdAvailable(adConfig);
      } else {
        isAvailable = adColonyInterstitialManager.checkAdAvailable(adConfig);
      }

      if (isAvailable) {
        // Success carries no campaign object, only the signal that an ad is ready.
        callbacks.onSuccess(null);
        return;
      }

    } catch (Throwable t) {
      Logger.printStackTrace(TAG + " Failed to find availability.", t);
    }
    callbacks.onFailure("Ad Not Available.");
  }

  @Override
  public void loadBannerAd(final AdConfig adConfig, BannerUnit bannerUnit,
      Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
    // This adapter does not serve banners, so every banner request fails at once.
    callback.onFailure("Invalid Network !");
  }

  @Override
  public void destroyBannerAd(AdConfig adConfig) {

  }

  @Override
  public void notifyCachingTimeout(AdConfig adConfig) {
    // Only VIDEO and INTERSTITIAL timeouts are forwarded; other formats are ignored.
    if (AdFormat.VIDEO == adConfig.adFormat) {
      adColonyVideoAdManager.notifyTimeOut(adConfig);
    } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
      adColonyInterstitialManager.notifyTimeOut(adConfig);
    }
  }

  @Override
  public double getAdVC(AdConfig adConfig) {
    // With amount 2.5, a rewarded config yields 2.5 and a non-rewarded one yields 0.
    return adConfig.isRewarded ? amount : 0d;

  }

  @Override
  public boolean supportsAdConfig(AdConfig adConfig) {
    // Rejects branding, banners, rewarded interstitials and non-rewarded videos. A VIDEO with
    // isRewarded false fails the third clause, while a rewarded VIDEO passes them all. Any format
    // not named here is accepted.
    return AdFormat.BRANDING != adConfig.adFormat
        && (AdFormat.INTERSTITIAL != adConfig.adFormat || !adConfig.isRewarded)
        && (AdFormat.VIDEO != adConfig.adFormat || adConfig.isRewarded)
        && (AdFormat.BANNER != adConfig.adFormat);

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
   * Reports whether the AdColony classes can be loaded. It catches Throwable, so a missing
   * dependency gives false rather than an error.
   */
  private boolean sdkEnabled() {

    try {
      Class.forName("com.adcolony.sdk.AdColony");
      Class.forName("com.adcolony.sdk.AdColonyInterstitial");

    } catch (Throwable t) {
      Logger.e(TAG + " SDK not found");
      return false;
    }
    return true;
  }
}
