/*
 * Plays a 360 campaign end to end. Each test starts the SDK with only TellalinNetwork, caches and
 * shows the campaign through AdManager, and builds TellalinAdActivity from the intent the show
 * started. It then drives the VideoAdFragment inside that activity. Time passes only as the paused
 * main looper is idled, so media progress, skip offsets and preparation delays move exactly as far
 * as each test advances them. The media provider set before the test decides the clip's length,
 * and tearDown destroys the activity so its player does not outlive the test.
 */
package com.tellalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.TellalinNetwork;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.view.layout.TellalinScreenLayout;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;
import com.tellalin.sdk.userinterface.view.playback.VideoAdFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The SDK's 360 campaigns, from AdManager through the network, TellalinAdActivity, VideoAdFragment and AdPresenter. */
@RunWith(RobolectricTestRunner.class)
public class Tellalin360CampaignTest {

    /**
     * Looked up through AdManager as given; the tests rely on it naming a 360 campaign.
     */
    private static final String SCREEN = "BheemDiwaliFireWorks360";

    /**
     * Non-rewarded, so a completed play is expected to report no adGratified.
     */
    private final AdConfig config = new AdConfig(AdFormat.INTERSTITIAL, false, SCREEN);
    private ActivityController<TellalinAdActivity> controller;
    private TellalinAdActivity adActivity;
    private VideoAdFragment player;
    private TellalinVideoLayout layout;
    private TellalinScreenLayout screen;

    @Before
    public void setUp() {
        // Every player gets one second of media with no preparation delay, unless a test sets its
        // own provider before show.
        SdkTestSupport.provideMediaInfo();
    }

