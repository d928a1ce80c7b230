package com.tellalin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.thirdparty.RevMobNetwork;
import com.tellalin.thirdparty.StartAppNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TellalinAdsTest {

    @Test
    public void screenWithNoSupportingNetworkIsNotCachedAndShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Kept: networks that refuse rewarded interstitials (others take any screen by its name).
        SdkTestSupport.startWith(activity, StartAppNetwork.class, RevMobNetwork.class);
        TellalinAds.Interstitial.cacheRewarded("NoSuchScreen");
        ShadowLooper.idleMainLooper();
        assertFalse(TellalinAds.Interstitial.isAdCached("NoSuchScreen", true));
        assertFalse(AdManager.getInstance().showAd(new AdConfig(AdFormat.INTERSTITIAL, true, "NoSuchScreen")));
        assertTrue(SdkTestSupport.sdkEvents().isEmpty());
    }
}
