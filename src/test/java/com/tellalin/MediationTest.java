/*
 * Robolectric tests of ad mediation: each test starts AdManager on a plain activity with the
 * adapters it names. It then caches ads, shows them and loads banners through SdkTestSupport
 * helpers, which return the events AdManager heard. Adapters are asked in list order. The test
 * reads which network holds an ad from the manager's private cachedAds map. It changes live state,
 * such as a network's custom data, the caching timeout or the network list, to reach the refusal,
 * fallthrough and timeout paths. start is called again to switch networks within one test.
 */
package com.tellalin;

import static com.tellalin.SdkTestSupport.ask;
import static com.tellalin.SdkTestSupport.assertRefused;
import static com.tellalin.SdkTestSupport.cache;
import static com.tellalin.SdkTestSupport.cachingTimeout;
import static com.tellalin.SdkTestSupport.loadBanner;
import static com.tellalin.SdkTestSupport.show;
import static com.tellalin.SdkTestSupport.sized;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.AdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.thirdparty.AdMobNetwork;
import com.tellalin.thirdparty.CustomAdMobNetwork;
import com.tellalin.thirdparty.Unity3DAdNetwork;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The three first adapters served through AdManager from the app's settings file. */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
    /**
     * Event order for a plain shown ad; REWARDED adds adGratified right after adDisplayed, while
     * Unity's rewarded order, built in its own test, reports it last.
     */
    private static final List<String> SHOWN = Arrays.asList("adDisplayed", "adCompleted", "adClosed");
    private static final List<String> REWARDED =
            Arrays.asList("adDisplayed", "adGratified", "adCompleted", "adClosed");

    private Activity activity;
    private AdManager manager;

    @Before
    public void setUp() {
        // A bare Activity is enough to host the SDK; no app screen is involved.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @SafeVarargs
    private final void start(Class<? extends AdNetwork>... networks) {
        manager = SdkTestSupport.startWith(activity, networks);
        // Idling lets the networks' start-up tasks run before any cache request.
        ShadowLooper.idleMainLooper();
    }

    private static AdConfig config(AdFormat format, boolean rewarded, String screen) {
        return new AdConfig(format, rewarded, screen);
    }

    private AdNetwork cachedBy(AdConfig config) {
        // cachedAds maps each cached config to the network holding its ad, and a config absent
        // from it gives null.
        Map<AdConfig, AdNetwork> cached = ReflectionHelpers.getField(manager, "cachedAds");
        return cached.get(config);
    }

    /** Caches, shows and closes one ad: its value, and the events AdManager hears in order. */
    private void serve(AdConfig config, double value, List<String> events) {
        // cache answers with one "cached <value>" entry, where the value is what the settings give
        // this ad, for example 1.0 for the AdMob rewarded video.
        assertEquals(Arrays.asList("cached " + value), cache(config));
        assertTrue(manager.isAdCached(config));
        assertEquals(events, show(config));
        // Showing consumes the cached ad, so the config has to be cached again before the next
        // show.
        assertFalse(manager.isAdCached(config));
    }

    /**
     * A banner loads into the unit's container; after a tap that leaves the app, or destroyed, the
     * next load brings a fresh view.
     */
    private void banner() {
        // A 320 by 50 banner for the same screen as the other ads.
        AdConfig config = sized(AdFormat.BANNER, false, SCREEN, 320, 50);
        TellalinBannerView container = new TellalinBannerView(activity);
        assertEquals(Arrays.asList("loaded"), loadBanner(config, new BannerUnit(container)));
        // The loaded AdView is the container's first child.
        AdView first = (AdView) container.getChildAt(0);
        // The user taps it and leaves the app, which ends that banner; back in it, a new one loads.
        first.getAdListener().onAdLeftApplication();
        assertEquals(Arrays.asList("loaded"), loadBanner(config, new BannerUnit(container)));
        assertNotSame(first, container.getChildAt(0));
        first = (AdView) container.getChildAt(0);
        manager.destroyBanner(config);
        assertEquals(Arrays.asList("loaded"), loadBanner(config, new BannerUnit(container)));
        // Exactly one child after the reload means the destroyed banner was removed, not left
        // beside the new one.
        assertEquals(1, container.getChildCount());
        assertNotSame(first, container.getChildAt(0));
    }

    @Test
    public void adMobServesInterstitialRewardedVideoAndBanner() {
        start(AdMobNetwork.class);
        serve(config(AdFormat.INTERSTITIAL, false, SCREEN), 0.0, SHOWN);
        serve(config(AdFormat.VIDEO, true, SCREEN), 1.0, REWARDED);
        banner();
    }

    @Test
    public void customAdMobServesInterstitialRewardedVideoAndBanner() {
        start(CustomAdMobNetwork.class);
        serve(config(AdFormat.INTERSTITIAL, false, SCREEN), 0.0, SHOWN);
        serve(config(AdFormat.VIDEO, true, SCREEN), 1.0, REWARDED);
        banner();
    }

    @Test
    public void twoCachesOfAnInterstitialBeforeItLoadsAreEachAnswered() {
        for (Class<? extends AdNetwork> network : Arrays.asList(AdMobNetwork.class, CustomAdMobNetwork.class)) {
            start(network);
            AdConfig config = config(AdFormat.INTERSTITIAL, false, SCREEN);
            // ask returns at once with a list that is filled later, so both requests are pending
            // together before the looper is idled.
            List<String> first = ask(config);
            List<String> second = ask(config);
            ShadowLooper.idleMainLooper();
            // The network name is the failure message, telling which adapter lost an answer.
            assertEquals(network.getName(), Arrays.asList("cached 0.0"), first);
            assertEquals(network.getName(), Arrays.asList("cached 0.0"), second);
        }
    }

    @Test
    public void unityServesVideoAndClosesASkippedOne() {
        start(Unity3DAdNetwork.class);
        // The app shows the default placement itself (PlayWithCharacters): the adapter hears it too.
        UnityAds.show(activity);
        ShadowLooper.idleMainLooper();
        // Unity reports adGratified last, after the close, unlike the AdMob adapters.
        List<String> rewarded = Arrays.asList("adDisplayed", "adCompleted", "adClosed", "adGratified");
        serve(config(AdFormat.VIDEO, true, SCREEN), 10.0, rewarded);
        // lastGratified gives the amount of the latest reward, here the 10.0 the settings give
        // this rewarded video.
        assertEquals(10.0, SdkTestSupport.lastGratified(), 0);
        serve(config(AdFormat.VIDEO, false, "Menu"), 0.0, SHOWN);
        // The plain video left the reward as the settings give it.
        serve(config(AdFormat.VIDEO, true, SCREEN), 10.0, rewarded);
        assertEquals(10.0, SdkTestSupport.lastGratified(), 0);

        AdConfig skipped = config(AdFormat.VIDEO, true, SCREEN);
        cache(skipped);
        // showAd is called directly, not through show, so the test itself delivers the finish
        // callback below.
        manager.showAd(skipped);
        ShadowLog.clear();
        IUnityAdsListener listener = ReflectionHelpers.getField(manager.getNetworks().get(0), "listener");
        // A SKIPPED finish yields adSkipped then adClosed with no adGratified, and the config is
        // dropped from cachedAds.
        listener.onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.SKIPPED);
        assertEquals(Arrays.asList("adSkipped", "adClosed"), SdkTestSupport.sdkEvents());
        assertNull(cachedBy(skipped));
    }

    @Test
    public void eachNetworkRefusesWhatItDoesNotSupport() {
        // AdMob adapters refuse a rewarded interstitial, a plain video and branding; Unity refuses
        // any interstitial and banners.
        List<AdConfig> adMobRefuses = Arrays.asList(config(AdFormat.INTERSTITIAL, true, SCREEN),
                config(AdFormat.VIDEO, false, SCREEN), config(AdFormat.BRANDING, false, SCREEN));
        List<AdConfig> unityRefuses = Arrays.asList(config(AdFormat.INTERSTITIAL, true, SCREEN),
                config(AdFormat.INTERSTITIAL, false, SCREEN), config(AdFormat.BANNER, false, SCREEN));
        Object[][] cases = {{AdMobNetwork.class, adMobRefuses}, {CustomAdMobNetwork.class, adMobRefuses},
                {Unity3DAdNetwork.class, unityRefuses}};
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Class<? extends AdNetwork> network = (Class<? extends AdNetwork>) c[0];
            start(network);
            // The raw list is copied into an AdConfig array for the varargs helper.
            assertRefused(((List<?>) c[1]).toArray(new AdConfig[0]));
        }
    }

    @Test
    public void networksAreAskedInListOrderAndAFailureFallsThrough() {
        start(AdMobNetwork.class, CustomAdMobNetwork.class);
        AdConfig config = config(AdFormat.INTERSTITIAL, false, "Menu");
        cache(config);
        // With both networks able to serve, the first in the list holds the ad.
        assertSame(manager.getNetworks().get(0), cachedBy(config));

        // AdMob's mapping refuses this screen's interstitial: the next network caches it.
        manager.getNetworks().get(0).getAdNetworkInfo().getCustomData()
                .put("screens_mapping_data", "{\"Other\":\"{\\\"non_incent\\\":0}\"}");
        AdConfig other = config(AdFormat.INTERSTITIAL, false, "Other");
        assertEquals(Arrays.asList("cached 0.0"), cache(other));
        // The first network's refusal falls through to the second, which then holds the ad.
        assertSame(manager.getNetworks().get(1), cachedBy(other));
    }

    @Test
    public void aNetworkPastTheCachingTimeoutIsSkippedAndItsLateLoadNotReported() {
        start(AdMobNetwork.class, CustomAdMobNetwork.class);
        AdConfig config = config(AdFormat.INTERSTITIAL, false, SCREEN);
        // A zero timeout lets the first network's wait expire at once; the timeout is reset to
        // 10000 before idling, so the second network has time to load.
        cachingTimeout(0);
        List<String> answers = ask(config);
        cachingTimeout(10000);
        ShadowLooper.idleMainLooper();
        // A single answer shows that the first network's late load was not reported as a second
        // cached event.
        assertEquals(Arrays.asList("cached 0.0"), answers);
        assertSame(manager.getNetworks().get(1), cachedBy(config));
    }

    @Test
    public void aManagerHoldingOneConfigRefusesAnotherUntilItsAdCloses() {
        Object[][] cases = {{AdMobNetwork.class, AdFormat.INTERSTITIAL, false},
                {CustomAdMobNetwork.class, AdFormat.VIDEO, true}, {Unity3DAdNetwork.class, AdFormat.VIDEO, true}};
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Class<? extends AdNetwork> network = (Class<? extends AdNetwork>) c[0];
            start(network);
            // held and other differ only by screen, so the refusal comes from holding an ad, not
            // from the kind of config.
            AdConfig held = config((AdFormat) c[1], (Boolean) c[2], SCREEN);
            AdConfig other = config((AdFormat) c[1], (Boolean) c[2], "Menu");
            assertTrue(network.getName(), cache(held).get(0).startsWith("cached"));
            assertEquals(network.getName(), Arrays.asList("failed"), cache(other));
            // Showing and closing the held ad frees the manager to cache the other config.
            show(held);
            assertTrue(network.getName(), cache(other).get(0).startsWith("cached"));
        }
    }

    @Test
    public void screensMappingDataPicksTheAdUnitAndAWrongRewardKindGetsNone() {
        start(AdMobNetwork.class, CustomAdMobNetwork.class);
        cache(config(AdFormat.INTERSTITIAL, false, SCREEN));
        // Each AdMob ad manager keeps its ads in adMap keyed by ad unit id, so the keys show which
        // unit the mapping picked for SCREEN.
        Map<String, ?> adMobAds = ReflectionHelpers.getField(
                ReflectionHelpers.getField(manager.getNetworks().get(0), "adMobInterstitialManager"), "adMap");
        assertEquals("[ca-app-pub-0000000000000000/1000000001]", adMobAds.keySet().toString());
        // Removing the first network from the live list sends the next request to
        // CustomAdMobNetwork.
        manager.getNetworks().remove(0);
        cache(config(AdFormat.VIDEO, true, SCREEN));
        Map<String, ?> customAds = ReflectionHelpers.getField(
                ReflectionHelpers.getField(manager.getNetworks().get(0), "adMobVideoAdManager"), "adMap");
        assertEquals("[ca-app-pub-0000000000000000/2000000002]", customAds.keySet().toString());

        // Unity: the mapped placement is shown; the screen mapped as rewarded has none unrewarded.
        start(Unity3DAdNetwork.class);
        AdConfig rewarded = config(AdFormat.VIDEO, true, SCREEN);
        cache(rewarded);
        ShadowLog.clear();
        show(rewarded);
        boolean shown = false;
        // The placement shown is read back from the SDK's log lines under the TellalinAds tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TellalinAds")) {
            shown |= item.msg.endsWith("placement id: rewardedVideo");
        }
        assertTrue(shown);
        // The unrewarded request ends in one "failed" answer rather than an ad from the rewarded
        // placement.
        assertEquals(Arrays.asList("failed"), cache(config(AdFormat.VIDEO, false, SCREEN)));
    }
}
