// Stand-in for the Fyber SDK: a loaded banner; destroying it takes its view off the screen.
package com.fyber.ads.banners;

import android.view.View;
import android.view.ViewGroup;

public class BannerAd {

    private final View view;

    BannerAd(View view) {
        this.view = view;
    }

    public void destroy() {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
