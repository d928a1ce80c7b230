package com.tellalin.thirdparty;

import android.app.Activity;

import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.listeners.Callbacks;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** What AdManager answered to one cacheAd call, and the steps the network tests share. */
class CacheRecorder implements Callbacks.WithSuccessAndFailure<Double, String> {

    Double amount;
    String failure;

    @Override
    public void onSuccess(Double amount) {
        this.amount = amount;
    }

    @Override
    public void onFailure(String failure) {
        this.failure = failure;
    }

    /** A fresh SDK on a new activity with only this network, its init run. */
    static AdManager start(Class<? extends AdNetwork> network) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager ads = SdkTestSupport.startWith(activity, network);
        ShadowLooper.idleMainLooper();
        return ads;
    }

    static CacheRecorder cacheNoIdle(AdConfig config) {
        CacheRecorder recorder = new CacheRecorder();
        AdManager.getInstance().cacheAd(config, recorder);
        return recorder;
    }

    /** Caches and lets the network answer (the caching timeout does not run unless it is 0). */
    static CacheRecorder cache(AdConfig config) {
        CacheRecorder recorder = cacheNoIdle(config);
        ShadowLooper.idleMainLooper();
        return recorder;
    }

    static void show(AdConfig config) {
        if (!AdManager.getInstance().showAd(config)) {
            throw new AssertionError("nothing cached to show for " + config);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The caching timeout, in ms (0 runs it before any posted load). */
    static void cachingTimeout(long ms) {
        ReflectionHelpers.setField(AdManager.getInstance(), "cachingTimeoutMs", ms);
    }

    /** The amount of the last adGratified that AdManager heard. */
    static double gratified() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TellalinAds")) {
            if (item.msg.contains(" adGratified:")) {
                last = item.msg;
            }
        }
        return Double.parseDouble(last.substring(last.lastIndexOf(' ') + 1));
    }

    /** The same request for a screen of another width: an AdConfig that is not equal to it. */
    static AdConfig wider(AdFormat format, boolean rewarded, String screen, int width) {
        AdConfig config = new AdConfig(format, rewarded, screen);
        config.sWidth = width;
        return config;
    }
}
