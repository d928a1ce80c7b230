package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.assertRefused;
import static com.tellalin.SdkTestSupport.cache;
import static com.tellalin.SdkTestSupport.cachingTimeout;
import static com.tellalin.SdkTestSupport.loadBanner;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FyberNetworkTest {

    private static final String SCREEN = "BheemDiwaliFireWorks";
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
        assertEquals(singletonList("cached 10.0"), cache(video));
        assertTrue(adManager.isAdCached(video));

        assertTrue(adManager.showAd(video));
        play(true);
        assertEquals(asList("adGratified", "adCompleted", "adClosed"), SdkTestSupport.sdkEvents());
        assertEquals(1.0, SdkTestSupport.lastGratified(), 0);
        assertFalse(adManager.isAdCached(video));
    }

    @Test
    public void oneInterstitialConfigHoldsTheManagerUntilItsAdIsPlayed() {
        AdConfig home = new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN);
        AdConfig shop = new AdConfig(AdFormat.INTERSTITIAL, false, "Shop");
        assertEquals(singletonList("cached 0.0"), cache(home));
        assertEquals(singletonList("failed"), cache(shop));
        assertFalse(adManager.showAd(shop));

        assertTrue(adManager.showAd(home));
        play(false);
        assertEquals(asList("adSkipped", "adClosed"), SdkTestSupport.sdkEvents());
        assertEquals(singletonList("cached 0.0"), cache(shop));
    }

    @Test
    public void servesBannersButRefusesRewardedInterstitialsPlainVideoAndBranding() {
        assertRefused(new AdConfig(AdFormat.INTERSTITIAL, true, SCREEN),
                new AdConfig(AdFormat.VIDEO, false, SCREEN), new AdConfig(AdFormat.BRANDING, false, SCREEN));
        AdConfig banner = new AdConfig(AdFormat.BANNER, false, SCREEN);
        TellalinBannerView container = new TellalinBannerView(activity);
        assertEquals(singletonList("loaded"), loadBanner(banner, new BannerUnit(container)));
        assertTrue(container.getChildAt(0) instanceof BannerAdView);
        adManager.destroyBanner(banner);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void aLateLoadAfterTheTimeoutIsNotReported() {
        cachingTimeout(0);
        AdConfig interstitial = new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN);
        assertEquals(singletonList("failed"), cache(interstitial));
        assertFalse(adManager.isAdCached(interstitial));

        TellalinBannerView container = new TellalinBannerView(activity);
        assertEquals(singletonList("failed"), loadBanner(new AdConfig(AdFormat.BANNER, false, SCREEN), new BannerUnit(container)));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void customDataNeedsAnAppKeyAndTokenAndTheAmountIsAFloat() {
        AdConfig video = new AdConfig(AdFormat.VIDEO, true, SCREEN);
        SdkTestSupport.join(activity, new FyberNetwork(), "appKey", "key", "amount", "0.1");
        assertRefused(video);
        SdkTestSupport.join(activity, new FyberNetwork(), "appKey", "key", "amount", "0.1", "security_token", "token");
        assertEquals(singletonList("cached " + (double) 0.1f), cache(video));
    }
}
