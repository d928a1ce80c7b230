/*
 * Exercises the Millennial adapter under Robolectric through SdkTestSupport. The AdManager from
 * startWith is kept to query isAdCached and to destroy banners. Plain interstitials and banners
 * are served; rewarded interstitials, video and branding are refused. Interstitials share one
 * lock: a pending config blocks others until it is cached, fails or times out, and a result that
 * arrives after a timeout is neither reported nor kept. Banners load once per config until
 * destroyed, and take their size from the space offered. Several banners can load at once, each
 * answering its own caller.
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
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

    private static final String SCREEN = "BheemDiwaliFireWorks";
    /**
     * MATCH_PARENT is the size expected when none of the listed banner sizes fits the offered
     * space.
     */
    private static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;
    private Activity activity;
    private AdManager manager;

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = SdkTestSupport.startWith(activity, MillennialNetwork.class);
    }

    private static AdConfig interstitial(String screen) {
        return new AdConfig(AdFormat.INTERSTITIAL, false, screen);
    }

    /**
     * Banner config carrying the space offered to the banner; the adapter picks its ad size from
     * these two numbers.
     */
    private static AdConfig banner(int width, int height) {
        return sized(AdFormat.BANNER, false, SCREEN, width, height);
    }

    @Test
    public void cachesAndShowsAnInterstitialAndRefusesRewardedVideoAndBranding() {
        AdConfig config = interstitial(SCREEN);
        assertEquals(singletonList("cached 0.0"), cache(config));
        show(config);
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed"), SdkTestSupport.sdkEvents());
        // Showing consumes the cache, so the config must be cached again before another show.
        assertFalse(manager.isAdCached(config));
        assertRefused(new AdConfig(AdFormat.INTERSTITIAL, true, SCREEN), new AdConfig(AdFormat.VIDEO, false, SCREEN),
                new AdConfig(AdFormat.BRANDING, false, SCREEN));
    }

    @Test
    public void bannerLoadsOnceUntilDestroyed() {
        BannerUnit unit = new BannerUnit(new TellalinBannerView(activity));
        AdConfig config = banner(320, 50);
        assertEquals(singletonList("loaded"), loadBanner(config, unit));
        // The loaded ad view is added as the only child of the unit's first container.
        assertEquals(1, unit.getContainerList().get(0).getChildCount());
        // A second load of the same config fails while the first banner is live; destroyBanner
        // clears it so a new load succeeds.
        assertEquals(singletonList("failed"), loadBanner(config, unit));

        manager.destroyBanner(config);
        assertEquals(singletonList("loaded"), loadBanner(config, unit));
    }

    @Test
    public void twoBannersLoadingAtOnceEachAnswerTheirOwnCaller() {
        List<String> first = askBanner(banner(320, 50), new BannerUnit(new TellalinBannerView(activity)));
        // Both asks are made before the looper idles, so the two loads overlap. Each list must get
        // its own single answer, with no caller getting both.
        List<String> second = askBanner(banner(300, 250), new BannerUnit(new TellalinBannerView(activity)));
        idleMainLooper();
        assertEquals(singletonList("loaded"), first);
        assertEquals(singletonList("loaded"), second);
    }

    @Test
    public void bannerSizeIsTheFirstInListOrderThatFitsTheSpace() {
        // Each row is offered width, offered height, expected width, expected height. Sizes are
        // tried in list order, so 728x250 gets 320x50 even though 300x250 would also fit. 100x30
        // fits none, so the child fills its parent.
        int[][] cases = {{320, 50, 320, 50}, {300, 250, 300, 250}, {728, 250, 320, 50}, {100, 30, FILL, FILL}};
        for (int[] c : cases) {
            TellalinBannerView container = new TellalinBannerView(activity);
            loadBanner(banner(c[0], c[1]), new BannerUnit(container));
            // The banner ad view is the container's first child.
            ViewGroup.LayoutParams size = container.getChildAt(0).getLayoutParams();
            assertEquals(asList(c[2], c[3]), asList(size.width, size.height));
        }
    }

    @Test
    public void aPendingInterstitialHoldsTheLockAndTimeoutsDropLateLoads() {
        List<String> held = ask(interstitial(SCREEN));
        // Menu is a screen this network serves, since it caches later. So "Wrong AdConfig" here
        // comes from the held lock.
        assertRefused(interstitial("Menu"));
        assertTrue(logged("Wrong AdConfig"));
        idleMainLooper();
        assertEquals(singletonList("cached 0.0"), held);

        SdkTestSupport.startWith(activity, MillennialNetwork.class);
        cachingTimeout(0);
        AdConfig bannerConfig = banner(320, 50);
        BannerUnit unit = new BannerUnit(new TellalinBannerView(activity));
        // With a zero timeout both the interstitial and the banner fail at once while their loads
        // go on.
        assertEquals(singletonList("failed"), cache(interstitial(SCREEN)));
        assertEquals(singletonList("failed"), loadBanner(bannerConfig, unit));
        // The late banner is not kept as loaded, and the interstitial lock is free.
        cachingTimeout(10000);
        assertEquals(singletonList("loaded"), loadBanner(bannerConfig, unit));
        assertEquals(singletonList("cached 0.0"), cache(interstitial("Menu")));
    }

    @Test
    public void aLoadFailingAfterItsTimeoutLeavesTheRetryItsOwnAnswer() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the load fails, but that failure is posted behind the
        // zero-timeout task.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        idleMainLooper();
        cachingTimeout(0);
        AdConfig config = interstitial(SCREEN);
        List<String> first = ask(config);
        // Only the timeout runs: the offline load's failure is still on its way.
        shadowMainLooper().runOneTask();
        // The caller already holds failed from the timeout. The load's own later failure must not
        // add a second answer.
        assertEquals(singletonList("failed"), first);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        cachingTimeout(10000);
        // The retry must get its own cached answer and stay cached. The earlier load's delayed
        // failure must not clear the lock or the cache under it.
        assertEquals(singletonList("cached 0.0"), cache(config));
        assertTrue(manager.isAdCached(config));
    }

    @Test
    public void anInterstitialThatFailsToShowIsClosedAndFreesTheNetwork() {
        AdConfig config = interstitial(SCREEN);
        assertEquals(singletonList("cached 0.0"), cache(config));
        // Once the activity is finished, the show cannot display. The adapter then reports only
        // adClosed, with no adDisplayed.
        activity.finish();
        assertEquals(singletonList("adClosed"), show(config));
        assertFalse(manager.isAdCached(config));
        // Caching another screen shows that the failed show released the lock.
        assertEquals(singletonList("cached 0.0"), cache(interstitial("Menu")));
    }

    @Test
    public void aScreenMappedAsRewardedOnlyGetsNoPlacement() {
        // With non_incent 0, the screen is treated as rewarded only, so a plain interstitial of it
        // finds no placement.
        SdkTestSupport.join(activity, new MillennialNetwork(), "screens_mapping_data",
                "{\"Bonus\":{\"non_incent\":0,\"network_screen\":\"bonus_mm\"}}");
        assertRefused(interstitial("Bonus"));
        assertTrue(logged("Ad Caching Failed"));
        // The refusal does not keep its config.
        assertEquals(singletonList("cached 0.0"), cache(interstitial(SCREEN)));
    }
}
