/*
 * Tests the Fyber adapter, whose full-screen ads are opened through FyberActivity: showAd starts
 * it from the test activity, it starts the ad's engagement for a result, and the result it
 * receives becomes the events the app hears. play() walks that path by hand, optionally recreating
 * FyberActivity midway or backing out of the ad. Other tests cover the single held interstitial,
 * banners and their click-through, loads that outlast the caching timeout, and the custom data a
 * rewarded video needs. A test must call showAd before play(), since play() reads the intent that
 * call started.
 */
package com.tellalin.thirdparty;

import static com.tellalin.SdkTestSupport.askBanner;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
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

    /**
     * As the app would: FyberActivity opens the ad's intent (and is recreated meanwhile if asked, as
     * on a rotation), the ad plays (or is backed out of) and answers.
     */
    private void play(boolean toTheEnd, boolean recreated) {
        // Reads the intent showAd started, so showAd must have been called before this.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        ActivityController<FyberActivity> controller = Robolectric.buildActivity(FyberActivity.class, shown).setup();
        FyberActivity fyberActivity = controller.get();
        // The ad request is captured before any recreate, so the same request is answered to the
        // new instance afterwards.
        ShadowActivity.IntentForResult ad = shadowOf(fyberActivity).getNextStartedActivityForResult();
        if (recreated) {
            // The recreated instance is the one given the result, which checks that it still waits
            // for its ad.
            fyberActivity = controller.recreate().get();
        }
        EngagementActivity engagement = Robolectric.buildActivity(EngagementActivity.class, ad.intent).setup().get();
        if (toTheEnd) {
            // Advancing the looper one second lets the engagement run to its end; backing out
            // instead takes the skipped path.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        } else {
            engagement.onBackPressed();
        }
        ShadowActivity answer = shadowOf(engagement);
        // Hands the engagement's result code and data to FyberActivity as the answer to its
        // request.
        shadowOf(fyberActivity).receiveResult(ad.intent, answer.getResultCode(), answer.getResultIntent());
        ShadowLooper.idleMainLooper();
        // FyberActivity must finish once it has its answer, whatever the ad did.
        assertTrue(fyberActivity.isFinishing());
    }

    @Test
    public void cachesAndShowsRewardedVideoThroughFyberActivity() {
        AdConfig video = new AdConfig(AdFormat.VIDEO, true, SCREEN);
        assertEquals(singletonList("cached 10.0"), cache(video));
        assertTrue(adManager.isAdCached(video));

        assertTrue(adManager.showAd(video));
        play(true, false);
        // Here gratification is heard before adCompleted, and no adDisplayed is heard at all.
        assertEquals(asList("adGratified", "adCompleted", "adClosed"), SdkTestSupport.sdkEvents());
        assertEquals(1.0, SdkTestSupport.lastGratified(), 0);
        assertFalse(adManager.isAdCached(video));
    }

    @Test
    public void fyberActivityWaitsForItsAdWhenRecreatedAndClosesWithoutOne() {
        AdConfig video = new AdConfig(AdFormat.VIDEO, true, SCREEN);
        assertEquals(singletonList("cached 10.0"), cache(video));
        assertTrue(adManager.showAd(video));
        play(true, true);
        assertEquals(asList("adGratified", "adCompleted", "adClosed"), SdkTestSupport.sdkEvents());

        // Started without extras, FyberActivity has no ad to open and finishes at once; destroying
        // it adds one more adClosed to the events.
        ActivityController<FyberActivity> noExtras = Robolectric.buildActivity(FyberActivity.class).setup();
        assertTrue(noExtras.get().isFinishing());
        noExtras.destroy();
        assertEquals(asList("adGratified", "adCompleted", "adClosed", "adClosed"), SdkTestSupport.sdkEvents());
    }

    @Test
    public void oneInterstitialConfigHoldsTheManagerUntilItsAdIsPlayed() {
        AdConfig home = new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN);
        AdConfig shop = new AdConfig(AdFormat.INTERSTITIAL, false, "Shop");
        assertEquals(singletonList("cached 0.0"), cache(home));
        // The home interstitial holds the manager, so the shop config is neither cached nor shown.
        assertEquals(singletonList("failed"), cache(shop));
        assertFalse(adManager.showAd(shop));

        assertTrue(adManager.showAd(home));
        // Backing out of the ad gives adSkipped then adClosed and frees the manager, so shop is
        // cached afterwards.
        play(false, false);
        assertEquals(asList("adSkipped", "adClosed"), SdkTestSupport.sdkEvents());
        assertEquals(singletonList("cached 0.0"), cache(shop));
    }

    @Test
    public void servesBannersButRefusesRewardedInterstitialsPlainVideoAndBranding() {
        assertRefused(new AdConfig(AdFormat.INTERSTITIAL, true, SCREEN),
                new AdConfig(AdFormat.VIDEO, false, SCREEN), new AdConfig(AdFormat.BRANDING, false, SCREEN));
        // A banner config with no size is enough here.
        AdConfig banner = new AdConfig(AdFormat.BANNER, false, SCREEN);
        TellalinBannerView container = new TellalinBannerView(activity);
        assertEquals(singletonList("loaded"), loadBanner(banner, new BannerUnit(container)));
        assertTrue(container.getChildAt(0) instanceof BannerAdView);
        adManager.destroyBanner(banner);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void aBannerClickedThroughIsDestroyedAndTheNextLoadShowsAnother() {
        AdConfig banner = new AdConfig(AdFormat.BANNER, false, SCREEN);
        TellalinBannerView container = new TellalinBannerView(activity);
        assertEquals(singletonList("loaded"), loadBanner(banner, new BannerUnit(container)));
        // A click-through destroys the banner, leaving the container empty until the next load.
        container.getChildAt(0).performClick();
        assertEquals(0, container.getChildCount());
        assertEquals(singletonList("loaded"), loadBanner(banner, new BannerUnit(container)));
        assertTrue(container.getChildAt(0) instanceof BannerAdView);
    }

    @Test
    public void twoBannerPlacementsLoadedTogetherEachHearTheirOwnLoad() {
        TellalinBannerView home = new TellalinBannerView(activity);
        TellalinBannerView shop = new TellalinBannerView(activity);
        // Both loads are issued before the looper runs, so each answer must reach its own
        // placement.
        List<String> homeAnswers = askBanner(new AdConfig(AdFormat.BANNER, false, SCREEN), new BannerUnit(home));
        List<String> shopAnswers = askBanner(new AdConfig(AdFormat.BANNER, false, "Shop"), new BannerUnit(shop));
        ShadowLooper.idleMainLooper();
        assertEquals(singletonList("loaded"), homeAnswers);
        assertEquals(singletonList("loaded"), shopAnswers);
        assertTrue(home.getChildAt(0) instanceof BannerAdView);
        assertTrue(shop.getChildAt(0) instanceof BannerAdView);
    }

    @Test
    public void aLateLoadAfterTheTimeoutIsNotReported() {
        cachingTimeout(0);
        AdConfig interstitial = new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN);
        AdConfig video = new AdConfig(AdFormat.VIDEO, true, SCREEN);
        // Under the zero timeout the interstitial and the video both give up, and neither counts
        // as cached.
        assertEquals(singletonList("failed"), cache(interstitial));
        assertEquals(singletonList("failed"), cache(video));
        assertFalse(adManager.isAdCached(interstitial));

        TellalinBannerView container = new TellalinBannerView(activity);
        // The banner gives up too and leaves the container empty.
        assertEquals(singletonList("failed"), loadBanner(new AdConfig(AdFormat.BANNER, false, SCREEN), new BannerUnit(container)));
        assertEquals(0, container.getChildCount());

        // The late interstitial and video are kept: the next requests are served by them.
        cachingTimeout(10000);
        assertEquals(singletonList("cached 0.0"), cache(interstitial));
        assertEquals(singletonList("cached 10.0"), cache(video));
        assertTrue(adManager.isAdCached(interstitial));
        assertTrue(adManager.isAdCached(video));
    }

    @Test
    public void customDataNeedsAnAppKeyAndTokenAndGivesTheAmount() {
        AdConfig video = new AdConfig(AdFormat.VIDEO, true, SCREEN);
        // With an app key and amount but no security_token, the rewarded video is refused.
        SdkTestSupport.join(activity, new FyberNetwork(), "appKey", "key", "amount", "0.1");
        assertRefused(video);
        SdkTestSupport.join(activity, new FyberNetwork(), "appKey", "key", "amount", "0.1", "security_token", "token");
        // With the token as well the video is cached, reporting the configured amount 0.1.
        assertEquals(singletonList("cached 0.1"), cache(video));
    }
}
