package com.tellalin.thirdparty;

import static com.tellalin.thirdparty.NetworkTestSupport.SCREEN;
import static com.tellalin.thirdparty.NetworkTestSupport.cache;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SupersonicNetworkTest {

    private Activity activity;
    private AdManager adManager;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adManager = SdkTestSupport.startWith(activity, SupersonicNetwork.class);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cachesAndShowsRewardedVideoThatCompletesOnceAndClosesOnce() {
        AdConfig video = new AdConfig(AdFormat.VIDEO, true, SCREEN);
        assertEquals(Double.valueOf(5), cache(video).value);
        assertTrue(adManager.showAd(video));
        ShadowLooper.idleMainLooper();
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), SdkTestSupport.sdkEvents());
        assertEquals(1.0, NetworkTestSupport.lastGratifiedAmount(), 0);
    }

    @Test
    public void aScreenHoldsTheVideoSlotUntilItsAdCloses() {
        AdConfig shop = new AdConfig(AdFormat.VIDEO, true, "Shop");
        assertTrue(cache(new AdConfig(AdFormat.VIDEO, true, SCREEN)).succeeded);
        assertNotNull(cache(shop).failure);

        AdConfig interstitial = new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN);
        assertTrue(cache(interstitial).succeeded);
        assertTrue(adManager.showAd(interstitial));
        ShadowLooper.idleMainLooper();
        assertEquals(asList("adDisplayed", "adClosed"), SdkTestSupport.sdkEvents());
        assertNotNull(cache(shop).failure);

        assertTrue(adManager.showAd(new AdConfig(AdFormat.VIDEO, true, SCREEN)));
        ShadowLooper.idleMainLooper();
        assertTrue(cache(shop).succeeded);
    }

    @Test
    public void refusesRewardedInterstitialsPlainVideoBannersAndBranding() {
        for (AdConfig refused : asList(new AdConfig(AdFormat.INTERSTITIAL, true, SCREEN),
                new AdConfig(AdFormat.VIDEO, false, SCREEN), new AdConfig(AdFormat.BANNER, false, SCREEN),
                new AdConfig(AdFormat.BRANDING, false, SCREEN))) {
            assertNotNull(cache(refused).failure);
        }
    }

    @Test
    public void customDataGivesTheAppKeyAndRewardAmount() {
        HashMap<String, String> data = new HashMap<>();
        data.put("rewardAmount", "12.5");
        SupersonicNetwork network = new SupersonicNetwork();
        network.initNetwork(activity, new AdNetworkInfo("Supersonic", SupersonicNetwork.class.getName(), false, data));
        assertFalse(network.isInitialised());

        data.put("appKey", "key");
        network.initNetwork(activity, new AdNetworkInfo("Supersonic", SupersonicNetwork.class.getName(), false, data));
        assertTrue(network.isInitialised());
        assertEquals(12.5, network.getAdVC(new AdConfig(AdFormat.VIDEO, true, SCREEN)), 0);
        assertEquals(0.0, network.getAdVC(new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN)), 0);
    }
}
