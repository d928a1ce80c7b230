/*
 * Tests the Facebook adapter through AdManager and the banner helpers under Robolectric:
 * interstitial caching and showing, banners placed into TellalinBannerView containers, banner
 * height rounding, the lock a pending or held config keeps on the network, and screen mapping read
 * from custom data. Banners are loaded with a BannerUnit wrapping one or more containers, and the
 * AdView is expected in the first. Some tests call startWith again partway through to begin anew
 * with a fresh network before changing the caching timeout.
 */
package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.ask;
import static com.tellalin.SdkTestSupport.assertRefused;
import static com.tellalin.SdkTestSupport.cache;
import static com.tellalin.SdkTestSupport.cachingTimeout;
import static com.tellalin.SdkTestSupport.loadBanner;
import static com.tellalin.SdkTestSupport.logged;
import static com.tellalin.SdkTestSupport.show;
import static com.tellalin.SdkTestSupport.sized;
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

    private static final String SCREEN = "BheemDiwaliFireWorks";
    private Activity activity;
    private AdManager manager;

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = SdkTestSupport.startWith(activity, FacebookNetwork.class);
    }

    private static AdConfig interstitial(String screen, boolean rewarded) {
        return new AdConfig(AdFormat.INTERSTITIAL, rewarded, screen);
    }

    /**
     * Banner config of the given size; the requested height decides the banner height, as the
     * rounding test checks.
     */
    private static AdConfig banner(String screen, int width, int height) {
        return sized(AdFormat.BANNER, false, screen, width, height);
    }

    @Test
    public void cachesAndShowsAnInterstitialAndRefusesRewardedVideoAndBranding() {
        AdConfig config = interstitial(SCREEN, false);
        assertEquals(singletonList("cached 0.0"), cache(config));
        show(config);
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed"), SdkTestSupport.sdkEvents());
        assertFalse(manager.isAdCached(config));
        assertRefused(interstitial(SCREEN, true), new AdConfig(AdFormat.VIDEO, false, SCREEN),
                new AdConfig(AdFormat.BRANDING, false, SCREEN));
    }

    @Test
    public void bannerGoesIntoTheFirstContainerAndDestroyLetsAnotherSizeLoad() {
        TellalinBannerView container = new TellalinBannerView(activity);
        // The unit holds two containers; the banner must land in the first one only.
        BannerUnit unit = new BannerUnit(container, new TellalinBannerView(activity));
        AdConfig config = banner(SCREEN, 320, 50);
        assertEquals(singletonList("loaded"), loadBanner(config, unit));
        View banner = container.getChildAt(0);
        assertTrue(banner instanceof AdView);

        // While its banner is up, the banner manager keeps its config: another is refused.
        assertEquals(singletonList("failed"), loadBanner(banner(SCREEN, 320, 90), unit));
        // Destroying the banner empties the container and releases the config, so the 90-high
        // request below is served.
        manager.destroyBanner(config);
        assertEquals(0, container.getChildCount());
        assertEquals(singletonList("loaded"), loadBanner(banner(SCREEN, 320, 90), unit));
        // A fresh AdView replaces the old one instead of reusing it.
        assertNotSame(banner, container.getChildAt(0));
    }

    @Test
    public void bannerHeightIsTheNearestSizeTiesGoingToTheLarger() {
        // Each pair is requested height then expected view height: 0 gives 50; 70 lies midway
        // between 50 and 90 and goes up to 90; 170 lies midway between 90 and 250 and goes up to
        // 250.
        int[][] heights = {{0, 50}, {70, 90}, {170, 250}};
        for (int[] height : heights) {
            // Restarts the SDK each pass so the previous banner no longer holds the config.
            SdkTestSupport.startWith(activity, FacebookNetwork.class);
            TellalinBannerView container = new TellalinBannerView(activity);
            loadBanner(banner(SCREEN, 320, height[0]), new BannerUnit(container));
            assertEquals(height[1], container.getChildAt(0).getMinimumHeight());
        }
    }

    @Test
    public void aPendingInterstitialHoldsTheLockUntilItsTimeout() {
        // ask returns before the load answers, so this config's load is still pending until the
        // main looper runs below.
        List<String> held = ask(interstitial(SCREEN, false));
        // The same config asked again before the load is answered too, as is the first.
        List<String> again = ask(interstitial(SCREEN, false));
        // While the pending config holds the lock, another screen is refused and the refusal is
        // logged as a wrong config.
        assertRefused(interstitial("Menu", false));
        assertTrue(logged("Wrong AdConfig"));
        idleMainLooper();
        assertEquals(singletonList("cached 0.0"), held);
        assertEquals(singletonList("cached 0.0"), again);

        // Starts again with a fresh network so the zero timeout applies to new loads only.
        SdkTestSupport.startWith(activity, FacebookNetwork.class);
        cachingTimeout(0);
        TellalinBannerView container = new TellalinBannerView(activity);
        assertEquals(singletonList("failed"), cache(interstitial(SCREEN, false)));
        // With the timeout still zero the banner request gives up too, and nothing is added to its
        // container.
        assertEquals(singletonList("failed"), loadBanner(banner(SCREEN, 320, 50), new BannerUnit(container)));
        assertEquals(0, container.getChildCount());
        // The timeout freed the lock: another screen is cached.
        cachingTimeout(10000);
        assertEquals(singletonList("cached 0.0"), cache(interstitial("Menu", false)));
    }

    @Test
    public void aScreenMappedAsRewardedOnlyGetsNoPlacement() {
        // The Bonus screen is mapped with non_incent 0, so neither the unrewarded interstitial nor
        // the banner for it gets a placement.
        SdkTestSupport.join(activity, new FacebookNetwork(), "screens_mapping_data",
                "{\"Bonus\":{\"non_incent\":0,\"network_screen\":\"bonus_fb\"}}");
        assertRefused(interstitial("Bonus", false));
        // This refusal is logged as a caching failure rather than as a wrong config.
        assertTrue(logged("Ad Caching Failed"));
        BannerUnit unit = new BannerUnit(new TellalinBannerView(activity));
        assertEquals(singletonList("failed"), loadBanner(banner("Bonus", 320, 50), unit));
        // Neither refusal keeps its config: other screens are served.
        assertEquals(singletonList("cached 0.0"), cache(interstitial(SCREEN, false)));
        assertEquals(singletonList("loaded"), loadBanner(banner(SCREEN, 320, 50), unit));
    }
}
