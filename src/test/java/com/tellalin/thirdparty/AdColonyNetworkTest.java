package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.sdkEvents;
import static com.tellalin.sdk.adnetworks.AdFormat.BANNER;
import static com.tellalin.sdk.adnetworks.AdFormat.BRANDING;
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

@RunWith(RobolectricTestRunner.class)
public class AdColonyNetworkTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
    private final AdConfig video = new AdConfig(VIDEO, true, SCREEN);
    private final AdConfig wideVideo = CacheRecorder.wider(VIDEO, true, SCREEN, 320);
    private AdManager ads;

    @Before
    public void start() {
        ads = CacheRecorder.start(AdColonyNetwork.class);
    }

    @Test
    public void rewardedVideoIsCachedWorthTheAmountAndShown() {
        assertEquals(5.0, cache(video).amount, 0);
        show(video);
        assertEquals(asList("adDisplayed", "adGratified", "adCompleted", "adClosed"), sdkEvents());
        assertFalse(ads.isAdCached(video));
    }

    @Test
    public void interstitialIsShownAndOtherFormatsAreRefused() {
        AdConfig interstitial = new AdConfig(INTERSTITIAL, false, SCREEN + "Interstitial");
        assertEquals(0.0, cache(interstitial).amount, 0);
        show(interstitial);
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed"), sdkEvents());
        for (AdConfig refused : asList(new AdConfig(INTERSTITIAL, true, SCREEN), new AdConfig(VIDEO, false, SCREEN),
                new AdConfig(BANNER, false, SCREEN), new AdConfig(BRANDING, false, SCREEN))) {
            assertNotNull(refused.toString(), cache(refused).failure);
        }
    }

    @Test
    public void zoneComesOnlyFromAMappingOfItsKindOrTheScreenName() {
        // Mapped as non-incentivized only: no zone for a rewarded video, nor an interstitial for
        // the incentivized screen.
        assertNotNull(cache(new AdConfig(VIDEO, true, SCREEN + "Interstitial")).failure);
        assertNotNull(cache(new AdConfig(INTERSTITIAL, false, SCREEN)).failure);
        // Unmapped: the screen name is the zone, and it is not one of allZoneIds.
        assertNotNull(cache(new AdConfig(VIDEO, true, "Other")).failure);
    }

    @Test
    public void anotherConfigIsRefusedUntilTheHeldOneCloses() {
        cache(video);
        assertNotNull(cache(wideVideo).failure);
        show(video);
        assertEquals(5.0, cache(wideVideo).amount, 0);
    }

    @Test
    public void timeoutFreesTheZoneAndTheLateFillServesTheNextCache() {
        CacheRecorder.cachingTimeout(0);
        CacheRecorder late = cache(video);
        assertNotNull(late.failure);
        assertEquals(null, late.amount);
        assertFalse(ads.isAdCached(video));
        assertEquals(5.0, cache(wideVideo).amount, 0);
    }
}