    /** Caches and shows the screen's campaign through AdManager, and starts the activity it asks for. */
    private void show() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.startWith(app, TellalinNetwork.class);
        SdkTestSupport.cache(config);
        assertTrue(AdManager.getInstance().showAd(config));
        // The show call only asks for the activity. Robolectric records the intent instead of
        // starting it, so the test builds the activity from that intent itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
        adActivity = controller.get();
        // Runs the work the activity and fragment posted while starting, so it is done before
        // their views are read.
        ShadowLooper.idleMainLooper();
        // The player is the activity's first fragment, and its root view is the video layout that
        // holds the screen controls.
        player = (VideoAdFragment) adActivity.getFragmentManager().getFragments().get(0);
        layout = (TellalinVideoLayout) player.getView();
        screen = layout.getScreenLayout();
    }

    @After
    public void tearDown() {
        // Every test calls show first, so controller is set here. The looper run afterwards lets
        // posted teardown work finish within this test.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    private static void play(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that span; this is how
        // playback time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Players that fail the test on a call their state does not allow, where a device throws. */
    private static void strictPlayers() {
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                // The behaviour is set on each player as it is created, so players made later,
                // such as one for a replay, are strict too.
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            }
        });
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a single short tap.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void cached360CampaignPlaysToItsEndAndIsUsedUp() {
        show();
        assertEquals(View.VISIBLE, screen.getImgIcon360().getVisibility());
        assertTrue(player.isPlaying());
        assertEquals(Collections.singletonList("adDisplayed"), SdkTestSupport.sdkEvents());
        // With one-second media, one second of clock reaches the end, after which the ad
        // completes, closes and finishes the activity.
        play(1000);
        assertEquals(Arrays.asList("adDisplayed", "adCompleted", "adClosed"), SdkTestSupport.sdkEvents());
        assertTrue(adActivity.isFinishing());
        assertFalse(AdManager.getInstance().isAdCached(config));
    }

    @Test
    public void touchingTheHotspotOpensItsUrl() {
        show();
        // A tap away from the hotspot starts nothing, so the next check knows any opened intent
        // comes from the second tap.
        tap(20, 400);
        assertNull(shadowOf(adActivity).getNextStartedActivity());
        tap(165, 115);
        Intent opened = shadowOf(adActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/diwali-360/sparklers", opened.getDataString());
    }

    @Test
    public void skipClosesTheAdOnlyOnceTheCampaignAllowsIt() {
        // Ten seconds of media keep the playback running past the skip offset.
        SdkTestSupport.provideMedia(10000, 0);
        show();
        assertEquals(View.VISIBLE, screen.getTellalinSkipText().getVisibility());
        // Before the skip offset this click must do nothing.
        screen.getTellalinSkipButton().performClick();
        assertFalse(adActivity.isFinishing());
        play(3000);
        assertEquals(View.VISIBLE, screen.getTellalinSkipButton().getVisibility());
        screen.getTellalinSkipButton().performClick();
        assertTrue(adActivity.isFinishing());
        // Skipping a 360 campaign is expected to report neither adSkipped nor adCompleted.
        assertEquals(Arrays.asList("adDisplayed", "adClosed"), SdkTestSupport.sdkEvents());
    }

    @Test
    public void playbackResumesOnlyWhenPreparedAndInteractionIsOn() {
        // Preparation takes 500 ms, and for that long the player exists but cannot play.
        SdkTestSupport.provideMedia(10000, 500);
        show();
        // Pausing and resuming before preparation must not start the playback; it has to wait for
        // the prepared player.
        controller.pause().resume();
        assertFalse("not prepared yet", player.isPlaying());
        play(500);
        assertTrue(player.isPlaying());

        // Opening the info pop-up pauses the playback. While the pop-up is open, a direct
        // resumePlayback call is held back, and closing the pop-up starts the playback again.
        screen.getImgBtnTriggerInfoPopUp().performClick();
        assertFalse(player.isPlaying());
        player.resumePlayback();
        assertFalse("the info pop-up holds the playback", player.isPlaying());
        screen.getImgBtnTriggerInfoPopUp().performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void pausedPlaybackGoesOnFromItsSavedPosition() {
        show();
        // 300 ms in, so the saved position is past zero.
        play(300);
        controller.pause();
        assertFalse(player.isPlaying());
        int saved = player.getCurrentPosition();
        assertTrue(saved > 0);
        // The clock moves while the player is paused, but the position must not.
        play(2000);
        assertEquals(saved, player.getCurrentPosition());
        controller.resume();
        assertTrue(player.isPlaying());
        // Plays to just short of the end. With saved at 300 this is 600 ms, leaving the position
        // near 900 of 1000, and the next 200 ms cross the end.
        play(1000 - saved - 100);
        assertFalse(adActivity.isFinishing());
        play(200);
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void playerErrorClosesTheAd() {
        strictPlayers();
        final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error is scheduled 300 ms into the media, inside the 500 ms the test then plays.
        media.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return media;
            }
        });
        show();
        play(500);
        assertTrue(adActivity.isFinishing());
        assertEquals(Arrays.asList("adDisplayed", "adClosed"), SdkTestSupport.sdkEvents());
    }

    @Test
    public void newPlayerForAReplayStartsOnceItIsPrepared() {
        strictPlayers();
        show();
        // The campaign is read and its replay mode changed through reflection, so it offers a
        // manual replay at its end.
        AdCampaign campaign = ReflectionHelpers.getField(player, "adCampaign");
        ReflectionHelpers.setField(campaign, "replayMode", AdCampaign.ReplayMode.REPLAY_MODE_MANUAL);
        play(1000);
        // A new player is prepared before the replay click. The strict players fail the test if
        // that click starts the player before preparation has run on the looper.
        player.prepareVideoPlayback();
        screen.getImgViewReplay().performClick();
        assertFalse(player.isPlaying());
        play(100);
        assertTrue(player.isPlaying());
    }

    @Test
    public void replayableCampaignStaysOpenUntilItsCloseIsTapped() {
        show();
        AdCampaign campaign = ReflectionHelpers.getField(player, "adCampaign");
        ReflectionHelpers.setField(campaign, "replayMode", AdCampaign.ReplayMode.REPLAY_MODE_MANUAL);
        play(1000);
        assertFalse(adActivity.isFinishing());
        assertEquals(View.VISIBLE, screen.getImgViewReplay().getVisibility());
        // Reaching the end of a manually replayable campaign reports nothing more yet.
        assertEquals(Collections.singletonList("adDisplayed"), SdkTestSupport.sdkEvents());

        // The skip button acts as the close here. adCompleted is expected only now, together with
        // adClosed.
        screen.getTellalinSkipButton().performClick();
        assertTrue(campaign.isClosed);
        assertTrue(adActivity.isFinishing());
        assertEquals(Arrays.asList("adDisplayed", "adCompleted", "adClosed"), SdkTestSupport.sdkEvents());
    }
}
