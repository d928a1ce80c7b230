// Stand-in for the Fyber SDK: a banner, a plain View. load() posts onAdLoaded on the main looper,
// or onAdError (with no BannerAd) before Fyber is started.
package com.fyber.ads.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.fyber.Fyber;

public class BannerAdView extends View {

    private BannerAdListener listener;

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
                    listener.onAdLoaded(new BannerAd(BannerAdView.this));
                } else {
                    listener.onAdError(null, "Fyber has not been started");
                }
            }
        });
    }
}
