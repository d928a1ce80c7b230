// Stand-in for the Flurry ads SDK: a banner for an ad space, shown as a plain View in the given
// container. A fetch fails before FlurryAgent.init or with an empty ad space.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

public class FlurryAdBanner {

    static final int ERROR_NOT_INITIALIZED = 1;
    static final int ERROR_NO_AD_SPACE = 2;

    private final ViewGroup container;
    private final String adSpace;
    private final View view;
    private FlurryAdTargeting targeting;
    private FlurryAdBannerListener listener;
    private boolean fetched;

    public FlurryAdBanner(Context context, ViewGroup container, String adSpace) {
        this.container = container;
        this.adSpace = adSpace;
        this.view = new View(context);
    }

    public void setTargeting(FlurryAdTargeting targeting) {
        // Stored but never read, so test ads change nothing here, unlike Flurry.
        this.targeting = targeting;
    }

    public void setListener(FlurryAdBannerListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!FlurryAgent.isInitialized()) {
                    listener.onError(FlurryAdBanner.this, FlurryAdErrorType.FETCH, ERROR_NOT_INITIALIZED);
                } else if (adSpace == null || adSpace.isEmpty()) {
                    listener.onError(FlurryAdBanner.this, FlurryAdErrorType.FETCH, ERROR_NO_AD_SPACE);
                } else {
                    fetched = true;
                    listener.onFetched(FlurryAdBanner.this);
                }
            }
        });
    }

    /** Puts the fetched banner in its container. */
    public void displayAd() {
        // Adds a blank View and reports onRendered at once, where Flurry renders the fetched ad in
        // the container.
        if (fetched && view.getParent() == null) {
            container.addView(view);
            if (listener != null) {
                listener.onRendered(this);
            }
        }
    }

    public void destroy() {
        listener = null;
        fetched = false;
        container.removeView(view);
    }
}
