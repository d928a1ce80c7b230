// Stand-in for the Fyber SDK: a banner, a plain View. load() posts onAdLoaded on the main looper,
// or onAdError (with no BannerAd) before Fyber is started. A click on a loaded banner opens its
// page outside the app.
package com.fyber.ads.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.fyber.Fyber;

public class BannerAdView extends View {

    private BannerAdListener listener;
    private BannerAd bannerAd;

    public BannerAdView(Activity activity) {
        super(activity);
    }

    public BannerAdView withListener(BannerAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Fyber.isStarted()) {
                    bannerAd = new BannerAd(BannerAdView.this);
                    listener.onAdLoaded(bannerAd);
                } else {
                    listener.onAdError(null, "Fyber has not been started");
                }
            }
        });
    }

    @Override
    public boolean performClick() {
        if (bannerAd != null) {
            listener.onAdClicked(bannerAd);
            listener.onAdLeftApplication(bannerAd);
        }
        return super.performClick();
    }
}
