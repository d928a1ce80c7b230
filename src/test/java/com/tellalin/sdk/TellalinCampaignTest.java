/*
 * Plays the SDK's own video campaign through the app-facing TellalinAds calls as well as
 * AdManager, and drives the VideoAdFragment2 that TellalinAdActivity shows. Each test starts a
 * fresh SDK with only TellalinNetwork, caches and shows a screen, and builds the activity from the
 * intent the show started. Playback then moves only as the paused main looper is idled. AsyncTasks
 * run inline, so background work finishes within the step that starts it. Events are read back
 * from the SDK's log, and tearDown destroys whatever activity is still alive.
 */
package com.tellalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.tellalin.SdkTestSupport;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.TellalinNetwork;
import com.tellalin.sdk.enums.OutStreamVideoType;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.view.layout.TellalinScreenLayout;
import com.tellalin.sdk.userinterface.view.playback.VideoAdFragment2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The SDK's own campaigns, from TellalinAds through the network, TellalinAdActivity, VideoAdFragment2 and VideoAdPresenter. */
@RunWith(RobolectricTestRunner.class)
public class TellalinCampaignTest {

    /**
     * Requested as rewarded in every call that uses it, so a full play reports adGratified.
     */
    private static final String SCREEN = "BheemDiwaliFireWorks";

    private ActivityController<TellalinAdActivity> controller;
    private TellalinAdActivity adActivity;
    private VideoAdFragment2 player;
    private TellalinScreenLayout screen;

    @Before
    public void setUp() {
        // Runnable::run makes each AsyncTask's work run on the thread that executes it, within the
        // same looper step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SdkTestSupport.provideMediaInfo();
    }

    /** Caches and shows the app's campaign as the app does, and starts the activity it asks for. */
    private void show() {
        Activity app = start();
        // The answer to the cache request is posted, so the looper runs before the cached check
        // and the show, as an app would see it.
        TellalinAds.Interstitial.cacheRewarded(SCREEN);
        ShadowLooper.idleMainLooper();
        assertTrue(TellalinAds.Interstitial.isAdCached(SCREEN, true));
        TellalinAds.Interstitial.showRewarded(SCREEN);
        open(app);
    }

