package com.tellalin.thirdparty;

import static com.tellalin.thirdparty.AdManagerCalls.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.view.View;

import com.facebook.ads.AdView;
import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookNetworkTest {

    private Activity activity;
    private AdManager manager;

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = SdkTestSupport.startWith(activity, FacebookNetwork.class);
    }

    @Test
    public void cachesAndShowsAnInterstitialAndRefusesRewardedVideoAndBranding() {
        AdConfig config = interstitial(SCREEN, false);
        List<String> answers = cache(config);
        idleMainLooper();
        assertEquals(singletonList("cached 0.0"), answers);
        assertTrue(manager.showAd(config));
        idleMainLooper();
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed"), SdkTestSupport.sdkEvents());
        assertFalse(manager.isAdCached(config));
        assertTrue(refused(interstitial(SCREEN, true), new AdConfig(AdFormat.VIDEO, false, SCREEN),
                new AdConfig(AdFormat.BRANDING, false, SCREEN)));
    }

    @Test
    public void bannerGoesIntoTheFirstContainerAndDestroyLetsANewOneLoad() {
        TellalinBannerView container = new TellalinBannerView(activity);
        BannerUnit unit = new BannerUnit(container, new TellalinBannerView(activity));
        AdConfig config = banner(SCREEN, 320, 50);
        List<String> answers = loadBanner(config, unit);
        idleMainLooper();
        assertEquals(singletonList("loaded"), answers);
        View banner = container.getChildAt(0);
        assertTrue(banner instanceof AdView);

        manager.destroyBanner(config);
        assertEquals(0, container.getChildCount());
        loadBanner(config, unit);
        idleMainLooper();
        assertNotSame(banner, container.getChildAt(0));
        // The banner manager keeps its first config: any other is refused for good.
        assertEquals(singletonList("failed"), loadBanner(banner(SCREEN, 320, 90), unit));
    }

    @Test
    public void bannerHeightIsTheNearestSizeTiesGoingToTheLarger() {
        int[][] heights = {{0, 50}, {70, 90}, {170, 250}};
        for (int[] height : heights) {
            SdkTestSupport.startWith(activity, FacebookNetwork.class);
            TellalinBannerView container = new TellalinBannerView(activity);
            loadBanner(banner(SCREEN, 320, height[0]), new BannerUnit(container));
            idleMainLooper();
            assertEquals(height[1], container.getChildAt(0).getMinimumHeight());
        }
    }

    @Test
    public void aPendingInterstitialHoldsTheLockUntilItsTimeout() {
        List<String> held = cache(interstitial(SCREEN, false));
        assertTrue(refused(interstitial("Menu", false)));
        assertTrue(logged("Wrong AdConfig"));
        idleMainLooper();
        assertEquals(singletonList("cached 0.0"), held);

        SdkTestSupport.startWith(activity, FacebookNetwork.class);
        setCachingTimeout(0);
        List<String> late = cache(interstitial(SCREEN, false));
        TellalinBannerView container = new TellalinBannerView(activity);
        List<String> lateBanner = loadBanner(banner(SCREEN, 320, 50), new BannerUnit(container));
        idleMainLooper();
        assertEquals(asList("failed", "failed"), asList(late.get(0), lateBanner.get(0)));
        assertEquals(0, container.getChildCount());
        // The timeout freed the lock: another screen is cached.
        setCachingTimeout(10000);
        List<String> next = cache(interstitial("Menu", false));
        idleMainLooper();
        assertEquals(singletonList("cached 0.0"), next);
    }

    @Test
    public void aScreenMappedAsRewardedOnlyGetsNoPlacement() {
        join(activity, new FacebookNetwork(), "screens_mapping_data",
                "{\"Bonus\":{\"non_incent\":0,\"network_screen\":\"bonus_fb\"}}");
        assertTrue(refused(interstitial("Bonus", false)));
        assertTrue(logged("Ad Caching Failed"));
        assertEquals(singletonList("failed"), loadBanner(banner("Bonus", 320, 50),
                new BannerUnit(new TellalinBannerView(activity))));
    }
}
