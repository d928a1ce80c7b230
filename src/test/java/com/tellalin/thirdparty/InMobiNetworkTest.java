package com.tellalin.thirdparty;

import static com.tellalin.thirdparty.AdManagerCalls.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;

import com.tellalin.SdkTestSupport;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InMobiNetworkTest {

    private Activity activity;

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.startWith(activity, InMobiNetwork.class);
    }

    @Test
    public void cachesAndShowsTheAppsRewardedInterstitialWithTheCoinsAmount() {
        AdConfig config = interstitial(SCREEN, true);
        List<String> answers = cache(config);
        idleMainLooper();
        assertEquals(singletonList("cached 10.0"), answers);
        assertTrue(TellalinAds.Interstitial.isAdCached(SCREEN, true));
        TellalinAds.Interstitial.showRewarded(SCREEN);
        idleMainLooper();
        assertEquals(asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), SdkTestSupport.sdkEvents());
        assertTrue(logged(" adGratified: InMobi " + config + " 10.0"));

        assertTrue(refused(new AdConfig(AdFormat.VIDEO, true, SCREEN), new AdConfig(AdFormat.BRANDING, false, SCREEN)));
        assertEquals(singletonList("failed"), loadBanner(banner(SCREEN, 320, 50),
                new BannerUnit(new TellalinBannerView(activity))));
        // The screen's placement is flagged rewarded only.
        assertTrue(refused(interstitial(SCREEN, false)));
        assertTrue(logged("Invalid Placement Id"));
    }

    @Test
    public void aPendingConfigHoldsTheLockAndALateLoadIsKeptUnreported() {
        List<String> held = cache(interstitial(SCREEN, true));
        assertTrue(refused(interstitial("2", true)));
        assertTrue(logged("Cache Ad Failed !"));
        idleMainLooper();
        assertEquals(singletonList("cached 10.0"), held);

        SdkTestSupport.startWith(activity, InMobiNetwork.class);
        setCachingTimeout(0);
        List<String> late = cache(interstitial(SCREEN, true));
        idleMainLooper();
        assertEquals(singletonList("failed"), late);
        setCachingTimeout(10000);
        assertEquals(singletonList("cached 10.0"), cache(interstitial(SCREEN, true)));
    }

    @Test
    public void customDataGivesTheAmountAndUnmappedScreensMustBeNumericPlacements() {
        join(activity, new InMobiNetwork(), "AccountId", "account", "coins", "2.5");
        // A non-numeric screen fails and frees the lock for the next config.
        assertTrue(refused(interstitial("Menu", true)));
        List<String> numeric = cache(interstitial("42", true));
        idleMainLooper();
        assertEquals(singletonList("cached 2.5"), numeric);

        join(activity, new InMobiNetwork(), "AccountId", "account", "coins", "many");
        List<String> noAmount = cache(interstitial("43", true));
        idleMainLooper();
        assertEquals(singletonList("cached 0.0"), noAmount);
    }
}
