/*
 * Runs the AdColony adapter alone through AdManager and checks cache answers, shown event order
 * and the configurations it refuses. cache gives what the cache callback reported, as "cached
 * amount" or "failed", and sdkEvents gives the listener events heard. A rewarded video is worth
 * 5.0 here and an interstitial 0.0. The tests cover zone lookup from screen mappings, one held
 * configuration at a time, the caching timeout and caches queued before a fill.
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
import static com.tellalin.sdk.adnetworks.AdFormat.BRANDING;
import static com.tellalin.sdk.adnetworks.AdFormat.INTERSTITIAL;
import static com.tellalin.sdk.adnetworks.AdFormat.VIDEO;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdColonyNetworkTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
    private final AdConfig video = new AdConfig(VIDEO, true, SCREEN);
    /**
     * Differs from video only in its size, so it is a separate configuration asking for the same
     * zone.
     */
    private final AdConfig wideVideo = sized(VIDEO, true, SCREEN, 320, 0);
    private AdManager ads;

    @Before
    public void start() {
        ads = SdkTestSupport.startWith(Robolectric.buildActivity(Activity.class).setup().get(), AdColonyNetwork.class);
        // Runs the work the SDK start posted to the main looper before any test caches.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rewardedVideoIsCachedWorthTheAmountAndShown() {
        assertEquals(asList("cached 5.0"), cache(video));
        show(video);
        assertEquals(asList("adDisplayed", "adGratified", "adCompleted", "adClosed"), sdkEvents());
        // Showing consumes the cached ad.
        assertFalse(ads.isAdCached(video));
    }

    @Test
    public void interstitialIsShownAndOtherFormatsAreRefused() {
        AdConfig interstitial = new AdConfig(INTERSTITIAL, false, SCREEN + "Interstitial");
        assertEquals(asList("cached 0.0"), cache(interstitial));
        show(interstitial);
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed"), sdkEvents());
        assertRefused(new AdConfig(INTERSTITIAL, true, SCREEN), new AdConfig(VIDEO, false, SCREEN),
                new AdConfig(BANNER, false, SCREEN), new AdConfig(BRANDING, false, SCREEN));
    }

    @Test
    public void zoneComesOnlyFromAMappingOfItsKindOrTheScreenName() {
        // Mapped as non-incentivized only: no zone for a rewarded video, nor an interstitial for
        // the incentivized screen.
        assertEquals(asList("failed"), cache(new AdConfig(VIDEO, true, SCREEN + "Interstitial")));
        assertEquals(asList("failed"), cache(new AdConfig(INTERSTITIAL, false, SCREEN)));
        // Unmapped: the screen name is the zone, and it is not one of allZoneIds.
        assertEquals(asList("failed"), cache(new AdConfig(VIDEO, true, "Other")));
    }

    @Test
    public void anotherConfigIsRefusedUntilTheHeldOneCloses() {
        cache(video);
        // The zone is held by the cached video, so a second configuration is refused until that ad
        // has been shown and closed.
        assertEquals(asList("failed"), cache(wideVideo));
        show(video);
        assertEquals(asList("cached 5.0"), cache(wideVideo));
    }

    @Test
    public void timeoutFreesTheZoneAndTheLateFillServesTheNextCache() {
        // A zero timeout makes the cache fail before the fill arrives; the fill that comes later
        // is not reported to that caller.
        cachingTimeout(0);
        assertEquals(asList("failed"), cache(video));
        assertFalse(ads.isAdCached(video));
        // The late fill is kept and answers the next configuration for the zone.
        assertEquals(asList("cached 5.0"), cache(wideVideo));
    }

    @Test
    public void theCachedAnswerCanShowTheAdAtOnce() {
        final List<Boolean> shown = new ArrayList<>();
        for (final AdConfig config : asList(video, new AdConfig(INTERSTITIAL, false, SCREEN + "Interstitial"))) {
            ads.cacheAd(config, new Callbacks.WithSuccessAndFailure<Double, String>() {
                @Override
                public void onSuccess(Double amount) {
                    // Showing from inside onSuccess proves the ad is ready at the moment success
                    // is reported.
                    shown.add(ads.showAd(config));
                }

                @Override
                public void onFailure(String message) {
                }
            });
            // Idles after each config, so the video is shown and closed before the interstitial is
            // cached.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(asList(true, true), shown);
        assertEquals(asList("adDisplayed", "adGratified", "adCompleted", "adClosed", "adDisplayed", "adCompleted",
                "adClosed"), sdkEvents());
    }

    @Test
    public void twoCachesBeforeTheFillAreEachAnswered() {
        AdConfig interstitial = new AdConfig(INTERSTITIAL, false, SCREEN + "Interstitial");
        // ask does not idle, so all four requests are pending together before the single idle
        // below answers them.
        List<String> first = ask(video);
        List<String> second = ask(video);
        List<String> firstInterstitial = ask(interstitial);
        List<String> secondInterstitial = ask(interstitial);
        ShadowLooper.idleMainLooper();
        assertEquals(asList("cached 5.0"), first);
        assertEquals(asList("cached 5.0"), second);
        assertEquals(asList("cached 0.0"), firstInterstitial);
        assertEquals(asList("cached 0.0"), secondInterstitial);
    }
}
