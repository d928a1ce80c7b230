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
import com.tellalin.sdk.banners.BannerUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class IronSourceNetworkTest {

    private Activity activity;
    private AdManager adManager;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adManager = SdkTestSupport.startWith(activity, IronSourceNetwork.class);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cachesAndShowsRewardedVideo() {
        AdConfig video = new AdConfig(AdFormat.VIDEO, true, SCREEN);
        assertEquals(Double.valueOf(5), cache(video).value);
        assertTrue(adManager.showAd(video));
        ShadowLooper.idleMainLooper();
        // The video's end reports completion and a close (as its comment says); the close closes again.
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed", "adGratified", "adClosed"),
                SdkTestSupport.sdkEvents());
        assertEquals(1.0, NetworkTestSupport.lastGratifiedAmount(), 0);
    }

    @Test
    public void aScreenHoldsTheInterstitialSlotUntilItsAdCloses() {
        AdConfig home = new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN);
        AdConfig shop = new AdConfig(AdFormat.INTERSTITIAL, false, "Shop");
        assertTrue(cache(home).succeeded);
        assertNotNull(cache(shop).failure);
        assertTrue(cache(new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN.toLowerCase())).succeeded);

        assertTrue(adManager.showAd(home));
        ShadowLooper.idleMainLooper();
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed"), SdkTestSupport.sdkEvents());
        assertTrue(cache(shop).succeeded);
    }

    @Test
    public void refusesRewardedInterstitialsPlainVideoBannersAndBranding() {
        for (AdConfig refused : asList(new AdConfig(AdFormat.INTERSTITIAL, true, SCREEN),
                new AdConfig(AdFormat.VIDEO, false, SCREEN), new AdConfig(AdFormat.BANNER, false, SCREEN),
                new AdConfig(AdFormat.BRANDING, false, SCREEN))) {
            assertNotNull(cache(refused).failure);
        }
        assertNotNull(NetworkTestSupport.loadBanner(new AdConfig(AdFormat.BANNER, false, SCREEN), new BannerUnit()).failure);
    }

    @Test
    public void customDataNeedsANonEmptyAppKeyAndAnUnreadableAmountIsZero() {
        HashMap<String, String> data = new HashMap<>();
        data.put("amount", "five");
        IronSourceNetwork network = new IronSourceNetwork();
        network.initNetwork(activity, new AdNetworkInfo("IronSource", IronSourceNetwork.class.getName(), false, data));
        assertFalse(network.isInitialised());

        data.put("appKey", "");
        network.initNetwork(activity, new AdNetworkInfo("IronSource", IronSourceNetwork.class.getName(), false, data));
        assertFalse(network.isInitialised());

        data.put("appKey", "key");
        network.initNetwork(activity, new AdNetworkInfo("IronSource", IronSourceNetwork.class.getName(), false, data));
        assertTrue(network.isInitialised());
        assertEquals(0.0, network.getAdVC(new AdConfig(AdFormat.VIDEO, true, SCREEN)), 0);
    }
}
