package com.tellalin.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.listeners.Callbacks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HyprMXLeadboltNativeXTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AdManager start(Class<? extends AdNetwork> network) {
        AdManager adManager = SdkTestSupport.startWith(activity, network);
        ShadowLooper.idleMainLooper();
        return adManager;
    }

    private static AdNetwork only(AdManager adManager) {
        List<AdNetwork> networks = ReflectionHelpers.getField(adManager, "networks");
        return networks.get(0);
    }

    /** Caches through AdManager, shows, and gives back the events AdManager heard. */
    private static List<String> cacheAndShow(AdManager adManager, AdConfig adConfig) {
        Result cached = new Result();
        adManager.cacheAd(adConfig, cached);
        ShadowLooper.idleMainLooper();
        assertEquals("cached", cached.outcome);
        assertTrue(adManager.isAdCached(adConfig));
        assertTrue(adManager.showAd(adConfig));
        ShadowLooper.idleMainLooper();
        assertFalse(adManager.isAdCached(adConfig));
        return SdkTestSupport.sdkEvents();
    }

    @Test
    public void leadboltServesANonRewardedInterstitialAndReportsCompletionThenClose() {
        AdManager adManager = start(LeadboltNetwork.class);
        assertEquals(Arrays.asList("adDisplayed", "adCompleted", "adClosed"),
                cacheAndShow(adManager, new AdConfig(AdFormat.INTERSTITIAL, false, "Menu")));
    }

    @Test
    public void nativeXServesARewardedVideoWithTheConfiguredAmount() {
        AdManager adManager = start(NativeXNetwork.class);
        AdConfig rewarded = new AdConfig(AdFormat.VIDEO, true, "Menu");
        assertEquals(10.0, only(adManager).getAdVC(rewarded), 0);
        assertEquals(0.0, only(adManager).getAdVC(new AdConfig(AdFormat.VIDEO, false, "Menu")), 0);
        assertEquals(Arrays.asList("adDisplayed", "adGratified", "adCompleted", "adClosed"),
                cacheAndShow(adManager, rewarded));
    }

    @Test
    public void hyprMXServesARewardedVideoAndRefusesInterstitials() {
        AdManager adManager = start(HyprMXNetwork.class);
        assertEquals(10.0, only(adManager).getAdVC(new AdConfig(AdFormat.VIDEO, true, "Menu")), 0);
        assertFalse(only(adManager).supportsAdConfig(new AdConfig(AdFormat.INTERSTITIAL, false, "Menu")));
        assertEquals(Arrays.asList("adDisplayed", "adGratified", "adCompleted", "adClosed"),
                cacheAndShow(adManager, new AdConfig(AdFormat.VIDEO, true, "Menu")));
    }

    @Test
    public void leadboltRefusesRewardedAdsAndBanners() {
        AdManager adManager = start(LeadboltNetwork.class);
        for (AdConfig refused : new AdConfig[]{new AdConfig(AdFormat.INTERSTITIAL, true, "Menu"),
                new AdConfig(AdFormat.VIDEO, true, "Menu"), new AdConfig(AdFormat.BANNER, false, "Menu")}) {
            Result result = new Result();
            adManager.cacheAd(refused, result);
            ShadowLooper.idleMainLooper();
            assertEquals("failed", result.outcome);
        }
    }

    @Test
    public void aWrongConfigIsRefusedWhileAnotherHoldsTheLockAndATimeoutReleasesIt() {
        AdNetwork leadbolt = only(start(LeadboltNetwork.class));
        AdConfig first = new AdConfig(AdFormat.INTERSTITIAL, false, "Menu");
        AdConfig other = new AdConfig(AdFormat.VIDEO, false, "Menu");
        Result late = new Result();
        leadbolt.cacheAd(first, late);
        Result refused = new Result();
        leadbolt.cacheAd(other, refused);
        assertEquals("failed", refused.outcome);

        leadbolt.notifyCachingTimeout(first);
        ShadowLooper.idleMainLooper();
        assertNull("a load after the timeout is not reported", late.outcome);
        Result next = new Result();
        leadbolt.cacheAd(other, next);
        ShadowLooper.idleMainLooper();
        assertEquals("cached", next.outcome);
    }

    @Test
    public void nativeXMapsScreensToPlacementsByIncentive() {
        AdNetwork nativeX = only(start(NativeXNetwork.class));
        HashMap<String, String> data = nativeX.getAdNetworkInfo().getCustomData();
        data.put("screens_mapping_data", "{\"Menu\": \"{\\\"non_incent\\\": 1, \\\"network_screen\\\": \\\"menu_video\\\"}\"}");
        Result rewarded = new Result();
        nativeX.cacheAd(new AdConfig(AdFormat.VIDEO, true, "Menu"), rewarded);
        assertEquals("failed", rewarded.outcome);
        Result nonRewarded = new Result();
        nativeX.cacheAd(new AdConfig(AdFormat.VIDEO, false, "Menu"), nonRewarded);
        ShadowLooper.idleMainLooper();
        assertEquals("cached", nonRewarded.outcome);
    }

    private static class Result implements Callbacks.WithSuccessAndFailure<Double, String> {
        String outcome;

        @Override
        public void onSuccess(Double amount) {
            outcome = "cached";
        }

        @Override
        public void onFailure(String message) {
            outcome = "failed";
        }
    }
}
