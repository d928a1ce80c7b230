/*
 * Drives OmidManager end to end under Robolectric and checks what is logged under the tag "OmSdk",
 * where each message is a session id followed by an event name and its details. Setup clears what
 * earlier tests left and starts the SDK with TellalinNetwork. It then lays out one 200 by 100 ad
 * view in a FrameLayout. The pass helper advances the main looper, which lets the tracker walk the
 * view hierarchy and log a state. The other helpers strip the session id, parse state events as
 * JSON and find the node that holds the ad view, so each test can compare events in order.
 */
package com.tellalin.sdk.omid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.galmetix.sdk.library.core.manager.SessionManager;
import com.galmetix.sdk.library.core.tracking.ImpressionTracker;
import com.tellalin.SdkTestSupport;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.TellalinNetwork;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * OmidManager on the OMID stand-in as the SDK starts it, and the tracker that the stand-in's session
 * starts (what it reports reaches the session and is logged as "OmSdk": "id state json").
 */
@RunWith(RobolectricTestRunner.class)
public class OmidManagerTest {

    /**
     * A process-wide singleton, so a session opened by one test survives into the next unless
     * setup destroys it.
     */
    private final OmidManager omid = OmidManager.getInstance();
    private Activity activity;
    private FrameLayout screen;
    private View adView;

    /** What other tests left: a session not destroyed, a tracker timer on a reset looper. */
    @Before
    public void startSdk() {
        // Both cleanups come before the SDK starts, so the new start cannot be reported to a
        // session or tracker left over from another test.
        omid.destroySession();
        ImpressionTracker.getInstance().stop();
        // Runs AsyncTask work inline on the calling thread, so its results are logged before a
        // test asserts on them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        SdkTestSupport.startWith(activity, TellalinNetwork.class);
        screen = new FrameLayout(activity);
        adView = view(200, 100);
        screen.addView(adView);
        activity.setContentView(screen);
        // Lets the first layout and tracker pass happen, then clears the log, so tests see only
        // the events they cause.
        pass();
        ShadowLog.clear();
    }

    private View view(int width, int height) {
        View view = new View(activity);
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        return view;
    }

    /** One tracker pass and everything it hands on. */
    private void pass() {
        // Runs every task due within the next 200 ms, which covers one tracker tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Then runs whatever that tick posted for the current time, such as the state it hands on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startVideoSession(ArrayList<View> obstructions) {
        omid.setUpNativeVideoAd(adView, Collections.singletonList(
                new MeasurementProvider("vendor", "https://measure.example/verify.js", "p=1")), obstructions);
    }

