/*
 * Runs the controls of a player built on a TellalinVideoView. attach wires the video view's
 * prepared, completion and error listeners, and prepare hides the controls and opens the video.
 * start, or a tap on the play button, then begins playback, and onPlaybackStarted sets up
 * measurement on the first start. A main-thread progress task repeats every 250 ms: it fills the
 * bar, reports start and the quartiles, unlocks skip and counts down the reward. Calls must come
 * in the order getView, attach, prepare, start, since later methods read the layout, callback and
 * video view that these set; every playback event goes to OmidManager as a named event with key,
 * value data.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tellalin.adserver.TellalinAdServer;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.enums.OutStreamVideoType;
import com.tellalin.sdk.gesture.GestureHandler;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.omid.OmidManager;
import com.tellalin.sdk.userinterface.view.TellalinVideoView;
import com.tellalin.sdk.userinterface.view.layout.TellalinCustomPlayButton;
import com.tellalin.sdk.userinterface.view.layout.TellalinScreenLayout;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;
import com.tellalin.sdk.utils.AppUtils;
import com.tellalin.sdk.utils.TellalinStorage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drives the video player (VideoAdFragment2) through its PlayerCallback: builds its layout, plays
 * the campaign's video in the TellalinVideoView, shows progress, the skip button and the incent
 * text as the campaign allows, and handles the mute, click-through, info pop-up and replay views.
 * The player hears displayed, completed, dismissed and closed from here. The playback is measured
 * through OmidManager: a session on the video view from the first start until release.
 */
public class VideoAdPresenter {

    private static final int PROGRESS_INTERVAL_MS = 250;

    /** The player's gesture handler, kept with the presenter for the player's lifetime. */
    public GestureHandler gestureHandler;

    private final Context context;
    private final AdCampaign adCampaign;
    private final AdConfig adConfig;
    private final TellalinAdServer adServer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TellalinVideoLayout videoLayout;
    private PlayerCallback callback;
    private TellalinVideoView videoView;
    private boolean displayed;
    private boolean completed;
    /**
     * Survives replay, so "complete" and onAdCompleted go out only for the first end.
     */
    private boolean completionReported;
    private boolean skipAllowed;
    /**
     * Set only when onPause itself paused a playing video, so onResume restarts only what the
     * lifecycle stopped and leaves a pause made by the info pop-up alone.
     */
    private boolean pausedByLifecycle;
    private boolean muted;
    /**
     * Makes "start" go out once, on the first tick that sees the video playing with a known
     * duration; it is never reset, so a replay sends no second start.
     */
    private boolean startTracked;

    /**
     * Each run reposts itself until removeCallbacks stops it.
     */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public VideoAdPresenter(Context context, AdCampaign adCampaign, AdNetworkInfo adNetworkInfo, AdConfig adConfig) {
        this.context = context;
        this.adCampaign = adCampaign;
        // Read only by start, for its outStreamVideoType.
        this.adConfig = adConfig;
        this.adServer = new TellalinAdServer(context);
    }

    /** The player's layout, around a TellalinVideoView. */
    public View getView() {
        if (videoLayout == null) {
            // Built once and cached; prepare, onPlaybackStarted, playButton and the completion and
            // replay code all read videoLayout.
            videoLayout = new TellalinVideoLayout(context, new TellalinVideoView(context));
        }
        return videoLayout;
    }

