package com.tellalin.thirdparty;

import static com.tellalin.thirdparty.AdManagerCalls.*;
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

    private Activity activity;
    private AdManager manager;

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = SdkTestSupport.startWith(activity, FlurryNetwork.class);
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
    public void bannerIsShownInTheFirstContainerAndDestroyed() {
        TellalinBannerView container = new TellalinBannerView(activity);
        AdConfig config = banner(SCREEN, 320, 50);
        List<String> answers = loadBanner(config, new BannerUnit(container));
        idleMainLooper();
        assertEquals(singletonList("loaded"), answers);
        assertEquals(1, container.getChildCount());
        manager.destroyBanner(config);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void aPendingInterstitialHoldsTheLockUntilItsTimeout() {
        List<String> held = cache(interstitial(SCREEN, false));
        assertTrue(refused(interstitial("Menu", false)));
        assertTrue(logged("Wrong AdConfig"));
        idleMainLooper();
        assertEquals(singletonList("cached 0.0"), held);

        SdkTestSupport.startWith(activity, FlurryNetwork.class);
        setCachingTimeout(0);
        List<String> late = cache(interstitial(SCREEN, false));
        TellalinBannerView container = new TellalinBannerView(activity);
        List<String> lateBanner = loadBanner(banner(SCREEN, 320, 50), new BannerUnit(container));
        idleMainLooper();
        assertEquals(asList("failed", "failed"), asList(late.get(0), lateBanner.get(0)));
        assertEquals(0, container.getChildCount());
        // The timeout freed the lock, and the late interstitial is kept for its ad unit.
        setCachingTimeout(10000);
        assertEquals(singletonList("cached 0.0"), cache(interstitial(SCREEN, false)));
    }

    @Test
    public void customDataGivesTheAdUnitsAndTheRewardAmount() {
        FlurryNetwork network = join(activity, new FlurryNetwork(), "ApiKey", "key", "amount", "2.5",
                "screens_mapping_data", "{\"Menu\":{\"network_screen\":\"menu_unit\"}}");
        assertEquals(2.5, network.getAdVC(interstitial(SCREEN, true)), 0);
        assertEquals(0, network.getAdVC(interstitial(SCREEN, false)), 0);
        // Banners need a mapped ad unit with non_incent 1; interstitials fall back to the screen.
        BannerUnit unit = new BannerUnit(new TellalinBannerView(activity));
        assertEquals(singletonList("failed"), loadBanner(banner("Menu", 320, 50), unit));
        assertEquals(singletonList("failed"), loadBanner(banner("Other", 320, 50), unit));
        List<String> unmapped = cache(interstitial("Other", false));
        idleMainLooper();
        assertEquals(singletonList("cached 0.0"), unmapped);

        network = join(activity, new FlurryNetwork(), "ApiKey", "key", "amount", "many");
        assertEquals(0, network.getAdVC(interstitial(SCREEN, true)), 0);
    }
}