    private Activity start() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.startWith(app, TellalinNetwork.class);
        return app;
    }

    private void open(Activity app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Confirms the show asked for TellalinAdActivity before the activity is built from that
        // intent.
        assertEquals(TellalinAdActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
        adActivity = controller.get();
        ShadowLooper.idleMainLooper();
        // The player is the activity's first fragment, and its layout holds the screen controls
        // the tests press.
        player = (VideoAdFragment2) adActivity.getFragmentManager().getFragments().get(0);
        screen = player.getVideoLayout().getScreenLayout();
    }

    /**
     * The player goes as a finished activity goes, and its measurement with it; the measurement's
     * last pass (run at once by the executor above) is delivered, so no later test waits for it.
     */
    @After
    public void tearDown() {
        // One test destroys its own activities and leaves the last controller assigned, so a
        // second destroy is skipped.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    private static void play(long ms) {
        // Advances the main looper's clock by ms and runs every task due meanwhile; this is the
        // only way playback time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void cachedCampaignPlaysFullScreenToItsEndAndIsUsedUp() {
        show();
        // The activity's window must carry the FLAG_FULLSCREEN bit.
        assertTrue((adActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(player.isVideoPlaying());
        // 1 is the button state these tests pair with a playing video; a pause turns it to 2.
        assertEquals(1, screen.getOSPlayButton().getState());
        assertEquals(Collections.singletonList("adDisplayed"), SdkTestSupport.sdkEvents());
        play(1000);
        // A full play of this rewarded campaign reports completion and gratification before the
        // close.
        assertEquals(Arrays.asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), SdkTestSupport.sdkEvents());
        assertTrue(adActivity.isFinishing());
        assertFalse(TellalinAds.Interstitial.isAdCached(SCREEN, true));
    }

    @Test
    public void backDuringTheVideoOr360AdEndsItAsSkippedAndUsesItUp() {
        // Ten seconds of media keep both ads playing when back is pressed one second in.
        SdkTestSupport.provideMedia(10000, 0);
        AdConfig[] configs = {new AdConfig(AdFormat.INTERSTITIAL, true, SCREEN),
                new AdConfig(AdFormat.INTERSTITIAL, false, "BheemDiwaliFireWorks360")};
        for (AdConfig config : configs) {
            // Each pass clears the log and restarts the SDK, so each config's events are counted
            // on their own.
            ShadowLog.clear();
            Activity app = start();
            // One config is the rewarded video screen and the other the 360 screen, both shown
            // through AdManager rather than TellalinAds.
            SdkTestSupport.cache(config);
            assertTrue(AdManager.getInstance().showAd(config));
            controller = Robolectric.buildActivity(TellalinAdActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            play(1000);
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
            // The screen name labels the config that failed.
            assertEquals(config.screenName, Arrays.asList("adDisplayed", "adSkipped", "adClosed"), SdkTestSupport.sdkEvents());
            assertFalse(AdManager.getInstance().isAdCached(config));
        }
    }

    @Test
    public void playButtonPausesAndResumesThePlayback() {
        show();
        // The first click pauses. Two seconds then pass with the video held, longer than the
        // one-second media, and no completion may be reported.
        screen.getOSPlayButton().performClick();
        assertFalse(player.isVideoPlaying());
        assertEquals(2, screen.getOSPlayButton().getState());
        play(2000);
        assertEquals(Collections.singletonList("adDisplayed"), SdkTestSupport.sdkEvents());
        // The second click resumes where the video paused, so one more second reaches the end.
        screen.getOSPlayButton().performClick();
        assertTrue(player.isVideoPlaying());
        assertEquals(1, screen.getOSPlayButton().getState());
        play(1000);
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void skipClosesTheAdOnlyOnceTheCampaignAllowsIt() {
        // Ten seconds, long enough to reach the campaign's skip offset (3 s).
        SdkTestSupport.provideMedia(10000, 0);
        show();
        // Before the offset the skip text and the incent text show, and a click on skip must leave
        // the playback running.
        assertEquals(View.VISIBLE, screen.getTellalinSkipText().getVisibility());
        assertEquals(View.VISIBLE, screen.getTellalinIncentText().getVisibility());
        screen.getTellalinSkipButton().performClick();
        assertTrue(player.isVideoPlaying());
        assertFalse(adActivity.isFinishing());
        // At three seconds the skip button takes the place of the skip text.
        play(3000);
        assertEquals(View.VISIBLE, screen.getTellalinSkipButton().getVisibility());
        assertEquals(View.GONE, screen.getTellalinSkipText().getVisibility());
        screen.getTellalinSkipButton().performClick();
        // Skipping a rewarded ad reports adSkipped and no adGratified, and the cached ad is still
        // used up.
        assertEquals(Arrays.asList("adDisplayed", "adSkipped", "adClosed"), SdkTestSupport.sdkEvents());
        assertTrue(adActivity.isFinishing());
        assertFalse(TellalinAds.Interstitial.isAdCached(SCREEN, true));
    }

    @Test
    public void clickThroughOpensTheCampaignsUrl() {
        show();
        assertEquals(View.VISIBLE, screen.getTellalinClickThroughView().getVisibility());
        screen.getTellalinClickThroughView().performClick();
        Intent opened = shadowOf(adActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/diwali", opened.getDataString());
    }

    @Test
    public void infoPopUpHoldsThePlaybackAndSubmitsTheReport() throws Exception {
        show();
        screen.getImgBtnTriggerInfoPopUp().performClick();
        assertEquals(View.VISIBLE, player.getVideoLayout().getTellalinInfoPopupView().getVisibility());
        assertFalse(player.isVideoPlaying());
        // While the pop-up is open, the play button may not restart the playback.
        screen.getOSPlayButton().performClick();
        assertFalse("taps on the play button wait for the pop-up", player.isVideoPlaying());

        // The pop-up is a WebView. Its JavaScript interface is fetched through the shadow, and
        // submit is called by reflection, as the page's script would call it.
        Object bridge = shadowOf(player.getVideoLayout().getTellalinInfoPopupView()).getJavascriptInterface("TellalinFeedback");
        bridge.getClass().getMethod("submit", String.class, String.class, String.class)
                .invoke(bridge, "Offensive", "too loud", "2024-11-01T10:00:00Z");

        // The report is written to a file in the app's files directory. The test checks that it
        // names the campaign's offer id and the chosen type.
        String reports = new String(Files.readAllBytes(
                new File(adActivity.getFilesDir(), "tellalin_reports.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(reports, reports.contains("\"offer_id\":\"tellalin-diwali-1\"") && reports.contains("\"type\":\"Offensive\""));
        // Submitting closes the pop-up and restarts the playback, with the play button back in
        // state 1.
        assertEquals(View.GONE, player.getVideoLayout().getTellalinInfoPopupView().getVisibility());
        assertTrue(player.isVideoPlaying());
        assertEquals(1, screen.getOSPlayButton().getState());
    }

    @Test
    public void inFeedPlayerWaitsForItsPlayButtonAndNeverShowsSkipOrIncent() {
        SdkTestSupport.provideMedia(10000, 0);
        Activity app = start();
        // A rewarded VIDEO request marked IN_FEED, shown through AdManager rather than
        // TellalinAds.
        AdConfig inFeed = new AdConfig(AdFormat.VIDEO, true, SCREEN);
        inFeed.outStreamVideoType = OutStreamVideoType.IN_FEED;
        SdkTestSupport.cache(inFeed);
        assertTrue(AdManager.getInstance().showAd(inFeed));
        open(app);
        // The in-feed player waits for a tap: the button is in state 3, nothing plays, and no
        // event is logged yet.
        assertEquals(3, screen.getOSPlayButton().getState());
        assertFalse(player.isVideoPlaying());
        assertTrue(SdkTestSupport.sdkEvents().isEmpty());

        screen.getOSPlayButton().performClick();
        assertTrue(player.isVideoPlaying());
        assertEquals(1, screen.getOSPlayButton().getState());
        // 3.5 seconds pass the point at which the interstitial's skip button appears, yet the
        // in-feed player still hides skip, its text and the incent text.
        play(3500);
        assertEquals(View.GONE, screen.getTellalinSkipButton().getVisibility());
        assertEquals(View.GONE, screen.getTellalinSkipText().getVisibility());
        assertEquals(View.GONE, screen.getTellalinIncentText().getVisibility());
        // Even a direct request by tag to show the skip button is refused.
        player.setTagVisibility("tellalin_tag_skip_button", View.VISIBLE);
        assertEquals(View.GONE, screen.getTellalinSkipButton().getVisibility());
        assertEquals(Collections.singletonList("adDisplayed"), SdkTestSupport.sdkEvents());
    }

    @Test
    public void replayableCampaignStaysOpenForReplaysUntilItsCloseIsTapped() {
        show();
        AdCampaign campaign = ReflectionHelpers.getField(player, "adCampaign");
        // Changes the replay mode through reflection so the campaign offers a manual replay at its
        // end.
        ReflectionHelpers.setField(campaign, "replayMode", AdCampaign.ReplayMode.REPLAY_MODE_MANUAL);
        play(1000);
        assertFalse(adActivity.isFinishing());
        assertEquals(View.VISIBLE, screen.getImgViewReplay().getVisibility());

        // The replay click marks the campaign as a replay and plays again, with the skip button
        // hidden.
        screen.getImgViewReplay().performClick();
        assertTrue(campaign.isReplay);
        assertTrue(player.isVideoPlaying());
        assertEquals("not yet skippable on the replay", View.GONE, screen.getTellalinSkipButton().getVisibility());
        // 1.5 seconds take the one-second replay past its end.
        play(1500);
        assertFalse("a replay that ends leaves the player open", adActivity.isFinishing());

        // The skip button closes the campaign. Completion and gratification each appear once,
        // despite two plays.
        screen.getTellalinSkipButton().performClick();
        assertTrue(campaign.isClosed);
        assertTrue(adActivity.isFinishing());
        assertEquals(Arrays.asList("adDisplayed", "adCompleted", "adGratified", "adClosed"), SdkTestSupport.sdkEvents());
    }
}