    /** What the OMID stand-in heard, in order, without the session ids. */
    private static List<String> omEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OmSdk")) {
            // Keeps what follows the first space and so drops the session id; a message with no
            // space has indexOf -1, so it is kept whole from index 0.
            events.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        }
        return events;
    }

    /**
     * Alternating key, value arguments: data("duration", 30, "volume", 1) gives {duration=30,
     * volume=1}. A repeated key keeps its last value, and an odd count throws on pairs[i + 1].
     */
    private static HashMap<String, Object> data(Object... pairs) {
        HashMap<String, Object> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private static List<JSONObject> states() throws Exception {
        List<JSONObject> states = new ArrayList<>();
        for (String event : omEvents()) {
            if (event.startsWith("state ")) {
                // 6 is the length of "state ", so only the JSON body is parsed.
                states.add(new JSONObject(event.substring(6)));
            }
        }
        return states;
    }

    /** The walked node holding the ad view, or null. */
    private static JSONObject parentOfAd(JSONObject node) {
        JSONArray children = node.optJSONArray("childViews");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            // A child carrying adSessionId is the ad view, so the node being walked is its parent;
            // the search is depth-first and returns the first match in child order.
            JSONObject found = child.has("adSessionId") ? node : parentOfAd(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void videoCampaignPlaybackReportsStartQuartilesAndCompletionOnceAndDestroysTheSessionOnClose() {
        SdkTestSupport.provideMediaInfo();
        TellalinAds.Interstitial.cacheRewarded("BheemDiwaliFireWorks");
        shadowOf(Looper.getMainLooper()).idle();
        TellalinAds.Interstitial.showRewarded("BheemDiwaliFireWorks");
        ActivityController<TellalinAdActivity> player = Robolectric.buildActivity(TellalinAdActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The campaign's video lasts 1.0 second (see the start event below), so two seconds of
        // looper time play it to the end and close the player.
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();

        // State events are dropped because their number depends on how many tracker passes ran
        // during playback; the one-shot events must appear exactly once each.
        List<String> events = new ArrayList<>();
        for (String event : omEvents()) {
            if (!event.startsWith("state ")) {
                events.add(event);
            }
        }
        assertEquals(Arrays.asList("start", "loaded skippable=true skipOffset=3.0 autoPlay=true position=STANDALONE",
                "impression", "start duration=1.0 volume=1.0", "firstQuartile", "midpoint", "thirdQuartile",
                "complete", "finish"), events);
        // Closing the player must end the session, leaving SessionManager with none.
        assertTrue(SessionManager.getInstance().getAdSessions().isEmpty());
    }

    @Test
    public void trackerReportsTheAdViewVisibleWhileOnScreenEachChangeOnceAndHiddenOnceGone() throws Exception {
        startVideoSession(new ArrayList<View>());
        // Two passes with no change between them must log one state, not two; the same holds after
        // each later change.
        pass();
        pass();
        adView.setTranslationX(40);
        pass();
        pass();
        screen.removeView(adView);
        pass();
        pass();

        List<JSONObject> states = states();
        // One state each for the first sight, the 40 px move and the removal.
        assertEquals(3, states.size());
        assertEquals(0, parentOfAd(states.get(0)).getJSONArray("childViews").getJSONObject(0).getInt("x"));
        assertEquals(40, parentOfAd(states.get(1)).getJSONArray("childViews").getJSONObject(0).getInt("x"));
        // Once the ad view is removed from the screen, the reported root has no children at all.
        assertFalse(states.get(2).has("childViews"));
    }

    @Test
    public void oneSessionAtATimeAndItsOneShotEventsOnceEach() {
        startVideoSession(new ArrayList<View>());
        View other = view(50, 50);
        screen.addView(other);
        // A second setup while a session is open is ignored: the expected events hold only one
        // "start" before "finish".
        omid.setUpNativeVideoAd(other, Collections.singletonList(
                new MeasurementProvider("vendor", "https://measure.example/verify.js", "")), null);
        // A start with zero duration is not reported, a start with duration 30 is, and the repeat
        // is dropped as a one-shot already sent.
        omid.trackPlaybackProgress("start", data("duration", 0, "volume", 1));
        omid.trackPlaybackProgress("start", data("duration", 30, "volume", 1));
        omid.trackPlaybackProgress("start", data("duration", 30, "volume", 1));
        omid.destroySession();
        // After the session is destroyed, a new session sends its own start again.
        startVideoSession(new ArrayList<View>());
        omid.trackPlaybackProgress("start", data("duration", 10, "volume", 0.5));

        assertEquals(Arrays.asList("start", "start duration=30.0 volume=1.0", "finish", "start",
                "start duration=10.0 volume=0.5"), omEvents());
        // Only the last session is left open.
        assertEquals(1, SessionManager.getInstance().getAdSessions().size());
    }

    @Test
    public void displaySessionAfterAVideoOneTakesNoPlaybackEvents() {
        startVideoSession(new ArrayList<View>());
        omid.destroySession();
        omid.setUpNativeAd(adView, Collections.singletonList(
                new MeasurementProvider("vendor", "https://measure.example/verify.js", "p=1")), null);
        // A display session logs "impression" when it starts and drops playback progress, even
        // right after a video session.
        omid.trackPlaybackProgress("start", data("duration", 30, "volume", 1));
        omid.trackPlaybackProgress("complete", null);

        assertEquals(Arrays.asList("start", "finish", "start", "impression"), omEvents());
    }

    @Test
    public void trackerSkipsViewsUnderTheAdAndReportsThoseOverItWithFriendlyOnesMarked() throws Exception {
        // Rebuilds the screen in child order: under, raised (z 5), ad, friendly.
        screen.removeAllViews();
        View under = view(10, 10);
        View raised = view(30, 30);
        raised.setZ(5);
        View friendly = view(20, 20);
        screen.addView(under);
        screen.addView(raised);
        screen.addView(adView);
        screen.addView(friendly);
        // Layout must finish before the session starts, so the first state has real sizes.
        pass();
        startVideoSession(new ArrayList<>(Collections.singletonList(friendly)));
        pass();

        // The walk keeps the ad view, the friendly view (width 20) and the raised one (width 30).
        // It skips "under", which is added before the ad and has no z to lift it.
        JSONArray walked = parentOfAd(states().get(0)).getJSONArray("childViews");
        assertEquals(3, walked.length());
        String id = walked.getJSONObject(0).getString("adSessionId");
        assertEquals(20, walked.getJSONObject(1).getInt("width"));
        // Friendly obstructions carry the id of the session they are friendly to, and the raised
        // view, not passed as an obstruction, carries none.
        assertEquals(id, walked.getJSONObject(1).getJSONArray("friendlyObstructionFor").getString(0));
        assertEquals(30, walked.getJSONObject(2).getInt("width"));
        assertFalse(walked.getJSONObject(2).has("friendlyObstructionFor"));
    }
}
