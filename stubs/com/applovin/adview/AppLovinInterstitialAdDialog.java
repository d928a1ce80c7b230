// Stand-in for the AppLovin SDK: shows the loaded interstitial: displayed, then hidden.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {

    private final AppLovinSdk sdk;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAd showing;

    AppLovinInterstitialAdDialog(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    /** Does nothing when no interstitial is loaded. */
    public void show() {
        final AppLovinAd ad = sdk.takeInterstitial();
        if (ad == null) {
            return;
        }
        showing = ad;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (displayListener != null) {
                    displayListener.adDisplayed(ad);
                }
            }
        });
        // The ad is hidden one main-looper turn after it is displayed, unlike AppLovin, where it
        // stays on screen until the user closes it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showing == ad) {
                    dismiss();
                }
            }
        });
    }

    /** Hides the ad on screen, if any. */
    public void dismiss() {
        AppLovinAd ad = showing;
        showing = null;
        if (ad != null && displayListener != null) {
            displayListener.adHidden(ad);
        }
    }
}
