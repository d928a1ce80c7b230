package com.tellalin.thirdparty;

import static com.tellalin.thirdparty.NetworkTestSupport.SCREEN;
import static com.tellalin.thirdparty.NetworkTestSupport.cache;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fyber.ads.EngagementActivity;
import com.fyber.ads.banners.BannerAdView;
import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FyberNetworkTest {

    private Activity activity;
    private AdManager adManager;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adManager = SdkTestSupport.startWith(activity, FyberNetwork.class);
    }

    /** As the app would: FyberActivity opens the ad's intent, the ad plays (or is backed out of) and answers. */
    private void play(boolean toTheEnd) {
        Intent shown = shadowOf(activity).getNextStartedActivity();
        FyberActivity fyberActivity = Robolectric.buildActivity(FyberActivity.class, shown).setup().get();
        ShadowActivity.IntentForResult ad = shadowOf(fyberActivity).getNextStartedActivityForResult();
        EngagementActivity engagement = Robolectric.buildActivity(EngagementActivity.class, ad.intent).setup().get();
        if (toTheEnd) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        } else {
            engagement.onBackPressed();
        }
        ShadowActivity answer = shadowOf(engagement);
        shadowOf(fyberActivity).receiveResult(ad.intent, answer.getResultCode(), answer.getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(fyberActivity.isFinishing());
    }

    @Test
    public void cachesAndShowsRewardedVideoThroughFyberActivity() {
        AdConfig video = new AdConfig(AdFormat.VIDEO, true, SCREEN);
        assertEquals(Double.valueOf(10), cache(video).value);
        assertTrue(adManager.isAdCached(video));

        assertTrue(adManager.showAd(video));
        play(true);
        assertEquals(asList("adGratified", "adCompleted", "adClosed"), SdkTestSupport.sdkEvents());
        assertEquals(1.0, NetworkTestSupport.lastGratifiedAmount(), 0);
        assertFalse(adManager.isAdCached(video));
    }

    @Test
    public void oneInterstitialConfigHoldsTheManagerUntilItsAdIsPlayed() {
        AdConfig home = new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN);
        AdConfig shop = new AdConfig(AdFormat.INTERSTITIAL, false, "Shop");
        assertTrue(cache(home).succeeded);
        assertNotNull(cache(shop).failure);
        assertFalse(adManager.showAd(shop));

        assertTrue(adManager.showAd(home));
        play(false);
        assertEquals(asList("adSkipped", "adClosed"), SdkTestSupport.sdkEvents());
        assertTrue(cache(shop).succeeded);
    }

    @Test
    public void servesBannersButRefusesRewardedInterstitialsPlainVideoAndBranding() {
        for (AdConfig refused : asList(new AdConfig(AdFormat.INTERSTITIAL, true, SCREEN),
                new AdConfig(AdFormat.VIDEO, false, SCREEN), new AdConfig(AdFormat.BRANDING, false, SCREEN))) {
            assertNotNull(cache(refused).failure);
        }
        AdConfig banner = new AdConfig(AdFormat.BANNER, false, SCREEN);
        TellalinBannerView container = new TellalinBannerView(activity);
        assertTrue(NetworkTestSupport.loadBanner(banner, new BannerUnit(container)).succeeded);
        assertTrue(container.getChildAt(0) instanceof BannerAdView);
        adManager.destroyBanner(banner);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void aLateLoadAfterTheTimeoutIsNotReported() {
        NetworkTestSupport.cachingTimeout(0);
        AdConfig interstitial = new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN);
        NetworkTestSupport.Result<Double> cached = cache(interstitial);
        assertFalse(cached.succeeded);
        assertNotNull(cached.failure);
        assertFalse(adManager.isAdCached(interstitial));

        TellalinBannerView container = new TellalinBannerView(activity);
        assertFalse(NetworkTestSupport.loadBanner(new AdConfig(AdFormat.BANNER, false, SCREEN), new BannerUnit(container)).succeeded);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void customDataNeedsAnAppKeyAndTokenAndTheAmountIsAFloat() {
        HashMap<String, String> data = new HashMap<>();
        data.put("appKey", "key");
        data.put("amount", "0.1");
        FyberNetwork network = new FyberNetwork();
        network.initNetwork(activity, new AdNetworkInfo("Fyber", FyberNetwork.class.getName(), false, data));
        assertFalse(network.isInitialised());

        data.put("security_token", "token");
        network.initNetwork(activity, new AdNetworkInfo("Fyber", FyberNetwork.class.getName(), false, data));
        assertTrue(network.isInitialised());
        assertEquals(0.1f, network.getAdVC(new AdConfig(AdFormat.VIDEO, true, SCREEN)), 0);
        assertEquals(0.0, network.getAdVC(new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN)), 0);
    }
}
