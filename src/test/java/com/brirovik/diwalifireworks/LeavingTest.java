package com.brirovik.diwalifireworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Leaving PlayWithCharacters and Movies: the back button's interstitial and the Back key's dialog. */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {

    @Test
    public void backButtonShowsACachedSdkAdFirstElseALoadedAdMobAdElseRequestsBothAndOpensTheMenu() {
        SdkTestSupport.provideMediaInfo();
        for (Class<? extends Activity> type : screens()) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            SdkNetwork sdk = new SdkNetwork();
            SdkTestSupport.startWith(screen, SdkNetwork.class).getNetworks().add(sdk);
            View back = screen instanceof Movies ? ((Movies) screen).back : ((PlayWithCharacters) screen).backBtn;

            back.performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
            assertEquals(1, sdk.requests);
            idle();
            InterstitialAd admob = ReflectionHelpers.getField(screen, "mInterstitialAd");
            assertTrue(admob.isLoaded());

            sdk.fill = true;
            InterstitialAd shown = admob;
            back.performClick();
            assertFalse(shown.isLoaded());
            idle();
            admob = ReflectionHelpers.getField(screen, "mInterstitialAd");
            assertNotSame(shown, admob);
            assertTrue(admob.isLoaded());
            assertEquals(2, sdk.requests);

            back.performClick();
            idle();
            assertEquals(1, sdk.shown);
            assertTrue(admob.isLoaded());
        }
    }

    @Test
    public void backKeyAsksToExitNoStaysYesOpensTheMenu() {
        SdkTestSupport.provideMediaInfo();
        for (Class<? extends Activity> type : screens()) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            screen.onBackPressed();
            assertNotNull(ReflectionHelpers.getField(screen, "interstitial"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Do you want to exit ?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(dialog.isShowing() || screen.isFinishing());
            assertNull(shadowOf(screen).getNextStartedActivity());

            screen.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens() {
        return new Class[] {PlayWithCharacters.class, Movies.class};
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A network in the SDK that caches the app's rewarded interstitial when told to fill. */
    public static class SdkNetwork implements AdNetwork {
        boolean fill;
        boolean cached;
        int requests;
        int shown;

        public void initNetwork(Context context, AdNetworkInfo info) {}
        public boolean isInitialised() { return true; }
        public AdNetworkInfo getAdNetworkInfo() { return null; }
        public boolean supportsAdConfig(AdConfig c) { return c.adFormat == AdFormat.INTERSTITIAL; }
        public void cacheAd(AdConfig c, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
            requests++;
            cached = fill;
            if (fill) callbacks.onSuccess(0.0); else callbacks.onFailure("no fill");
        }
        public void checkAdAvailability(AdConfig c, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
            if (cached) callbacks.onSuccess(null); else callbacks.onFailure("none");
        }
        public void showAd(AdConfig c, Callbacks.WithOnlyFailure<String> failure) {
            shown++;
            cached = false;
            AdManager.getInstance().adClosed(c, null);
        }
        public void showAdInContainer(AdConfig c, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {}
        public void adClosed(AdConfig c) {}
        public void loadBannerAd(AdConfig c, BannerUnit unit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {}
        public void destroyBannerAd(AdConfig c) {}
        public void notifyCachingTimeout(AdConfig c) {}
        public double getAdVC(AdConfig c) { return 0; }
        public boolean isTellalinNetwork() { return true; }
        public boolean verifyCampaignForAdConfig(AdConfig c, boolean verifyCached) { return true; }
    }
}
