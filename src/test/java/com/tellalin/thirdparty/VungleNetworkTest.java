/*
 * Checks the Vungle adapter under Robolectric. Rewarded and plain video of the mapped screen are
 * served, and interstitials and banners are refused. An unmapped screen fails because init
 * declared no placement for it. One config at a time holds the placement, from its load until its
 * ad closes or its caching timeout expires.
 */
package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.ask;
import static com.tellalin.SdkTestSupport.assertRefused;
import static com.tellalin.SdkTestSupport.cache;
import static com.tellalin.SdkTestSupport.cachingTimeout;
import static com.tellalin.SdkTestSupport.sdkEvents;
import static com.tellalin.SdkTestSupport.show;
import static com.tellalin.SdkTestSupport.sized;
import static com.tellalin.sdk.adnetworks.AdFormat.BANNER;
import static com.tellalin.sdk.adnetworks.AdFormat.INTERSTITIAL;
import static com.tellalin.sdk.adnetworks.AdFormat.VIDEO;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VungleNetworkTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
    private final AdConfig video = new AdConfig(VIDEO, true, SCREEN);
    /**
     * Same screen and format as video but sized, so it counts as a different config competing for
     * the same placement.
     */
    private final AdConfig wideVideo = sized(VIDEO, true, SCREEN, 320, 0);
    private AdManager ads;

    @Before
    public void start() {
        ads = SdkTestSupport.startWith(Robolectric.buildActivity(Activity.class).setup().get(), VungleNetwork.class);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rewardedVideoIsCachedAndShown() {
        // Vungle answers 0.0 both in the cache answer and as the gratified value.
        assertEquals(asList("cached 0.0"), cache(video));
        show(video);
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), sdkEvents());
        assertEquals(0.0, SdkTestSupport.lastGratified(), 0);
        assertFalse(ads.isAdCached(video));
    }

    @Test
    public void anyVideoOfAMappedPlacementIsServedAndOtherFormatsAreRefused() {
        AdConfig plain = new AdConfig(VIDEO, false, SCREEN);
        // Plain video of the mapped screen is served too, with no adGratified event.
        cache(plain);
        show(plain);
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed"), sdkEvents());
        // Unmapped: the screen name is the placement, which init did not declare.
        assertEquals(asList("failed"), cache(new AdConfig(VIDEO, true, "Other")));
        assertRefused(new AdConfig(INTERSTITIAL, false, SCREEN), new AdConfig(BANNER, false, SCREEN));
    }

    @Test
    public void anotherConfigIsRefusedWhileOneLoadsUntilItCloses() {
        List<String> loading = ask(video);
        // Asked while video still loads, the wide config is answered failed.
        List<String> refused = ask(wideVideo);
        ShadowLooper.idleMainLooper();
        assertEquals(asList("cached 0.0"), loading);
        assertEquals(asList("failed"), refused);
        show(video);
        // Closing the shown video frees the placement for the other config.
        assertEquals(asList("cached 0.0"), cache(wideVideo));
    }

    @Test
    public void timeoutDropsTheLateLoadAndFreesThePlacement() {
        cachingTimeout(0);
        // The load times out at once, its late result is dropped and the placement freed, so the
        // wide config then caches.
        assertEquals(asList("failed"), cache(video));
        assertEquals(asList("cached 0.0"), cache(wideVideo));
    }
}
