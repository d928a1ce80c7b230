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
        assertEquals(10.0, cache(video).amount, 0);
        show(video);
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), sdkEvents());
        assertEquals(10.0, CacheRecorder.gratified(), 0);
        assertFalse(ads.isAdCached(video));
    }

    @Test
    public void interstitialIsShownAndOtherFormatsAreRefused() {
        AdConfig interstitial = new AdConfig(INTERSTITIAL, false, SCREEN);
        assertEquals(0.0, cache(interstitial).amount, 0);
        show(interstitial);
        assertEquals(asList("adDisplayed", "adCompleted", "adClosed"), sdkEvents());
        for (AdConfig refused : asList(new AdConfig(INTERSTITIAL, true, SCREEN), new AdConfig(VIDEO, false, SCREEN),
                new AdConfig(BANNER, false, SCREEN), new AdConfig(BRANDING, false, SCREEN))) {
            assertNotNull(refused.toString(), cache(refused).failure);
        }
    }

    @Test
    public void lateCacheIsNotReportedButServesTheNextRequest() {
        CacheRecorder.cachingTimeout(0);
        CacheRecorder late = cache(video);
        assertNotNull(late.failure);
        assertEquals(null, late.amount);
        assertEquals(10.0, cache(video).amount, 0);
    }

    @Test
    public void showFailingAfterTheLauncherIsDestroyedIsHeardAsAClose() {
        cache(video);
        launcher.pause().stop().destroy();
        show(video);
        assertEquals(asList("adClosed"), sdkEvents());
        assertFalse(ads.isAdCached(video));
    }
}
