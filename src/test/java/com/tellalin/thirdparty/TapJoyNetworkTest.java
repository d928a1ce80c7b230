/*
 * Checks the Tapjoy adapter under Robolectric: caching and showing rewarded video, dropping a load
 * that finishes after its caching timeout, and holding the network for one config at a time. It
 * also checks how placement names come from screens, reading them back from the requestContent
 * lines logged under the Tapjoy tag. Custom data needs an sdkKey, and a rewardAmount that cannot
 * be parsed stops the init rather than defaulting.
 */
package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.assertRefused;
import static com.tellalin.SdkTestSupport.cache;
import static com.tellalin.SdkTestSupport.cachingTimeout;
import static com.tellalin.SdkTestSupport.show;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapJoyNetworkTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
    /**
     * Rewarded video of the default screen, which is mapped to a placement of its own.
     */
    private final AdConfig video = new AdConfig(AdFormat.VIDEO, true, SCREEN);
    private Activity activity;
    private AdManager adManager;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adManager = SdkTestSupport.startWith(activity, TapJoyNetwork.class);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cachesAndShowsRewardedVideo() {
        assertEquals(singletonList("cached 5.0"), cache(video));
        assertTrue(adManager.isAdCached(video));
        show(video);
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), SdkTestSupport.sdkEvents());
        assertEquals(1.0, SdkTestSupport.lastGratified(), 0);
        // The show uses up the cache.
        assertFalse(adManager.isAdCached(video));
    }

    @Test
    public void aLateLoadIsNotReportedOneConfigHoldsTheNetworkAndScreensMapToPlacements() {
        AdConfig shop = new AdConfig(AdFormat.VIDEO, true, "Shop");
        cachingTimeout(0);
        // Shop's request is made and times out at once; its late result must leave nothing cached.
        assertEquals(singletonList("failed"), cache(shop));
        assertFalse(adManager.isAdCached(shop));

        cachingTimeout(10000);
        // A non-rewarded video is served with amount 0.0. While it holds the network, a new Shop
        // request fails.
        assertEquals(singletonList("cached 0.0"), cache(new AdConfig(AdFormat.VIDEO, false, SCREEN)));
        assertEquals(singletonList("failed"), cache(shop));
        assertRefused(new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN), new AdConfig(AdFormat.BANNER, false, SCREEN));
        // Unmapped, the screen name is the placement.
        List<String> requested = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tapjoy")) {
            if (item.msg.startsWith("requestContent ")) {
                requested.add(item.msg.substring("requestContent ".length()));
            }
        }
        // Only two requests appear: the second Shop attempt and the refused interstitial and
        // banner never reach requestContent. The mapped screen asks for its placement name, not
        // its screen name.
        assertEquals(asList("Shop", "DiwaliFireworksVideo"), requested);
    }

    @Test
    public void anUnreadableRewardAmountStopsTheInit() {
        // Unlike InMobi and ironSource, an unreadable amount here refuses every ad instead of
        // giving 0.0.
        SdkTestSupport.join(activity, new TapJoyNetwork(), "sdkKey", "key", "rewardAmount", "five");
        assertRefused(video);
        SdkTestSupport.join(activity, new TapJoyNetwork(), "sdkKey", "key", "rewardAmount", "2");
        assertEquals(singletonList("cached 2.0"), cache(video));
    }
}
