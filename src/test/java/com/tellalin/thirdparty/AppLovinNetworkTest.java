/*
 * Drives the AppLovin adapter through AdManager inside a Robolectric activity and checks what the
 * app hears: cache answers, show events in order, the reward amount, and which configs are
 * refused. Each test starts the SDK in start(), then uses the SdkTestSupport helpers, whose
 * answers are string lists such as "cached 2.5" or "failed". Order matters: a cached video must be
 * shown or timed out before a different video config is served.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppLovinNetworkTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
    private final AdConfig video = new AdConfig(VIDEO, true, SCREEN);
    /**
     * Same format, reward flag and screen as video but sized 320 by 0, so it is a distinct config
     * that can collide with video for the network's single video slot.
     */
    private final AdConfig wideVideo = sized(VIDEO, true, SCREEN, 320, 0);
    private AdManager ads;

    @Before
    public void start() {
        ads = SdkTestSupport.startWith(Robolectric.buildActivity(Activity.class).setup().get(), AppLovinNetwork.class);
        // Runs the tasks that startup queued on the main looper, so every test begins with the
        // network's setup finished.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rewardedVideoIsCachedAndGratifiedWithTheAmount() {
        // The number after "cached" is the reward amount, here 2.5, which lastGratified must match
        // after the show.
        assertEquals(asList("cached 2.5"), cache(video));
        show(video);
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), sdkEvents());
        assertEquals(2.5, SdkTestSupport.lastGratified(), 0);
        // Showing consumed the ad, so the config no longer counts as cached.
        assertFalse(ads.isAdCached(video));
        // The closed video freed its lock: another screen is served.
        assertEquals(asList("cached 2.5"), cache(new AdConfig(VIDEO, true, "Menu")));
    }

    @Test
    public void interstitialIsShownAndOtherFormatsAreRefused() {
        AdConfig interstitial = new AdConfig(INTERSTITIAL, false, SCREEN);
        assertEquals(asList("cached 0.0"), cache(interstitial));
        show(interstitial);
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed"), sdkEvents());
        assertRefused(new AdConfig(INTERSTITIAL, true, SCREEN), new AdConfig(VIDEO, false, SCREEN),
                new AdConfig(BANNER, false, SCREEN), new AdConfig(BRANDING, false, SCREEN));
    }

    @Test
    public void anotherVideoConfigIsRefusedWhileOneIsHeld() {
        cache(video);
        // The rewarded video config still holds the network, so a config differing only in size
        // gets failed and nothing is cached for it.
        assertEquals(asList("failed"), cache(wideVideo));
        assertFalse(ads.isAdCached(wideVideo));
    }

    @Test
    public void timeoutDropsTheLateLoadAndFreesTheVideo() {
        // A zero timeout makes the request give up before the load answers, so the app hears
        // failed while the load itself goes on.
        cachingTimeout(0);
        assertEquals(asList("failed"), cache(video));
        assertFalse(ads.isAdCached(video));
        // A long timeout again, so the next request can wait for its answer.
        cachingTimeout(10000);
        // The SDK holds the late load and hands it to the next preload during the call.
        assertEquals(asList("cached 2.5"), ask(wideVideo));
    }
}
