/*
 * Runs the HyprMX, Leadbolt and NativeX adapters through AdManager with one network started per
 * test or per table row, and checks which configs each serves, the events its shows produce, and
 * how a held or timed-out config frees the network. start builds a new activity and starts the SDK
 * with just the given network; the table-driven tests call it once per row, so rows do not share
 * state. cacheAndShow caches, checks the ad is ready, shows it and checks it was consumed,
 * returning what AdManager heard.
 */
package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.ask;
import static com.tellalin.SdkTestSupport.assertRefused;
import static com.tellalin.SdkTestSupport.cache;
import static com.tellalin.SdkTestSupport.cachingTimeout;
import static com.tellalin.SdkTestSupport.show;
import static com.tellalin.sdk.adnetworks.AdFormat.BANNER;
import static com.tellalin.sdk.adnetworks.AdFormat.BRANDING;
import static com.tellalin.sdk.adnetworks.AdFormat.INTERSTITIAL;
import static com.tellalin.sdk.adnetworks.AdFormat.VIDEO;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The HyprMX, Leadbolt and NativeX adapters as AdManager drives them from the settings file. */
@RunWith(RobolectricTestRunner.class)
public class HyprMXLeadboltNativeXTest {

    /**
     * Events of an unrewarded show; a rewarded one adds adGratified between adDisplayed and
     * adCompleted.
     */
    private static final List<String> COMPLETED = asList("adDisplayed", "adCompleted", "adClosed");
    private static final List<String> REWARDED = asList("adDisplayed", "adGratified", "adCompleted", "adClosed");

    /**
     * Runs the main looper after startup so the network's setup tasks are done before a test asks
     * for ads.
     */
    private static void start(Class<? extends AdNetwork> network) {
        SdkTestSupport.startWith(Robolectric.buildActivity(Activity.class).setup().get(), network);
        ShadowLooper.idleMainLooper();
    }

    private static AdConfig config(AdFormat format, boolean rewarded, String screen) {
        return new AdConfig(format, rewarded, screen);
    }

    /** Caches and shows through AdManager: the events AdManager heard meanwhile. */
    private static List<String> cacheAndShow(AdConfig adConfig, String answer) {
        assertEquals(singletonList(answer), cache(adConfig));
        // The ad must be cached before the show and gone after it.
        assertTrue(AdManager.getInstance().isAdCached(adConfig));
        List<String> events = show(adConfig);
        assertFalse(AdManager.getInstance().isAdCached(adConfig));
        return events;
    }

    @Test
    public void leadboltServesUnrewardedInterstitialsAndVideosAndRefusesTheRest() {
        start(LeadboltNetwork.class);
        // The session caches an interstitial by itself, before any request: it is served at once.
        assertEquals(singletonList("cached 0.0"), ask(config(INTERSTITIAL, false, "Menu")));
        assertEquals(COMPLETED, cacheAndShow(config(INTERSTITIAL, false, "Menu"), "cached 0.0"));
        assertEquals(COMPLETED, cacheAndShow(config(VIDEO, false, "Menu"), "cached 0.0"));
        assertRefused(config(INTERSTITIAL, true, "Menu"), config(VIDEO, true, "Menu"),
                config(BANNER, false, "Menu"), config(BRANDING, false, "Menu"));
    }

    @Test
    public void leadboltReportsAModuleThatFailsToShowAsClosedAndFreesTheNetwork() {
        start(LeadboltNetwork.class);
        AdConfig interstitial = config(INTERSTITIAL, false, "Menu");
        assertEquals(singletonList("cached 0.0"), cache(interstitial));
        // With the assigned activity finishing, the module cannot show.
        AdManager.getInstance().getAssignedActivity().finish();
        // The failed show is heard only as adClosed.
        assertEquals(singletonList("adClosed"), show(interstitial));
        // The failed show released the network, so a different config is served.
        assertEquals(singletonList("cached 0.0"), cache(config(VIDEO, false, "Menu")));
    }

    @Test
    public void nativeXServesARewardedVideoWorthTheAmountAndAnUnrewardedInterstitial() {
        start(NativeXNetwork.class);
        assertEquals(REWARDED, cacheAndShow(config(VIDEO, true, "Menu"), "cached 10.0"));
        assertEquals(COMPLETED, cacheAndShow(config(INTERSTITIAL, false, "Menu"), "cached 0.0"));
        assertRefused(config(BANNER, false, "Menu"), config(BRANDING, false, "Menu"));
    }

