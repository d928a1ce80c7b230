package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.sdkEvents;
import static com.tellalin.sdk.adnetworks.AdFormat.BANNER;
import static com.tellalin.sdk.adnetworks.AdFormat.INTERSTITIAL;
import static com.tellalin.sdk.adnetworks.AdFormat.VIDEO;
import static com.tellalin.thirdparty.CacheRecorder.cache;
import static com.tellalin.thirdparty.CacheRecorder.show;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VungleNetworkTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
    private final AdConfig video = new AdConfig(VIDEO, true, SCREEN);
    private final AdConfig wideVideo = CacheRecorder.wider(VIDEO, true, SCREEN, 320);
    private AdManager ads;

    @Before
    public void start() {
        ads = CacheRecorder.start(VungleNetwork.class);
    }

    @Test
    public void rewardedVideoIsCachedAndShown() {
        assertEquals(0.0, cache(video).amount, 0);
        show(video);
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), sdkEvents());
        assertEquals(0.0, CacheRecorder.gratified(), 0);
        assertFalse(ads.isAdCached(video));
    }

    @Test
    public void anyVideoOfAMappedPlacementIsServedAndOtherFormatsAreRefused() {
        AdConfig plain = new AdConfig(VIDEO, false, SCREEN);
        cache(plain);
        show(plain);
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed"), sdkEvents());
        // Unmapped: the screen name is the placement, which init did not declare.
        assertNotNull(cache(new AdConfig(VIDEO, true, "Other")).failure);
        for (AdConfig refused : asList(new AdConfig(INTERSTITIAL, false, SCREEN), new AdConfig(BANNER, false, SCREEN))) {
            assertNotNull(refused.toString(), cache(refused).failure);
        }
    }

    @Test
    public void anotherConfigIsRefusedWhileOneLoadsUntilItCloses() {
        CacheRecorder loading = CacheRecorder.cacheNoIdle(video);
        CacheRecorder refused = CacheRecorder.cacheNoIdle(wideVideo);
        ShadowLooper.idleMainLooper();
        assertEquals(0.0, loading.amount, 0);
        assertNotNull(refused.failure);
        show(video);
        assertEquals(0.0, cache(wideVideo).amount, 0);
    }

    @Test
    public void timeoutDropsTheLateLoadAndFreesThePlacement() {
        CacheRecorder.cachingTimeout(0);
        CacheRecorder late = cache(video);
        assertNotNull(late.failure);
        assertEquals(null, late.amount);
        assertEquals(0.0, cache(wideVideo).amount, 0);
    }
}
