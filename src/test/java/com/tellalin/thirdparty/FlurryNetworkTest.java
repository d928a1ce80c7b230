/*
 * Tests the Flurry adapter through AdManager and the banner helpers under Robolectric:
 * interstitial caching and showing, banners in a TellalinBannerView container, two banner loads in
 * flight together, the lock a pending interstitial holds, and how ad units are taken from the
 * screen mapping. Some tests restart the SDK partway through with startWith, or rejoin the network
 * with join and new custom data, before the next requests.
 */
package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.ask;
import static com.tellalin.SdkTestSupport.askBanner;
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
public class FlurryNetworkTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
    private Activity activity;
    private AdManager manager;

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = SdkTestSupport.startWith(activity, FlurryNetwork.class);
    }

    private static AdConfig interstitial(String screen, boolean rewarded) {
        return new AdConfig(AdFormat.INTERSTITIAL, rewarded, screen);
    }

    /**
     * Every banner here is 320 by 50; the large placement is built separately at 728 by 90.
     */
    private static AdConfig banner(String screen) {
        return sized(AdFormat.BANNER, false, screen, 320, 50);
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
    public void bannerIsShownInTheFirstContainerAndDestroyed() {
        TellalinBannerView container = new TellalinBannerView(activity);
        AdConfig config = banner(SCREEN);
        // The banner must land in the container as its only child.
        assertEquals(singletonList("loaded"), loadBanner(config, new BannerUnit(container)));
        assertEquals(1, container.getChildCount());
        // Destroying through the manager removes the banner view from the container.
        manager.destroyBanner(config);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void twoBannerPlacementsLoadedTogetherEachHearTheirOwnLoad() {
        TellalinBannerView small = new TellalinBannerView(activity);
        TellalinBannerView large = new TellalinBannerView(activity);
        // askBanner returns before the load answers, so both placements are loading at the same
        // time until the looper runs.
        List<String> smallAnswers = askBanner(banner(SCREEN), new BannerUnit(small));
        List<String> largeAnswers = askBanner(sized(AdFormat.BANNER, false, SCREEN, 728, 90), new BannerUnit(large));
        idleMainLooper();
        // Each list must hold exactly one loaded: neither load is answered twice nor answered for
        // the wrong placement.
        assertEquals(singletonList("loaded"), smallAnswers);
        assertEquals(singletonList("loaded"), largeAnswers);
        assertEquals(1, small.getChildCount());
        assertEquals(1, large.getChildCount());
    }

    @Test
    public void aPendingInterstitialHoldsTheLockUntilItsTimeout() {
        // The load stays pending until the main looper runs, and meanwhile it holds the network.
        List<String> held = ask(interstitial(SCREEN, false));
        // Another screen is refused while the pending one holds the lock, and the refusal is
        // logged as a wrong config.
        assertRefused(interstitial("Menu", false));
        assertTrue(logged("Wrong AdConfig"));
        idleMainLooper();
        assertEquals(singletonList("cached 0.0"), held);

        // Fresh network, so the zero timeout below applies to new loads only.
        SdkTestSupport.startWith(activity, FlurryNetwork.class);
        cachingTimeout(0);
        TellalinBannerView container = new TellalinBannerView(activity);
        assertEquals(singletonList("failed"), cache(interstitial(SCREEN, false)));
        // The banner gives up under the zero timeout too and leaves its container empty.
        assertEquals(singletonList("failed"), loadBanner(banner(SCREEN), new BannerUnit(container)));
        assertEquals(0, container.getChildCount());
        // The timeout freed the lock, and the late interstitial is kept for its ad unit.
        cachingTimeout(10000);
        // ask does not run the looper, so the cached answer comes at once from the late
        // interstitial kept for this ad unit.
        assertEquals(singletonList("cached 0.0"), ask(interstitial(SCREEN, false)));
    }

    @Test
    public void bannersNeedAMappedAdUnitAndInterstitialsFallBackToTheScreen() {
        // Menu is mapped to an ad unit but with no non_incent entry; Other is not mapped at all.
        SdkTestSupport.join(activity, new FlurryNetwork(), "ApiKey", "key",
                "screens_mapping_data", "{\"Menu\":{\"network_screen\":\"menu_unit\"}}");
        // Banners need a mapped ad unit with non_incent 1.
        BannerUnit unit = new BannerUnit(new TellalinBannerView(activity));
        // Mapped but without non_incent 1, so the banner fails.
        assertEquals(singletonList("failed"), loadBanner(banner("Menu"), unit));
        // No mapping, so no ad unit and the banner fails.
        assertEquals(singletonList("failed"), loadBanner(banner("Other"), unit));
        // The unmapped screen still serves an interstitial, with the screen name taken as the ad
        // unit.
        assertEquals(singletonList("cached 0.0"), cache(interstitial("Other", false)));
    }
}