    /**
     * Must run before prepare, because every later method uses this callback and this video view.
     */
    public void attach(PlayerCallback callback, TellalinVideoView videoView) {
        this.callback = callback;
        this.videoView = videoView;
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Preparation only hides the spinner; playback waits for start or a tap on the
                // play button.
                VideoAdPresenter.this.callback.setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackCompleted();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlaybackError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, and the ad closes once, as failed.
                return true;
            }
        });
    }

    /** Sets the controls as they are before playback and opens the campaign's video. */
    public void prepare() {
        // Every control except the spinner and the play image starts hidden before playback.
        String[] hidden = {"tellalin_tag_skip_button", "tellalin_tag_skip_text", "tellalin_tag_incent_text",
                "tellalin_tag_clickthrough_button", "tellalin_tag_mute_button", "tellalin_tag_branding_button",
                "tellalin_tag_trigger_info_button", "tellalin_tag_info_pop_up"};
        for (String tag : hidden) {
            callback.setTagVisibility(tag, View.GONE);
        }
        callback.setTagVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
        // "3" is the not-started code, matching getPlayState; it stays on the play image until
        // playback begins.
        callback.setTagText("tellalin_tag_os_play_image", "3");
        callback.setTagVisibility("tellalin_tag_os_play_image", View.VISIBLE);
        String branding = TellalinStorage.getStore(context).getBranding();
        // An empty branding text leaves the button's label unchanged; the button itself stays
        // hidden by the loop above.
        if (AppUtils.isNotEmpty(branding)) {
            videoLayout.getScreenLayout().getTellalinBrandingButton().setText(branding);
        }
        // The video opens asynchronously; the prepared listener set in attach hides the spinner
        // when it is ready.
        videoView.setVideoURI(Uri.parse(adCampaign.getVideoUrl()));
    }

    /** A full-screen ad starts at once, as a tap on its play button would; an in-feed one waits for the tap. */
    public void start() {
        if (OutStreamVideoType.NONE == adConfig.outStreamVideoType) {
            // The click goes through the play button, so the button's own handler starts playback,
            // just as it does for a tap.
            playButton().performClick();
        }
    }

    /** Asked for by the campaign's gesture: starts or resumes playback, or replays an ended video. */
    public void play() {
        // After the end, any play request becomes a replay, whatever the replay mode. Otherwise
        // state 2 or 3 gets a click and state 1 does nothing.
        if (completed) {
            replay();
        } else if (callback.getPlayState() != 1) {
            playButton().performClick();
        }
    }

    /**
     * Goes on with playback once nothing holds it any more (the info pop-up); asked for after an
     * ended video of a replayable campaign, it replays.
     */
    public void resume() {
        if (completed) {
            // An ended video with REPLAY_MODE_NONE stays ended; any other mode replays it.
            if (adCampaign.getReplayMode() != AdCampaign.ReplayMode.REPLAY_MODE_NONE) {
                replay();
            }
            return;
        }
        // Before the first start there is nothing to resume, and an open pop-up keeps the pause it
        // made.
        if (!displayed || callback.isInfoPopupShowing()) {
            return;
        }
        if (!callback.isVideoPlaying()) {
            // Only a video that has stopped is resumed, but the play image is set to 1 either way.
            videoView.resume();
        }
        callback.setTagText("tellalin_tag_os_play_image", "1");
    }

    /** Playback has started from the play button: the first start shows the ad. */
    public void onPlaybackStarted() {
        if (!displayed) {
            displayed = true;
            callback.onAdDisplayed();
            // The screen layout sits over the video, so it goes to OmidManager as an obstruction
            // of the measured view.
            ArrayList<View> obstructions = new ArrayList<>();
            obstructions.add(videoLayout.getScreenLayout());
            OmidManager.getInstance().setUpNativeVideoAd(videoView, adCampaign.getMeasurementProviderModelList(), obstructions);
            // A skip offset of 5 sends is_skippable true and skip_offset 5; an offset of 0 sends
            // false and 0.
            track("loaded", "is_skippable", adCampaign.getSkipOffset() > 0, "skip_offset", adCampaign.getSkipOffset());
        }
        // Removing the task before posting it keeps a single progress chain when starts follow one
        // another.
        handler.removeCallbacks(progressUpdate);
        handler.post(progressUpdate);
    }

    public boolean isInfoPopupEnabled() {
        return adCampaign.isInfoPopupEnabled();
    }

    /** The player's views hand their taps here; the play button's own control has already acted. */
    public void onViewClicked(View view) {
        TellalinScreenLayout screen = videoLayout.getScreenLayout();
        if (view == screen.getImgBtnTriggerInfoPopUp()) {
            toggleInfoPopup();
        } else if (view == screen.getTellalinSkipButton()) {
            onSkipClicked();
        } else if (view == screen.getTellalinAudioStateButton()) {
            // The button is checked while the sound is on; the tap has already toggled it.
            muted = !screen.getTellalinAudioStateButton().isChecked();
            // The same 0 or 1 level goes to the video view and to the volumeChange event, and the
            // mute flag goes to the player.
            videoView.setVolume(muted ? 0f : 1f);
            track("volumeChange", "volume", muted ? 0 : 1);
            callback.onMuteChanged(muted);
        } else if (view == screen.getTellalinClickThroughView()) {
            openClickUrl();
        } else if (view == screen.getImgViewReplay()) {
            replay();
        }
    }

    public void submitReport(String reportType, String reportText, String reportData, int position) {
        adServer.submitReport(adCampaign.getOfferId(), reportType, reportText, reportData, position);
    }

    public void release() {
        // The tick stops first, so nothing reads the suspended video view; the measurement session
        // ends after that.
        handler.removeCallbacks(progressUpdate);
        videoView.suspend();
        OmidManager.getInstance().destroySession();
    }

    public void onPause() {
        // Only a video that is actually playing is paused and flagged; pausing while the info
        // pop-up holds the video leaves the flag false, so onResume keeps it paused.
        if (callback.isVideoPlaying()) {
            pausedByLifecycle = true;
            videoView.pause();
            callback.setTagText("tellalin_tag_os_play_image", "2");
        }
    }

    public void onResume() {
        if (pausedByLifecycle) {
            // Cleared before resume, so a second onResume does nothing.
            pausedByLifecycle = false;
            resume();
        }
    }

    public void onStop() {
        handler.removeCallbacks(progressUpdate);
    }

    public void onDestroy() {
        release();
    }

    private TellalinCustomPlayButton playButton() {
        // The play button lives in the screen layout, so getView must have run first.
        return videoLayout.getScreenLayout().getOSPlayButton();
    }

    private void toggleInfoPopup() {
        if (callback.isInfoPopupShowing()) {
            callback.setTagVisibility("tellalin_tag_info_pop_up", View.GONE);
            resume();
        } else {
            // The pause writes state 2 before the pop-up shows; closing the pop-up goes through
            // resume, which does nothing if the ad was never displayed.
            videoView.pause();
            callback.setTagText("tellalin_tag_os_play_image", "2");
            callback.setTagVisibility("tellalin_tag_info_pop_up", View.VISIBLE);
        }
    }

    /** After the end the skip button closes the ad; before it, it skips once the campaign allows. */
    private void onSkipClicked() {
        // After the end the close sends true; a skip before the end sends false.
        if (completed) {
            adCampaign.isClosed = true;
            callback.onAdClosed(true);
        } else if (skipAllowed) {
            handler.removeCallbacks(progressUpdate);
            // A skip pauses the video, reports "skipped", tells the player dismissed, then marks
            // the campaign closed and closes with false.
            videoView.pause();
            track("skipped");
            callback.onAdDismissed();
            adCampaign.isClosed = true;
            callback.onAdClosed(false);
        }
    }

    private void openClickUrl() {
        // The click is tracked and onAdClicked sent only when AppUtils reports that the URL was
        // opened.
        if (AppUtils.openUrl(context, adCampaign.getVideoClickUrl())) {
            track("adUserInteraction", "adUserInteraction", "interaction_type_click");
            callback.onAdClicked();
        }
    }

    private void updateProgress() {
        int duration = videoView.getDuration();
        // A paused video, or a duration that is unknown or zero, skips the tick; this also rules
        // out a division by zero below.
        if (!callback.isVideoPlaying() || duration <= 0) {
            return;
        }
        int position = videoView.getCurrentPosition();
        // Rounded down: 10,400 ms of 20,000 ms gives 1,040,000 / 20,000 = 52.
        int percent = position * 100 / duration;
        callback.setTagText("tellalin_tag_video_progress_bar", String.valueOf(percent));
        if (!startTracked) {
            startTracked = true;
            // The duration goes out in seconds, so 20,000 ms becomes 20.0, and the volume as 0 or
            // 1.
            track("start", "duration", duration / 1000f, "volume", muted ? 0 : 1);
        }
        // Each quartile passed is reported; OmidManager reports each once a session.
        if (percent >= 25) {
            // At 52%, both firstQuartile and midpoint are sent on this tick, and again on every
            // later tick.
            track("firstQuartile");
        }
        if (percent >= 50) {
            track("midpoint");
        }
        if (percent >= 75) {
            track("thirdQuartile");
        }
        // Seconds become milliseconds, so 5 becomes 5000; 0 or less means no skip.
        int skipOffsetMs = adCampaign.getSkipOffset() * 1000;
        if (skipOffsetMs > 0 && !skipAllowed) {
            // At 3,200 ms with a 5,000 ms offset, the text is given the remaining 1,800 ms.
            // Reaching 5,000 ms unlocks skip once, and this block never runs again.
            if (position >= skipOffsetMs) {
                skipAllowed = true;
                callback.setTagVisibility("tellalin_tag_skip_text", View.GONE);
                callback.setTagVisibility("tellalin_tag_skip_button", View.VISIBLE);
            } else {
                callback.setTagText("tellalin_tag_skip_text", "Skip in " + AppUtils.secondsLeft(skipOffsetMs - position));
                callback.setTagVisibility("tellalin_tag_skip_text", View.VISIBLE);
            }
        }
        if (adCampaign.isIncent()) {
            // The rest of the video, for example 20,000 − 10,400 = 9,600 ms, goes to secondsLeft.
            callback.setTagText("tellalin_tag_incent_text", "Reward in " + AppUtils.secondsLeft(duration - position));
            callback.setTagVisibility("tellalin_tag_incent_text", View.VISIBLE);
        }
    }

    /** Reports a playback event of the measured video, with its data as key, value pairs. */
    private static void track(String event, Object... data) {
        HashMap<String, Object> values = new HashMap<>();
        // Items are read in pairs, key then value, and an odd last item is dropped. A key that is
        // not a String throws ClassCastException; track("skipped") sends an empty map.
        for (int i = 0; i + 1 < data.length; i += 2) {
            values.put((String) data[i], data[i + 1]);
        }
        OmidManager.getInstance().trackPlaybackProgress(event, values);
    }

    /**
     * The video has ended: the player hears completed once, and closed. A replayable campaign
     * keeps its player open with the replay view and the skip button as its close.
     */
    private void onPlaybackCompleted() {
        completed = true;
        handler.removeCallbacks(progressUpdate);
        // Forced to 100 because the last tick may have shown less.
        callback.setTagText("tellalin_tag_video_progress_bar", "100");
        callback.setTagVisibility("tellalin_tag_skip_text", View.GONE);
        callback.setTagVisibility("tellalin_tag_incent_text", View.GONE);
        callback.setTagVisibility("tellalin_tag_os_play_image", View.GONE);
        // Only the first end reports "complete" and sends onAdCompleted; the end of a replay skips
        // this block.
        if (!completionReported) {
            completionReported = true;
            track("complete");
            callback.onAdCompleted();
        }
        // Any mode but REPLAY_MODE_NONE shows the replay view and relabels the skip button as
        // Close for onSkipClicked's completed branch.
        if (adCampaign.getReplayMode() != AdCampaign.ReplayMode.REPLAY_MODE_NONE) {
            videoLayout.getScreenLayout().getImgViewReplay().setVisibility(View.VISIBLE);
            videoLayout.getScreenLayout().getTellalinSkipButton().setText("Close");
            callback.setTagVisibility("tellalin_tag_skip_button", View.VISIBLE);
        }
        // onAdClosed(true) is sent on every end, whether or not the campaign is replayable.
        callback.onAdClosed(true);
    }

    /** Plays an ended video again from the start. */
    private void replay() {
        // Ignored unless the video has ended.
        if (!completed) {
            return;
        }
        completed = false;
        adCampaign.isReplay = true;
        videoLayout.getScreenLayout().getImgViewReplay().setVisibility(View.GONE);
        videoLayout.getScreenLayout().getTellalinSkipButton().setText("Skip");
        // The skip button comes back only if an earlier pass unlocked skipping; otherwise
        // updateProgress unlocks it again at the offset.
        callback.setTagVisibility("tellalin_tag_skip_button", skipAllowed ? View.VISIBLE : View.GONE);
        callback.onReplay();
        videoView.resume();
        callback.setTagText("tellalin_tag_os_play_image", "1");
        callback.setTagVisibility("tellalin_tag_os_play_image", View.VISIBLE);
        // Completion removed the progress chain, so this post starts a single new one;
        // startTracked stays set, so no second "start" goes out.
        handler.post(progressUpdate);
    }

    private void onPlaybackError() {
        handler.removeCallbacks(progressUpdate);
        // The campaign is marked closed first, then the player closes it as not completed.
        adCampaign.isClosed = true;
        callback.onAdClosed(false);
    }
}
