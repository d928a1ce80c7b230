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
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TapJoyNetworkTest {

    private Activity activity;
    private AdManager adManager;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adManager = SdkTestSupport.startWith(activity, TapJoyNetwork.class);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cachesAndShowsRewardedVideo() {
        AdConfig video = new AdConfig(AdFormat.VIDEO, true, SCREEN);
        assertEquals(Double.valueOf(5), cache(video).value);
        assertTrue(adManager.isAdCached(video));
        assertTrue(adManager.showAd(video));
        ShadowLooper.idleMainLooper();
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), SdkTestSupport.sdkEvents());
        assertEquals(1.0, NetworkTestSupport.lastGratifiedAmount(), 0);
        assertFalse(adManager.isAdCached(video));
    }

    @Test
    public void aLateLoadIsNotReportedAndOneConfigHoldsTheNetwork() {
        AdConfig shop = new AdConfig(AdFormat.VIDEO, true, "Shop");
        NetworkTestSupport.cachingTimeout(0);
        NetworkTestSupport.Result<Double> late = cache(shop);
        assertFalse(late.succeeded);
        assertNotNull(late.failure);
        assertFalse(adManager.isAdCached(shop));

        NetworkTestSupport.cachingTimeout(10000);
        AdConfig plainVideo = new AdConfig(AdFormat.VIDEO, false, SCREEN);
        assertEquals(Double.valueOf(0), cache(plainVideo).value);
        assertNotNull(cache(shop).failure);
        for (AdConfig refused : asList(new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN),
                new AdConfig(AdFormat.BANNER, false, SCREEN))) {
            assertNotNull(cache(refused).failure);
        }
    }

    @Test
    public void customDataMapsScreensToPlacementsAndNeedsANumericAmount() {
        TapJoyNetwork network = (TapJoyNetwork) adManager.getNetworks().get(0);
        assertEquals("DiwaliFireworksVideo", placementName(network, SCREEN));
        assertEquals("Shop", placementName(network, "Shop"));

        HashMap<String, String> data = new HashMap<>();
        data.put("sdkKey", "key");
        data.put("rewardAmount", "five");
        TapJoyNetwork unreadable = new TapJoyNetwork();
        unreadable.initNetwork(activity, new AdNetworkInfo("TapJoy", TapJoyNetwork.class.getName(), false, data));
        ShadowLooper.idleMainLooper();
        assertFalse(unreadable.isInitialised());
    }

    private static String placementName(TapJoyNetwork network, String screen) {
        return ReflectionHelpers.callInstanceMethod(network, "getPlacementName",
                ReflectionHelpers.ClassParameter.from(AdConfig.class, new AdConfig(AdFormat.VIDEO, true, screen)));
    }
}
