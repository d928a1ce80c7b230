/*
 * Starts each of four adapters alone, with a fresh activity, and drives them through AdManager.
 * The tests check cache answers, the order of events heard while showing, reward amounts, banner
 * placement and refused formats. The helpers wrap SdkTestSupport: cache gives the cache answers,
 * show gives the events heard, and loadBanner wraps a container in a BannerUnit. Table-driven
 * tests restart the SDK for each row and pass the adapter class as the assertion message, so a
 * failure names the adapter.
 */
package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.askBanner;
import static com.tellalin.SdkTestSupport.assertRefused;
import static com.tellalin.SdkTestSupport.cache;
import static com.tellalin.SdkTestSupport.cachingTimeout;
import static com.tellalin.SdkTestSupport.show;
import static com.tellalin.sdk.adnetworks.AdFormat.BANNER;
import static com.tellalin.sdk.adnetworks.AdFormat.BRANDING;
import static com.tellalin.sdk.adnetworks.AdFormat.INTERSTITIAL;
import static com.tellalin.sdk.adnetworks.AdFormat.VIDEO;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.aerserv.sdk.AerServBanner;
import com.loopme.LoopMeBannerView;
import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.ads.banner.RMBannerView;

/** The AerServ, LoopMe, StartApp and RevMob adapters as AdManager drives them from the settings file. */
@RunWith(RobolectricTestRunner.class)
public class AerServLoopMeStartAppRevMobTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
    /**
     * Completion comes before gratification for these adapters; AerServ is the exception the first
     * test spells out.
     */
    private static final List<String> REWARDED =
            Arrays.asList("adDisplayed", "adCompleted", "adGratified", "adClosed");
    private static final List<String> COMPLETED = Arrays.asList("adDisplayed", "adCompleted", "adClosed");

    /**
     * Replaced on every start, so banner containers belong to the activity the SDK was last
     * started with.
     */
    private Activity activity;

    @Test
    public void aerServShowsARewardedInterstitialWorthTheAmountOfItsSettings() {
        // AerServ gratifies on dismissal, after its close.
        cachesAndShowsRewarded(AerServNetwork.class, config(INTERSTITIAL, true, SCREEN), 5.0,
                Arrays.asList("adDisplayed", "adCompleted", "adClosed", "adGratified"));
    }

    @Test
    public void loopMeShowsARewardedInterstitial() {
        // Only AerServ's settings give this screen a reward amount; the others cache it at 0.0.
        cachesAndShowsRewarded(LoopMeNetwork.class, config(INTERSTITIAL, true, SCREEN), 0.0, REWARDED);
    }

    @Test
    public void startAppShowsARewardedVideo() {
        cachesAndShowsRewarded(StartAppNetwork.class, config(VIDEO, true, SCREEN), 0.0, REWARDED);
    }

    @Test
    public void revMobShowsARewardedVideo() {
        cachesAndShowsRewarded(RevMobNetwork.class, config(VIDEO, true, SCREEN), 0.0, REWARDED);
    }

    @Test
    public void aerServBannerFillsTheUnitsContainerAndIsDestroyed() {
        // The returned view is the one the adapter placed in the container, and its class shows
        // which adapter made it.
        assertTrue(loadsAndDestroysBanner(AerServNetwork.class) instanceof AerServBanner);
    }

    @Test
    public void loopMeBannerFillsTheUnitsContainerAndIsDestroyed() {
        assertTrue(loadsAndDestroysBanner(LoopMeNetwork.class) instanceof LoopMeBannerView);
    }

    @Test
    public void revMobBannerFillsTheUnitsContainerAndIsDestroyed() {
        assertTrue(loadsAndDestroysBanner(RevMobNetwork.class) instanceof RMBannerView);
    }

    @Test
    public void otherAcceptedFormatsShowAndRefusedOnesAreNeverCached() {
        start(StartAppNetwork.class);
        // StartApp's plain interstitial closes without reporting completion, unlike its plain
        // video.
        assertEquals(Arrays.asList("adDisplayed", "adClosed"), cacheAndShow(config(INTERSTITIAL, false, "Formats")));
        assertEquals(COMPLETED, cacheAndShow(config(VIDEO, false, "Formats")));
        // Refused configurations are never cached.
        assertRefused(config(INTERSTITIAL, true, "Formats"), config(BANNER, false, "Formats"));
        start(RevMobNetwork.class);
        assertEquals(COMPLETED, cacheAndShow(config(INTERSTITIAL, false, "Formats")));
        assertEquals(COMPLETED, cacheAndShow(config(VIDEO, false, "Formats")));
        assertRefused(config(INTERSTITIAL, true, "Formats"), config(BRANDING, false, "Formats"));
        start(AerServNetwork.class);
        assertRefused(config(VIDEO, true, "Formats"), config(BRANDING, false, "Formats"));
        start(LoopMeNetwork.class);
        assertRefused(config(VIDEO, true, "Formats"), config(BRANDING, false, "Formats"));
    }

    @Test
    public void anAdConfigHoldingANetworkMakesItRefuseAnotherUntilItsAdIsShown() {
        // Each row gives the adapter, the configuration that takes hold of it and another
        // configuration that must wait.
        Object[][] cases = {
                {AerServNetwork.class, config(INTERSTITIAL, true, SCREEN), config(INTERSTITIAL, false, "LockB")},
                {LoopMeNetwork.class, config(INTERSTITIAL, true, "LockA"), config(INTERSTITIAL, false, "LockB")},
                {StartAppNetwork.class, config(VIDEO, true, "LockA"), config(VIDEO, false, "LockB")},
                {RevMobNetwork.class, config(INTERSTITIAL, false, "LockA"), config(INTERSTITIAL, false, "LockB")},
        };
        for (Object[] c : cases) {
            start(network(c[0]));
            AdConfig holder = (AdConfig) c[1];
            AdConfig other = (AdConfig) c[2];
            assertTrue(c[0].toString(), cache(holder).get(0).startsWith("cached"));
            assertEquals(c[0].toString(), singletonList("failed"), cache(other));
            // Showing the holder's ad releases the adapter, so the other configuration now caches.
            assertFalse(cacheAndShow(holder).isEmpty());
            assertEquals(c[0].toString(), singletonList("cached 0.0"), cache(other));
        }
    }

    @Test
    public void aLoadLaterThanTheCachingTimeoutIsNotReportedAndFreesTheNetwork() {
        // Each row gives the adapter, the configuration whose load is timed out and the one that
        // must still load afterwards.
        Object[][] cases = {
                {AerServNetwork.class, config(INTERSTITIAL, true, SCREEN), config(INTERSTITIAL, false, "TimeoutB")},
                {LoopMeNetwork.class, config(INTERSTITIAL, true, "TimeoutA"), config(INTERSTITIAL, false, "TimeoutB")},
                {StartAppNetwork.class, config(VIDEO, true, "TimeoutA"), config(VIDEO, false, "TimeoutB")},
                {RevMobNetwork.class, config(VIDEO, true, "TimeoutA"), config(VIDEO, false, "TimeoutB")},
        };
        for (Object[] c : cases) {
            start(network(c[0]));
            // A zero timeout makes the cache fail at once, and the late load must not leave the ad
            // cached.
            cachingTimeout(0);
            assertEquals(c[0].toString(), singletonList("failed"), cache((AdConfig) c[1]));
            assertFalse(c[0].toString(), AdManager.getInstance().isAdCached((AdConfig) c[1]));
            // Restores a timeout long enough for the next load to be answered.
            cachingTimeout(10000);
            assertEquals(c[0].toString(), singletonList("cached 0.0"), cache((AdConfig) c[2]));
        }
        for (Class<?> network : Arrays.asList(AerServNetwork.class, LoopMeNetwork.class, RevMobNetwork.class)) {
            start(network(network));
            cachingTimeout(0);
            TellalinBannerView container = new TellalinBannerView(activity);
            assertEquals(network.toString(), singletonList("failed"), loadBanner(config(BANNER, false, "TimeoutBanner"), container));
            // A banner that answers after its timeout must not be put into the container.
            assertEquals(network.toString(), 0, container.getChildCount());
        }
    }

    @Test
    public void aerServBannersLoadingTogetherEachAnswerTheirOwnCallerAndOneWithNoContainerFailsAtTheTimeout() {
        start(AerServNetwork.class);
        TellalinBannerView firstContainer = new TellalinBannerView(activity);
        // askBanner does not idle, so this load is still pending when the second one runs; each
        // answer must reach its own caller and container.
        List<String> first = askBanner(config(BANNER, false, "Home"), new BannerUnit(firstContainer));
        TellalinBannerView secondContainer = new TellalinBannerView(activity);
        assertEquals(singletonList("loaded"), loadBanner(config(BANNER, false, "Menu"), secondContainer));
        assertEquals(singletonList("loaded"), first);
        assertEquals(1, firstContainer.getChildCount());
        assertEquals(1, secondContainer.getChildCount());
        // A banner with no container to show it in is dropped unreported; the caching timeout answers.
        List<String> answers = SdkTestSupport.loadBanner(config(BANNER, false, "Empty"), new BannerUnit());
        // Advances ten seconds of looper time so the caching timeout can answer the banner with no
        // container.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(singletonList("failed"), answers);
    }

    @Test
    public void loopMeWithoutItsAppKeyIsNotAskedForAds() {
        start(LoopMeNetwork.class);
        // A new LoopMeNetwork joined without an app key stays uninitialised.
        assertFalse(SdkTestSupport.join(activity, new LoopMeNetwork()).isInitialised());
        assertEquals(singletonList("failed"), cache(config(INTERSTITIAL, false, "NoKey")));
        assertEquals(singletonList("failed"), loadBanner(config(BANNER, false, "NoKey"), new TellalinBannerView(activity)));
        // Neither the cache nor the banner load reached the adapter's calls in a way that logged
        // an exception.
        assertFalse(SdkTestSupport.logged(" threw: "));
    }

    @Test
    public void aRevMobBannerLoadThatFailedOrTimedOutLeavesTheNextLoadToFillItsContainer() {
        start(RevMobNetwork.class);
        // The "NoFill" screen fails to load; the next load on the same adapter must still fill its
        // container.
        assertEquals(singletonList("failed"), loadBanner(config(BANNER, false, "NoFill"), new TellalinBannerView(activity)));
        TellalinBannerView container = new TellalinBannerView(activity);
        assertEquals(singletonList("loaded"), loadBanner(config(BANNER, false, "Home"), container));
        assertEquals(1, container.getChildCount());
        // Restarting gives a clean adapter for the timed-out case.
        start(RevMobNetwork.class);
        cachingTimeout(0);
        assertEquals(singletonList("failed"), loadBanner(config(BANNER, false, "Home"), new TellalinBannerView(activity)));
        cachingTimeout(10000);
        container = new TellalinBannerView(activity);
        assertEquals(singletonList("loaded"), loadBanner(config(BANNER, false, "Home"), container));
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void aRevMobAdLoadedForAnotherScreenOfItsPlacementIsReportedForTheScreenShowingIt() {
        // Each row gives the screen whose load times out, the screen mapped to the same placement,
        // and the events expected when that screen shows.
        Object[][] cases = {
                {config(INTERSTITIAL, false, "hall"), config(INTERSTITIAL, false, "Menu"), COMPLETED},
                {config(VIDEO, false, "hall"), config(VIDEO, false, "Menu"), COMPLETED},
                {config(VIDEO, true, "hall"), config(VIDEO, true, "Menu"), REWARDED},
        };
        for (Object[] c : cases) {
            start(RevMobNetwork.class);
            // Maps "Menu" to the placement "hall" for both rewarded and plain ads on the only
            // network started.
            AdManager.getInstance().getNetworks().get(0).getAdNetworkInfo().getCustomData().put("screens_mapping_data",
                    "{\"Menu\":{\"incent\":1,\"non_incent\":1,\"network_screen\":\"hall\"}}");
            // "hall" loads after its timeout, so "Menu", mapped to the same placement, finds it loaded.
            cachingTimeout(0);
            assertEquals(singletonList("failed"), cache((AdConfig) c[0]));
            cachingTimeout(10000);
            assertEquals(singletonList("cached 0.0"), cache((AdConfig) c[1]));
            assertEquals(c[2], show((AdConfig) c[1]));
            // The logs name the screen that showed the ad, not the one whose load filled it.
            assertTrue(c[1].toString(), SdkTestSupport.logged(" adDisplayed: RevMob " + c[1]));
            assertTrue(c[1].toString(), SdkTestSupport.logged(" adClosed: RevMob " + c[1]));
        }
    }

    @Test
    public void screensMappingSendsAScreenToItsPlacementOnlyForTheRewardItIsMappedFor() {
        start(AerServNetwork.class);
        // AerServ's settings map this screen only as rewarded, so a plain interstitial finds no
        // placement.
        assertEquals(singletonList("failed"), cache(config(INTERSTITIAL, false, SCREEN)));
        start(RevMobNetwork.class);
        AdManager.getInstance().getNetworks().get(0).getAdNetworkInfo().getCustomData()
                .put("screens_mapping_data", "{\"Menu\":{\"incent\":1,\"network_screen\":\" menu-video \"}}");
        assertEquals(singletonList("cached 0.0"), cache(config(VIDEO, true, "Menu")));
        assertTrue(Rm.isRewardedVideoLoaded("menu-video"));
        // "Menu" is mapped only for rewarded ads, so plain interstitials, plain videos and banners
        // all fail.
        assertEquals(singletonList("failed"), cache(config(INTERSTITIAL, false, "Menu")));
        assertEquals(singletonList("failed"), cache(config(VIDEO, false, "Menu")));
        assertEquals(singletonList("failed"), loadBanner(config(BANNER, false, "Menu"), new TellalinBannerView(activity)));
    }

    private void cachesAndShowsRewarded(Class<? extends AdNetwork> network, AdConfig ad, double amount,
                                        List<String> events) {
        start(network);
        // The cache answer carries the reward amount, formatted as a double, for example "cached
        // 5.0".
        assertEquals(singletonList("cached " + amount), cache(ad));
        assertTrue(AdManager.getInstance().isAdCached(ad));
        // The ad is already cached here, so cacheAndShow only shows it.
        assertEquals(events, cacheAndShow(ad));
        // The amount gratified must equal the amount reported at caching, with zero tolerance.
        assertEquals(amount, SdkTestSupport.lastGratified(), 0);
        assertFalse(AdManager.getInstance().isAdCached(ad));
    }

    /** Loads a banner into a container that holds an older view, then destroys it; gives the banner. */
    private View loadsAndDestroysBanner(Class<? extends AdNetwork> network) {
        start(network);
        TellalinBannerView container = new TellalinBannerView(activity);
        // The older view must be replaced by the banner, which leaves exactly one child.
        container.addView(new View(activity));
        AdConfig banner = config(BANNER, false, "Home");
        assertEquals(singletonList("loaded"), loadBanner(banner, container));
        assertEquals(1, container.getChildCount());
        View view = container.getChildAt(0);
        AdManager.getInstance().destroyBanner(banner);
        // Lets the work that destroyBanner posted run before the container is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, container.getChildCount());
        return view;
    }

    private void start(Class<? extends AdNetwork> network) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.startWith(activity, network);
        // Only one network was started, so index 0 is the adapter under test.
        assertTrue(AdManager.getInstance().getNetworks().get(0).isInitialised());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends AdNetwork> network(Object type) {
        return (Class<? extends AdNetwork>) type;
    }

    private static AdConfig config(AdFormat format, boolean rewarded, String screen) {
        return new AdConfig(format, rewarded, screen);
    }

    /** Caches if needed, shows through AdManager and gives the events AdManager heard meanwhile. */
    private static List<String> cacheAndShow(AdConfig ad) {
        // Caches only when needed and requires the first answer to be a success, so show always
        // has an ad to display.
        if (!AdManager.getInstance().isAdCached(ad)) {
            assertTrue(cache(ad).get(0).startsWith("cached"));
        }
        return show(ad);
    }

    private static List<String> loadBanner(AdConfig banner, TellalinBannerView container) {
        return SdkTestSupport.loadBanner(banner, new BannerUnit(container));
    }
}
