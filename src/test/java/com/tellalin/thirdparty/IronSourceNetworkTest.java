/*
 * Runs the ironSource adapter under Robolectric and checks caching, showing and refusing through
 * SdkTestSupport. After startWith, the main looper is idled so anything the start posted has run
 * before a test asks for ads. Only rewarded video and plain interstitials are served. One screen
 * holds the interstitial slot until its ad closes, and screen names match without regard to case.
 * Custom data must carry a non-empty appKey, while an amount that cannot be read becomes 0.0.
 */
package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.assertRefused;
import static com.tellalin.SdkTestSupport.cache;
import static com.tellalin.SdkTestSupport.show;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.banners.BannerUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IronSourceNetworkTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
    /**
     * Rewarded video of the default screen. The cache answer reports 5.0, but the gratified value
     * seen on show is 1.0.
     */
    private final AdConfig video = new AdConfig(AdFormat.VIDEO, true, SCREEN);
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void start() {
        // The controller is kept so a test can recreate the activity after caching.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        SdkTestSupport.startWith(activity, IronSourceNetwork.class);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cachesAndShowsRewardedVideoThatCompletesOnceAndClosesOnce() {
        assertEquals(singletonList("cached 5.0"), cache(video));
        show(video);
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), SdkTestSupport.sdkEvents());
        assertEquals(1.0, SdkTestSupport.lastGratified(), 0);
    }

    @Test
    public void aRecreatedActivityIsTheOneResumedInTheSdkAndShowsTheVideo() {
        assertEquals(singletonList("cached 5.0"), cache(video));
        // Recreating after caching checks that the show goes through the new activity, not the
        // destroyed one.
        controller.recreate();
        show(video);
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), SdkTestSupport.sdkEvents());
    }

    @Test
    public void aScreenHoldsTheInterstitialSlotUntilItsAdCloses() {
        AdConfig home = new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN);
        AdConfig shop = new AdConfig(AdFormat.INTERSTITIAL, false, "Shop");
        assertEquals(singletonList("cached 0.0"), cache(home));
        // Shop fails because the home config still holds the slot, not because Shop is unknown: it
        // caches once home's ad has closed. The lower-case screen below caches because it counts
        // as the same screen.
        assertEquals(singletonList("failed"), cache(shop));
        assertEquals(singletonList("cached 0.0"), cache(new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN.toLowerCase())));

        show(home);
        // A plain interstitial gets no adGratified event.
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed"), SdkTestSupport.sdkEvents());
        assertEquals(singletonList("cached 0.0"), cache(shop));
    }

    @Test
    public void refusesRewardedInterstitialsPlainVideoBannersAndBranding() {
        assertRefused(new AdConfig(AdFormat.INTERSTITIAL, true, SCREEN), new AdConfig(AdFormat.VIDEO, false, SCREEN),
                new AdConfig(AdFormat.BANNER, false, SCREEN), new AdConfig(AdFormat.BRANDING, false, SCREEN));
        // A banner load with an empty BannerUnit still answers with a single failed.
        assertEquals(singletonList("failed"), SdkTestSupport.loadBanner(new AdConfig(AdFormat.BANNER, false, SCREEN), new BannerUnit()));
    }

    @Test
    public void customDataNeedsANonEmptyAppKeyAndAnUnreadableAmountIsZero() {
        // Without appKey the network does not start, so even the rewarded video is refused.
        SdkTestSupport.join(activity, new IronSourceNetwork(), "amount", "five");
        assertRefused(video);
        SdkTestSupport.join(activity, new IronSourceNetwork(), "amount", "five", "appKey", "");
        assertRefused(video);
        SdkTestSupport.join(activity, new IronSourceNetwork(), "amount", "five", "appKey", "key");
        // An unreadable amount does not block the init; the video caches with 0.0.
        assertEquals(singletonList("cached 0.0"), cache(video));
    }
}
