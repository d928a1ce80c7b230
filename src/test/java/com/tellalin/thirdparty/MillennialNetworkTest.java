package com.tellalin.thirdparty;

import static com.tellalin.thirdparty.AdManagerCalls.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.view.ViewGroup;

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
public class MillennialNetworkTest {

    private static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;
    private Activity activity;
    private AdManager manager;

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = SdkTestSupport.startWith(activity, MillennialNetwork.class);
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
    public void bannerLoadsOnceUntilDestroyed() {
        BannerUnit unit = new BannerUnit(new TellalinBannerView(activity));
        AdConfig config = banner(SCREEN, 320, 50);
        List<String> answers = loadBanner(config, unit);
        idleMainLooper();
        assertEquals(singletonList("loaded"), answers);
        assertEquals(1, unit.getContainerList().get(0).getChildCount());
        assertEquals(singletonList("failed"), loadBanner(config, unit));

        manager.destroyBanner(config);
        answers = loadBanner(config, unit);
        idleMainLooper();
        assertEquals(singletonList("loaded"), answers);
    }

    @Test
    public void bannerSizeIsTheFirstInListOrderThatFitsTheSpace() {
        int[][] cases = {{320, 50, 320, 50}, {300, 250, 300, 250}, {728, 250, 320, 50}, {100, 30, FILL, FILL}};
        for (int[] c : cases) {
            TellalinBannerView container = new TellalinBannerView(activity);
            loadBanner(banner(SCREEN, c[0], c[1]), new BannerUnit(container));
            idleMainLooper();
            ViewGroup.LayoutParams size = container.getChildAt(0).getLayoutParams();
            assertEquals(asList(c[2], c[3]), asList(size.width, size.height));
        }
    }

    @Test
    public void aPendingInterstitialHoldsTheLockAndTimeoutsDropLateLoads() {
        List<String> held = cache(interstitial(SCREEN, false));
        assertTrue(refused(interstitial("Menu", false)));
        assertTrue(logged("Wrong AdConfig"));
        idleMainLooper();
        assertEquals(singletonList("cached 0.0"), held);

        SdkTestSupport.startWith(activity, MillennialNetwork.class);
        setCachingTimeout(0);
        AdConfig bannerConfig = banner(SCREEN, 320, 50);
        BannerUnit unit = new BannerUnit(new TellalinBannerView(activity));
        List<String> late = cache(interstitial(SCREEN, false));
        List<String> lateBanner = loadBanner(bannerConfig, unit);
        idleMainLooper();
        assertEquals(asList("failed", "failed"), asList(late.get(0), lateBanner.get(0)));
        // The late banner is not kept as loaded, and the interstitial lock is free.
        setCachingTimeout(10000);
        lateBanner = loadBanner(bannerConfig, unit);
        List<String> next = cache(interstitial("Menu", false));
        idleMainLooper();
        assertEquals(asList("loaded", "cached 0.0"), asList(lateBanner.get(0), next.get(0)));
    }

    @Test
    public void aScreenMappedAsRewardedOnlyGetsNoPlacement() {
        join(activity, new MillennialNetwork(), "screens_mapping_data",
                "{\"Bonus\":{\"non_incent\":0,\"network_screen\":\"bonus_mm\"}}");
        assertTrue(refused(interstitial("Bonus", false)));
        assertTrue(logged("Ad Caching Failed"));
    }
}
