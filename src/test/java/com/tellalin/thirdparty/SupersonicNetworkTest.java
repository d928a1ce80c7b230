/*
 * Checks the Supersonic adapter under Robolectric: it serves rewarded video and plain
 * interstitials and refuses the rest. Video and interstitial use separate slots. While the home
 * screen's video is cached, another screen's video fails, even after an interstitial has been
 * shown and closed. Only closing the video frees the slot. Custom data must carry an appKey for
 * the network to start, and rewardAmount sets the amount in the cache answer.
 */
package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.assertRefused;
import static com.tellalin.SdkTestSupport.cache;
import static com.tellalin.SdkTestSupport.show;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SupersonicNetworkTest {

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
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        SdkTestSupport.startWith(activity, SupersonicNetwork.class);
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
        // After recreation, the new activity must be the one the video is shown through.
        controller.recreate();
        show(video);
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), SdkTestSupport.sdkEvents());
    }

    @Test
    public void aScreenHoldsTheVideoSlotUntilItsAdCloses() {
        AdConfig shop = new AdConfig(AdFormat.VIDEO, true, "Shop");
        assertEquals(singletonList("cached 5.0"), cache(video));
        assertEquals(singletonList("failed"), cache(shop));

        AdConfig interstitial = new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN);
        assertEquals(singletonList("cached 0.0"), cache(interstitial));
        show(interstitial);
        // A Supersonic interstitial reports no adCompleted, only display and close.
        assertEquals(asList("adDisplayed", "adClosed"), SdkTestSupport.sdkEvents());
        // Closing the interstitial does not free the video slot that Shop waits for.
        assertEquals(singletonList("failed"), cache(shop));

        show(video);
        // Showing the home video through to its close frees the slot.
        assertEquals(singletonList("cached 5.0"), cache(shop));
    }

    @Test
    public void refusesRewardedInterstitialsPlainVideoBannersAndBranding() {
        assertRefused(new AdConfig(AdFormat.INTERSTITIAL, true, SCREEN), new AdConfig(AdFormat.VIDEO, false, SCREEN),
                new AdConfig(AdFormat.BANNER, false, SCREEN), new AdConfig(AdFormat.BRANDING, false, SCREEN));
    }

    @Test
    public void customDataGivesTheAppKeyAndRewardAmount() {
        SdkTestSupport.join(activity, new SupersonicNetwork(), "rewardAmount", "12.5");
        // Without appKey the network does not start, so the video is refused.
        assertRefused(video);
        SdkTestSupport.join(activity, new SupersonicNetwork(), "rewardAmount", "12.5", "appKey", "key");
        assertEquals(singletonList("cached 12.5"), cache(video));
        // The SDK rejects an empty app key only after init has returned.
        assertFalse(SdkTestSupport.join(activity, new SupersonicNetwork(), "appKey", "").isInitialised());
    }
}
