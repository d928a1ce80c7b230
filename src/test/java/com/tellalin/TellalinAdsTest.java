/*
 * Checks that a rewarded interstitial requested for a screen no kept network supports is neither
 * cached nor shown, and that the SDK logs no events for it.
 */
package com.tellalin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.thirdparty.AdMobNetwork;
import com.tellalin.thirdparty.CustomAdMobNetwork;
import com.tellalin.thirdparty.Unity3DAdNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TellalinAdsTest {

    @Test
    public void screenWithNoSupportingNetworkIsNotCachedAndShowsNothing() {
        // setup() takes the activity through create, start and resume, so the SDK starts on a
        // resumed activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The core's adapters refuse rewarded interstitials (some other networks take any screen by its name).
        SdkTestSupport.startWith(activity, AdMobNetwork.class, CustomAdMobNetwork.class, Unity3DAdNetwork.class);
        TellalinAds.Interstitial.cacheRewarded("NoSuchScreen");
        // The cache request's answers are posted, so the looper has to run before asking whether
        // the ad was cached.
        ShadowLooper.idleMainLooper();
        assertFalse(TellalinAds.Interstitial.isAdCached("NoSuchScreen", true));
        assertFalse(AdManager.getInstance().showAd(new AdConfig(AdFormat.INTERSTITIAL, true, "NoSuchScreen")));
        assertTrue(SdkTestSupport.sdkEvents().isEmpty());
    }
}
