/*
 * Exercises the Chartboost adapter through AdManager under Robolectric: a rewarded video worth
 * 10.0, an unrewarded interstitial, the formats it refuses, a load that lands after the caching
 * timeout, and a show tried after the launching activity is gone. The activity controller is kept
 * so a test can drive the activity the SDK was started with through pause, stop and destroy before
 * showing.
 */
package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.assertRefused;
import static com.tellalin.SdkTestSupport.cache;
import static com.tellalin.SdkTestSupport.cachingTimeout;
import static com.tellalin.SdkTestSupport.sdkEvents;
import static com.tellalin.SdkTestSupport.show;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChartboostNetworkTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
    private final AdConfig video = new AdConfig(VIDEO, true, SCREEN);
    /**
     * Kept so a test can tear down the very activity the SDK was started with.
     */
    private ActivityController<Activity> launcher;
    private AdManager ads;

    @Before
    public void start() {
        launcher = Robolectric.buildActivity(Activity.class).setup();
        ads = SdkTestSupport.startWith(launcher.get(), ChartboostNetwork.class);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rewardedVideoIsCachedAndGratifiedWithTheVc() {
        // 10.0 is the reward reported with the cache answer; lastGratified must equal it after the
        // show.
        assertEquals(asList("cached 10.0"), cache(video));
        show(video);
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), sdkEvents());
        assertEquals(10.0, SdkTestSupport.lastGratified(), 0);
        assertFalse(ads.isAdCached(video));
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
    public void lateCacheIsNotReportedButServesTheNextRequest() {
        // The timeout stays zero for both requests: the first gives up and answers failed, and the
        // second is answered cached at once because the late load is kept for it.
        cachingTimeout(0);
        assertEquals(asList("failed"), cache(video));
        assertEquals(asList("cached 10.0"), cache(video));
    }

    @Test
    public void showFailingAfterTheLauncherIsDestroyedIsHeardAsAClose() {
        cache(video);
        // With the launcher destroyed the show cannot succeed; the app must hear only adClosed,
        // and the cached ad is still consumed.
        launcher.pause().stop().destroy();
        show(video);
        assertEquals(asList("adClosed"), sdkEvents());
        assertFalse(ads.isAdCached(video));
    }
}
