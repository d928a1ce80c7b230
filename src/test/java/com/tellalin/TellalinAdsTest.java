package com.tellalin;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.tellalin.sdk.AdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TellalinAdsTest {

    @Before
    public void freshSdk() {
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
    }

    @Test
    public void screenWithNoSupportingNetworkIsNotCachedAndShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TellalinAds.start(activity);
        TellalinAds.Interstitial.cacheRewarded("NoSuchScreen");
        ShadowLooper.idleMainLooper();
        assertFalse(TellalinAds.Interstitial.isAdCached("NoSuchScreen", true));
        TellalinAds.Interstitial.showRewarded("NoSuchScreen");
        assertFalse(AdManager.getInstance().showAd(new com.tellalin.sdk.AdConfig(
                com.tellalin.sdk.adnetworks.AdFormat.INTERSTITIAL, true, "NoSuchScreen")));
    }
}