    @Test
    public void hyprMXServesARewardedVideoWorthTheAmountAndRefusesTheRest() {
        start(HyprMXNetwork.class);
        assertEquals(REWARDED, cacheAndShow(config(VIDEO, true, "Menu"), "cached 10.0"));
        assertRefused(config(INTERSTITIAL, false, "Menu"), config(BANNER, false, "Menu"),
                config(BRANDING, false, "Menu"));
    }

    @Test
    public void aConfigHoldingANetworkMakesItRefuseAnotherUntilItsAdIsShown() {
        // Each row is the network, the config that takes hold of it, and a second config that must
        // wait until the first is shown.
        Object[][] cases = {
                {HyprMXNetwork.class, config(VIDEO, true, "Menu"), config(VIDEO, false, "Menu")},
                {LeadboltNetwork.class, config(INTERSTITIAL, false, "Menu"), config(VIDEO, false, "Menu")},
                // NativeX: a ready ad of the placement belongs to the config that cached it.
                {NativeXNetwork.class, config(VIDEO, true, "Menu"), config(VIDEO, false, "Menu")},
        };
        for (Object[] c : cases) {
            start(network(c[0]));
            AdConfig holder = (AdConfig) c[1];
            AdConfig other = (AdConfig) c[2];
            // Only the prefix is checked, as the holder's amount differs between networks.
            assertTrue(c[0].toString(), cache(holder).get(0).startsWith("cached"));
            assertEquals(c[0].toString(), singletonList("failed"), cache(other));
            show(holder);
            // Once the holder's ad is shown, the other config is served, unrewarded so worth 0.0.
            assertEquals(c[0].toString(), singletonList("cached 0.0"), cache(other));
        }
    }

    @Test
    public void aLoadLaterThanTheCachingTimeoutIsNotReportedAndFreesTheNetwork() {
        // Each row is the network, the config whose load times out, and the config that must then
        // be served.
        Object[][] cases = {
                {HyprMXNetwork.class, config(VIDEO, true, "Menu"), config(VIDEO, false, "Other")},
                {LeadboltNetwork.class, config(VIDEO, false, "Menu"), config(INTERSTITIAL, false, "Other")},
                // NativeX: the late fill makes the placement ready, and the timeout gave up its claim.
                {NativeXNetwork.class, config(VIDEO, true, "Menu"), config(VIDEO, false, "Menu")},
        };
        for (Object[] c : cases) {
            start(network(c[0]));
            cachingTimeout(0);
            // A zero timeout makes the request answer failed and leaves nothing cached for that
            // config.
            assertEquals(c[0].toString(), singletonList("failed"), cache((AdConfig) c[1]));
            assertFalse(c[0].toString(), AdManager.getInstance().isAdCached((AdConfig) c[1]));
            cachingTimeout(10000);
            // The timed-out config no longer holds the network, so the next config is served.
            assertEquals(c[0].toString(), singletonList("cached 0.0"), cache((AdConfig) c[2]));
        }
    }

    @Test
    public void nativeXStartsANewSessionAfterAFailedOne() {
        start(NativeXNetwork.class);
        Activity activity = AdManager.getInstance().getAssignedActivity();
        // An empty appId makes the session fail, so the interstitial below is refused.
        NativeXNetwork network = SdkTestSupport.join(activity, new NativeXNetwork(), "appId", "");
        assertRefused(config(INTERSTITIAL, false, "Menu"));
        // Joining the same network object again with a real appId starts a new session that serves
        // the interstitial.
        SdkTestSupport.join(activity, network, "appId", "diwalifireworks-nativex");
        assertEquals(singletonList("cached 0.0"), cache(config(INTERSTITIAL, false, "Menu")));
    }

    @Test
    public void nativeXMapsScreensToPlacementsByIncentive() {
        start(NativeXNetwork.class);
        // The mapping value is itself a JSON string holding the placement, with non_incent 1 for
        // Menu.
        AdManager.getInstance().getNetworks().get(0).getAdNetworkInfo().getCustomData().put("screens_mapping_data",
                "{\"Menu\": \"{\\\"non_incent\\\": 1, \\\"network_screen\\\": \\\"menu_video\\\"}\"}");
        // A placement marked non_incent 1 refuses the rewarded video but serves the unrewarded
        // one.
        assertRefused(config(VIDEO, true, "Menu"));
        assertEquals(singletonList("cached 0.0"), cache(config(VIDEO, false, "Menu")));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends AdNetwork> network(Object type) {
        return (Class<? extends AdNetwork>) type;
    }
}
