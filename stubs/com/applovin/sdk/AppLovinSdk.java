// Stand-in for the AppLovin SDK: one SDK per app; once initialized it keeps an interstitial loaded,
// and it holds the incentivized video that was last loaded until one is shown.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {

    private static AppLovinSdk instance;

    private final Context appContext;
    private boolean initialized;
    private AppLovinAd interstitial;
    private AppLovinAd incentivized;

    private AppLovinSdk(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AppLovinSdk(appContext);
        }
        return instance;
    }

    /** Starts the SDK for the context's app and loads its first interstitial. */
    public static void initializeSdk(Context context) {
        AppLovinSdk sdk = getInstance(context);
        if (!sdk.initialized) {
            sdk.initialized = true;
            sdk.loadInterstitial();
        }
    }

    /** Used by the stand-in's adview classes. */
    public boolean isInitialized() {
        return initialized;
    }

    /** Used by the stand-in's adview classes: the loaded interstitial, if any. */
    public boolean hasInterstitial() {
        return interstitial != null;
    }

    /** Used by the stand-in's adview classes: hands the loaded interstitial over for display and loads the next. */
    public AppLovinAd takeInterstitial() {
        AppLovinAd ad = interstitial;
        interstitial = null;
        if (ad != null) {
            loadInterstitial();
        }
        return ad;
    }

    /** Used by the stand-in's adview classes: the loaded incentivized video, if any. */
    public AppLovinAd getIncentivized() {
        return incentivized;
    }

    /** Used by the stand-in's adview classes: keeps a loaded incentivized video, or null once it is shown. */
    public void setIncentivized(AppLovinAd ad) {
        incentivized = ad;
    }

    private void loadInterstitial() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Every load fills here, one main-looper turn later, whereas AppLovin loads the ad
                // from its servers and can come back empty.
                interstitial = new AppLovinAd();
            }
        });
    }
}
