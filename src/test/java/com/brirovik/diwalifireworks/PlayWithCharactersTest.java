/*
 * Robolectric tests of the fireworks screen. One test walks the timed sequence after each
 * character tap by advancing the main looper clock in steps. The other starts Unity through the
 * SDK and checks coin rewards. Each test begins from a reset SDK with media info provided, and
 * state is read from the screen's fields or by reflection.
 */
package com.brirovik.diwalifireworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.tellalin.SdkTestSupport;
import com.tellalin.thirdparty.Unity3DAdNetwork;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The fireworks screen: each character's GIF, then a firework with the looping sound, then the buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlayWithCharactersTest {

    private PlayWithCharacters screen;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        SdkTestSupport.provideMediaInfo();
        screen = Robolectric.buildActivity(PlayWithCharacters.class).setup().get();
    }

    @Test
    public void eachCharacterShowsItsGifThenAFireworkWithSoundForItsTimeThenTheButtons() {
        View[] characters = {screen.bheem, screen.chutki, screen.raju, screen.indu};
        // The arrays are paired by index: tapping characters[c] must show gifs[c] and keep the
        // buttons hidden for showMs[c] after the 2000 ms GIF.
        int[] gifs = {R.drawable.bheem_diwalifire, R.drawable.chutki_diwalifire, R.drawable.raju_diwalifire, R.drawable.kali_diwalifire};
        long[] showMs = {8000, 8000, 9000, 10000};
        for (int c = 0; c < characters.length; c++) {
            characters[c].performClick();
            assertEquals(View.VISIBLE, screen.gif2.getVisibility());
            // The GIF views expose their resource only through the private movieResourceId field.
            assertEquals(gifs[c], (int) ReflectionHelpers.getField(screen.gif2, "movieResourceId"));
            assertButtons(View.INVISIBLE);

            idle(2000);
            assertEquals(View.INVISIBLE, screen.gif2.getVisibility());
            assertEquals(View.VISIBLE, screen.gif1.getVisibility());
            int firework = ReflectionHelpers.getField(screen.gif1, "movieResourceId");
            // The firework comes from gifimages at the screen's own randomnumber, so the check
            // holds whatever index was drawn.
            assertEquals(firework, screen.gifimages[screen.randomnumber]);
            MediaPlayer player = screen.player;
            assertTrue(player.isPlaying() && player.isLooping());

            // Boundary check: for bheem, 2000 + 8000 ms after the tap the buttons return, and one
            // millisecond earlier they are still hidden.
            idle(showMs[c] - 1);
            assertButtons(View.INVISIBLE);
            idle(1);
            assertButtons(View.VISIBLE);
            assertEquals(View.INVISIBLE, screen.gif1.getVisibility());
            // END is the MediaPlayer state after release(), so the sound was released, not merely
            // paused.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void aReadyUnityAdIsShownOnEntryAndOnlyAFinishedNotSkippedAdAddsTenCoins() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkTestSupport.startWith(menu, Unity3DAdNetwork.class);
        // idle(0) runs only the tasks due now, letting the SDK finish starting before the screen
        // is built.
        idle(0);
        ActivityController<PlayWithCharacters> entered = Robolectric.buildActivity(PlayWithCharacters.class).setup();
        screen = entered.get();
        idle(0);
        // Entering showed the ready Unity ad, and its completion left 10 coins.
        assertEquals(10, screen.coins);
        assertTrue(SdkTestSupport.sdkEvents().contains("adCompleted"));

        IUnityAdsListener listener = ReflectionHelpers.getField(screen, "unityAdsListener");
        // A skipped finish reported straight to the screen's listener leaves the coins unchanged.
        listener.onUnityAdsFinish("video", UnityAds.FinishState.SKIPPED);
        assertEquals(10, screen.coins);

        // A screen that is gone no longer hears Unity.
        entered.destroy();
        UnityAds.show(menu);
        idle(0);
        // The coins are unchanged after destroy, so the screen's listener no longer reacts to a
        // show.
        assertEquals(10, screen.coins);
    }

    private void assertButtons(int visibility) {
        for (View v : new View[] {screen.bheem, screen.chutki, screen.raju, screen.indu, screen.backBtn}) {
            assertEquals(visibility, v.getVisibility());
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
