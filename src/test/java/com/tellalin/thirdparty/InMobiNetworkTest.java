/*
 * Drives the InMobi adapter through SdkTestSupport under Robolectric and checks its answer lists,
 * SDK events and log lines. Each test starts the SDK with a fresh activity. Calling startWith or
 * join partway through a test starts over, so the next step is not blocked by an earlier lock. The
 * tests pin three rules. Only the rewarded interstitial is served. One pending config blocks every
 * other until it settles or times out. The reward amount comes from custom data, and falls back to
 * 0.0 when it cannot be read.
 */
package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.ask;
import static com.tellalin.SdkTestSupport.assertRefused;
import static com.tellalin.SdkTestSupport.cache;
import static com.tellalin.SdkTestSupport.cachingTimeout;
import static com.tellalin.SdkTestSupport.loadBanner;
import static com.tellalin.SdkTestSupport.logged;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;

import com.tellalin.SdkTestSupport;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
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
public class InMobiNetworkTest {

    /**
     * The default start serves this screen. Other tests use numeric strings such as "42" instead,
     * because an unmapped screen is accepted only as a numeric placement.
     */
    private static final String SCREEN = "BheemDiwaliFireWorks";
    private Activity activity;

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.startWith(activity, InMobiNetwork.class);
    }

    /**
     * Builds an interstitial AdConfig. The boolean picks rewarded, the only kind this network
     * serves here.
     */
    private static AdConfig interstitial(String screen, boolean rewarded) {
        return new AdConfig(AdFormat.INTERSTITIAL, rewarded, screen);
    }

    @Test
    public void cachesAndShowsTheAppsRewardedInterstitialWithTheCoinsAmount() {
        AdConfig config = interstitial(SCREEN, true);
        // 10.0 is the coin amount the default start gives. It appears both in the cache answer and
        // in the adGratified log line below.
        assertEquals(singletonList("cached 10.0"), cache(config));
        assertTrue(TellalinAds.Interstitial.isAdCached(SCREEN, true));
        TellalinAds.Interstitial.showRewarded(SCREEN);
        idleMainLooper();
        // The main looper is idled first, so callbacks the show posted have run before the events
        // are read.
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), SdkTestSupport.sdkEvents());
        assertTrue(logged(" adGratified: InMobi " + config + " 10.0"));

        // Video and branding are refused outright. A banner answers failed even when it is given a
        // real view to load into.
        assertRefused(new AdConfig(AdFormat.VIDEO, true, SCREEN), new AdConfig(AdFormat.BRANDING, false, SCREEN));
        assertEquals(singletonList("failed"), loadBanner(new AdConfig(AdFormat.BANNER, false, SCREEN),
                new BannerUnit(new TellalinBannerView(activity))));
        // The screen's placement is flagged rewarded only.
        assertRefused(interstitial(SCREEN, false));
        assertTrue(logged("Invalid Placement Id"));
        // The refusal does not keep its config.
        assertEquals(singletonList("cached 10.0"), cache(config));
    }

    @Test
    public void aPendingConfigHoldsTheLockAndALateLoadIsKeptUnreported() {
        // ask returns its answer list before the list is filled. The list stays empty until the
        // main looper idles, so the next config arrives while this one is still pending.
        List<String> held = ask(interstitial(SCREEN, true));
        // Screen "2" is a valid numeric placement, since it caches later in this test. Its refusal
        // here comes only from the held lock.
        assertRefused(interstitial("2", true));
        assertTrue(logged("Cache Ad Failed !"));
        idleMainLooper();
        assertEquals(singletonList("cached 10.0"), held);

        SdkTestSupport.startWith(activity, InMobiNetwork.class);
        // A zero caching timeout fails the load at once. The late result must not reach that
        // caller, and caching again after the timeout is restored shows the lock was freed.
        cachingTimeout(0);
        assertEquals(singletonList("failed"), cache(interstitial(SCREEN, true)));
        cachingTimeout(10000);
        assertEquals(singletonList("cached 10.0"), ask(interstitial(SCREEN, true)));

        // A timed-out load that then fails frees the lock all the same.
        SdkTestSupport.startWith(activity, InMobiNetwork.class);
        cachingTimeout(0);
        // Screen "0" is loaded so that it fails after its timeout. Screen "2" then caching shows
        // that this second failure also released the lock.
        assertEquals(singletonList("failed"), cache(interstitial("0", true)));
        cachingTimeout(10000);
        assertEquals(singletonList("cached 10.0"), cache(interstitial("2", true)));
    }

    @Test
    public void customDataGivesTheAmountAndUnmappedScreensMustBeNumericPlacements() {
        // Custom data pairs follow the network instance. Here "coins" sets the reward amount that
        // the cache answer reports, 2.5.
        SdkTestSupport.join(activity, new InMobiNetwork(), "AccountId", "account", "coins", "2.5");
        // A non-numeric screen fails and frees the lock for the next config.
        assertRefused(interstitial("Menu", true));
        assertEquals(singletonList("cached 2.5"), cache(interstitial("42", true)));

        // An amount that cannot be parsed gives 0.0 rather than stopping the init.
        SdkTestSupport.join(activity, new InMobiNetwork(), "AccountId", "account", "coins", "many");
        assertEquals(singletonList("cached 0.0"), cache(interstitial("43", true)));
    }
}
