/*
 * Robolectric tests of how both game screens are left: each test loops over PlayWithCharacters and
 * Movies, builds the activity, may start the SDK with chosen networks, taps back or presses the
 * Back key, and then drains the main looper so queued ad loads and dialog clicks finish before the
 * asserts. Started activities are read from the screen's shadow queue, and ad state is read from
 * private fields by reflection.
 */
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.tellalin.SdkTestSupport;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.AdConfig;
import com.tellalin.thirdparty.AdMobNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Leaving PlayWithCharacters and Movies: the back button's interstitial and the Back key's dialog. */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {

    /** A new process: the SDK is started only as the test says, and the media are known. */
    @Before
    public void setUp() {
        SdkTestSupport.reset();
        SdkTestSupport.provideMediaInfo();
    }

    @Test
    public void backButtonRequestsBothAdsThenShowsTheLoadedAdMobAdAndOpensTheMenu() {
        for (Class<? extends Activity> type : screens()) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            // AdMob's adapter refuses the app's rewarded interstitial: the SDK has nothing to cache.
            SdkTestSupport.startWith(screen, AdMobNetwork.class);
            View back = backOf(screen);

            // The first tap navigates at once, starting the menu and finishing the screen, while
            // the ad requests only complete once the looper is idled.
            back.performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
            idle();
            // Reflection reaches the screen's private interstitial field, since the test has no
            // other access to it.
            InterstitialAd admob = ReflectionHelpers.getField(screen, "mInterstitialAd");
            assertTrue(admob.isLoaded());

            // On the second tap the loaded ad is shown and consumed, and once the looper is idled
            // the screen holds a new InterstitialAd object for the next time.
            back.performClick();
            assertFalse(admob.isLoaded());
            idle();
            assertNotSame(admob, ReflectionHelpers.getField(screen, "mInterstitialAd"));
            assertFalse(TellalinAds.Interstitial.isAdCached("BheemDiwaliFireWorks", true));
        }
    }

    @Test
    public void backButtonShowsTheTellalinAdThatItsOwnEarlierCallCached() {
        for (Class<? extends Activity> type : screens()) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            SdkTestSupport.startWith(screen);
            backOf(screen).performClick();
            // Drops the menu start from the first tap, so the queue checked below holds only the
            // second tap's starts.
            shadowOf(screen).getNextStartedActivity();
            idle();
            assertTrue(TellalinAds.Interstitial.isAdCached("BheemDiwaliFireWorks", true));

            backOf(screen).performClick();
            // The most recent start comes first: the menu, then the ad shown before it.
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            Intent ad = shadowOf(screen).getNextStartedActivity();
            assertEquals(TellalinAdActivity.class.getName(), ad.getComponent().getClassName());
            assertEquals("BheemDiwaliFireWorks", ((AdConfig) ad.getSerializableExtra("AD_CONFIG")).screenName);
        }
    }

    private static View backOf(Activity screen) {
        // The two screens name their back view differently: back in Movies, backBtn in
        // PlayWithCharacters.
        return screen instanceof Movies ? ((Movies) screen).back : ((PlayWithCharacters) screen).backBtn;
    }

    @Test
    public void backKeyAsksToExitNoStaysYesOpensTheMenu() {
        for (Class<? extends Activity> type : screens()) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            screen.onBackPressed();
            // By the time the dialog is up, the screen holds a non-null interstitial.
            assertNotNull(ReflectionHelpers.getField(screen, "interstitial"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Do you want to exit ?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            // One assertion covers both: after No, the dialog is dismissed and the screen keeps
            // running.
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
        // A raw array is created because Java cannot create an array of a generic class type,
        // which makes the cast unchecked.
        return new Class[] {PlayWithCharacters.class, Movies.class};
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
