/*
 * Runs the controls of a 360 player built around a GLSurfaceView. It reacts to the player's
 * lifecycle events and to taps on its views, and sends every change back through a PlayerCallback.
 * Calls must come in the order getLayout, then setCallback, then onViewCreated, because setting up
 * the controls reads the layout and talks to the callback. A main-thread Handler repeats a
 * progress task every 250 ms, from each playback start until a stop, pause, end, error or teardown
 * removes it; the task fills the progress bar, unlocks skipping and counts down the reward. The
 * flags displayed, completed, skipAllowed and muted hold the state that taps and events share.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tellalin.adserver.TellalinAdServer;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.HotspotInfo;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.view.layout.TellalinScreenLayout;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;
import com.tellalin.sdk.utils.AppUtils;
import com.tellalin.sdk.utils.ContentValidator;
import com.tellalin.sdk.utils.TellalinStorage;

import java.io.IOException;

/**
 * Drives the 360 player (VideoAdFragment) through its PlayerCallback: builds its layout around a
 * GLSurfaceView for the renderer, hands the player the campaign's video and hotspots, shows
 * progress, the skip button and the incent text as the campaign allows, and handles the skip,
 * mute, click-through, info pop-up and replay views and a touched hotspot's URL. The player's
 * events come back here (created, loading, prepared, buffering, info, resumed, starting, stopped,
 * completed, error).
 */
public class AdPresenter {

    private static final String TAG = AdPresenter.class.getName();
    /**
     * Delay between progress ticks; at 250 ms the bar and the countdown texts refresh four times a
     * second.
     */
    private static final int PROGRESS_INTERVAL_MS = 250;

    private final Context context;
    private final AdCampaign adCampaign;
    private final AdNetworkInfo adNetworkInfo;
    private final TellalinAdServer adServer;
    /**
     * Bound to the main looper, so the progress task runs, and touches views, on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TellalinVideoLayout videoLayout;
    private PlayerCallback callback;
    private Bitmap hotspotIcon;
    /**
     * Set on the first playback start and never cleared, so onAdDisplayed is sent once per
     * presenter, even after a replay.
     */
    private boolean displayed;
    /**
     * True from the video's end until replay clears it; it turns the skip button into a close and
     * stops onResume from restarting playback.
     */
    private boolean completed;
    /**
     * Set to true once the skip offset is reached and never reset, so after a replay the skip
     * button shows straight away.
     */
    private boolean skipAllowed;
    /**
     * Starts false, so playback begins with sound; a tap on the mute button sets it.
     */
    private boolean muted;

    /**
     * Each run reposts itself, so the tick keeps going until something calls removeCallbacks on
     * it.
     */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public AdPresenter(Context context, AdCampaign adCampaign, AdNetworkInfo adNetworkInfo, AdConfig adConfig) {
        this.context = context;
        this.adCampaign = adCampaign;
        this.adNetworkInfo = adNetworkInfo;
        // Used only to send reports from submitReport.
        this.adServer = new TellalinAdServer(context);
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    /** The player's layout, around the GLSurfaceView the renderer draws in. */
    public View getLayout() {
        // Built once and cached; onViewCreated, onPlaybackCompleted, onViewClicked and replay all
        // read videoLayout, so this must run before any of them.
        if (videoLayout == null) {
            videoLayout = new TellalinVideoLayout(context, new GLSurfaceView(context));
        }
        return videoLayout;
    }

    /** Sets the controls as they are before playback. */
    public void onViewCreated() {
        // Every control that depends on playback progress starts hidden; updateProgress shows the
        // skip text, the skip button and the incent text as the video advances.
        String[] hidden = {"tellalin_tag_skip_button", "tellalin_tag_skip_text", "tellalin_tag_incent_text",
                "tellalin_tag_info_pop_up", "tellalin_tag_video_progress_bar"};
        for (String tag : hidden) {
            callback.setElementVisibility(tag, View.GONE);
        }
        // The click-through button appears only when the campaign's click URL passes validation,
        // so a missing or malformed URL shows no button.
        callback.setElementVisibility("tellalin_tag_clickthrough_button",
                ContentValidator.isValidUrl(adCampaign.getVideoClickUrl()) ? View.VISIBLE : View.GONE);
        // Mute mode 0 follows the player view config, 1 always offers mute, -1 never does.
        int muteMode = TellalinStorage.getStore(context).getMuteMode();
        // For example, mode 0 with a config that disallows mute gives false and the button is
        // hidden, while mode 1 shows it whatever the config says.
        boolean offerMute = muteMode == 1
                || (muteMode == 0 && AdManager.getInstance().getAdPlayerViewConfig().getShouldAllowMute());
        callback.setElementVisibility("tellalin_tag_mute_button", offerMute ? View.VISIBLE : View.GONE);
        // Pushes the current mute flag, so the button matches the sound before the first tap.
        callback.setAudioState(muted);
        String branding = TellalinStorage.getStore(context).getBranding();
        // Branding shows only for the network's own campaigns, and only when the stored branding
        // text is non-empty; in every other case the button is hidden.
        if (adNetworkInfo.isTellalinNetwork() && AppUtils.isNotEmpty(branding)) {
            videoLayout.getScreenLayout().getTellalinBrandingButton().setText(branding);
            callback.setElementVisibility("tellalin_tag_branding_button", View.VISIBLE);
        } else {
            callback.setElementVisibility("tellalin_tag_branding_button", View.GONE);
        }
        callback.setElementVisibility("tellalin_tag_trigger_info_button",
                adCampaign.isInfoPopupEnabled() ? View.VISIBLE : View.GONE);
    }

    /** A new player takes the campaign's video. */
    public void onPlayerCreated() {
        try {
            // Uri.parse does not check the URL; a source the player cannot open arrives as the
            // IOException below.
            callback.setVideoSource(Uri.parse(adCampaign.getVideoUrl()));
        } catch (IOException e) {
            Logger.printStackTrace(TAG + " video not opened: " + adCampaign.getVideoUrl(), e);
            // The player is still being set up by its caller: the close comes after.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPlaybackError();
                }
            });
        }
    }

    public void onLoadingStarted() {
        callback.setElementVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
    }

    /** The video is ready: the renderer gets the campaign's hotspots and playback starts. */
    public void onPlayerPrepared() {
        callback.setElementVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        // Every hotspot gets the same cached icon before it goes to the renderer; with an empty
        // hotspot list, playback simply starts.
        for (HotspotInfo hotspot : adCampaign.getHotspots()) {
            hotspot.setIcon(hotspotIcon());
            callback.addHotspot(hotspot);
        }
        // Playback starts only here, after preparation, and never from onPlayerCreated.
        callback.resumePlayback();
    }

    public void onBufferingUpdate(int playablePercentage) {
        // The spinner shows only while buffering is incomplete and the video is not playing. At
        // 60% while playing it hides, at 60% while stalled it shows, and at 100% it always hides.
        callback.setElementVisibility("tellalin_tag_buffer_progress_bar",
                playablePercentage < 100 && !callback.isPlaying() ? View.VISIBLE : View.GONE);
    }

    public void onInfo(int what) {
        // Any other info code leaves the spinner as it is.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            callback.setElementVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            callback.setElementVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }
    }

    public void onPlaybackResumed(int remainingMs, int state) {
        Logger.d(TAG + " playback resumed (" + state + "), " + remainingMs + " ms left");
    }

    /** The player starts: the first start shows the ad; the sound follows the mute button. */
    public void onPlaybackStarting(MediaPlayer mediaPlayer) {
        // The volume is set again on every start, from the mute flag: 0 on both channels when
        // muted, 1 otherwise.
        mediaPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        if (!displayed) {
            displayed = true;
            callback.onAdDisplayed();
        }
        // Removing the task before posting it keeps a single progress chain when starts follow one
        // another with no stop in between.
        handler.removeCallbacks(progressUpdate);
        handler.post(progressUpdate);
    }

    public void onPlaybackStopped() {
        handler.removeCallbacks(progressUpdate);
    }

    /**
     * The video has ended: the player closes. A replayable campaign shows the replay view and
     * the skip button as its close; the player keeps it open.
     */
    public void onPlaybackCompleted() {
        // Read by onSkipClicked, onResume and replay; it stays set until replay clears it.
        completed = true;
        handler.removeCallbacks(progressUpdate);
        // The bar is forced to 100 because the last tick, up to 250 ms before the end, may have
        // shown a lower value.
        callback.setElementText("tellalin_tag_video_progress_bar", "100");
        callback.setElementVisibility("tellalin_tag_skip_text", View.GONE);
        callback.setElementVisibility("tellalin_tag_incent_text", View.GONE);
        // Any replay mode other than REPLAY_MODE_NONE shows the replay view and relabels the skip
        // button as Close, so a tap on it reaches the completed branch of onSkipClicked.
        if (adCampaign.getReplayMode() != AdCampaign.ReplayMode.REPLAY_MODE_NONE) {
            videoLayout.getScreenLayout().getImgViewReplay().setVisibility(View.VISIBLE);
            videoLayout.getScreenLayout().getTellalinSkipButton().setText("Close");
            callback.setElementVisibility("tellalin_tag_skip_button", View.VISIBLE);
        }
        // closeAd(true) is sent on every end, whether or not the campaign is replayable.
        callback.closeAd(true);
    }

    public void onPlaybackError() {
        handler.removeCallbacks(progressUpdate);
        // The campaign is marked closed before the player is told; false tells the player the
        // video did not finish.
        adCampaign.isClosed = true;
        callback.closeAd(false);
    }

    /** The player's views hand their taps here; a tap elsewhere on the player is the renderer's. */
    public void onViewClicked(View view) {
        // Taps are matched by identity against the screen layout's views; any view not listed here
        // is ignored.
        TellalinScreenLayout screen = videoLayout.getScreenLayout();
        if (view == screen.getImgBtnTriggerInfoPopUp()) {
            toggleInfoPopup();
        } else if (view == screen.getTellalinSkipButton()) {
            onSkipClicked();
        } else if (view == screen.getTellalinAudioStateButton()) {
            // The button is checked while the sound is on; the tap has already toggled it.
            muted = !screen.getTellalinAudioStateButton().isChecked();
            // Both channels go to 0 when muted and to 1 otherwise; setAudioState then keeps the
            // button's look in step with the sound.
            callback.setVolume(muted ? 0 : 1, muted ? 0 : 1);
            callback.setAudioState(muted);
        } else if (view == screen.getTellalinClickThroughView()) {
            // Opens the campaign's click URL through AppUtils; the button that sends this tap is
            // shown only when onViewCreated found the URL valid.
            AppUtils.openUrl(context, adCampaign.getVideoClickUrl());
        } else if (view == screen.getImgViewReplay()) {
            replay();
        }
    }

    /** A touched hotspot opens its URL. */
    public void onHotspotClicked(String url) {
        AppUtils.openUrl(context, url);
    }

    public void submitReport(String reportType, String reportText, String reportData, int position) {
        // Reports go to the ad server under the campaign's offer id, with the position passed
        // through unchanged.
        adServer.submitReport(adCampaign.getOfferId(), reportType, reportText, reportData, position);
    }

    public void onReportSent() {
        Logger.i(TAG + " report sent on " + adCampaign.getOfferId());
    }

    public void onPause() {
        handler.removeCallbacks(progressUpdate);
    }

    /** Back in view, playback goes on unless the video has ended or the info pop-up holds it. */
    public void onResume() {
        // For example, coming back to the app with the info pop-up open keeps the video paused
        // until toggleInfoPopup closes the pop-up.
        if (!completed && !callback.isPopupShowing()) {
            callback.resumePlayback();
        }
    }

    public void onStop() {
        handler.removeCallbacks(progressUpdate);
    }

    public void onDestroy() {
        handler.removeCallbacks(progressUpdate);
    }

    private void toggleInfoPopup() {
        // The pop-up and playback change together: opening the pop-up pauses the video first, and
        // closing it resumes the video.
        if (callback.isPopupShowing()) {
            callback.setElementVisibility("tellalin_tag_info_pop_up", View.GONE);
            callback.resumePlayback();
        } else {
            callback.pausePlayback();
            callback.setElementVisibility("tellalin_tag_info_pop_up", View.VISIBLE);
        }
    }

    /** After the end the skip button closes the ad; before it, it skips once the campaign allows. */
    private void onSkipClicked() {
        // Before the end, and before skipAllowed is set, a tap does nothing; with a 5 s skip
        // offset, a tap at 3 s is ignored.
        if (completed) {
            adCampaign.isClosed = true;
            callback.closeAd(true);
        } else if (skipAllowed) {
            handler.removeCallbacks(progressUpdate);
            adCampaign.isClosed = true;
            callback.closeAd(false);
        }
    }

    /** Plays an ended video again, as far as the player still has it. */
    private void replay() {
        // Ignored unless the video has ended.
        if (!completed) {
            return;
        }
        completed = false;
        // Marks the shared campaign as replayed; nothing here resets the mark.
        adCampaign.isReplay = true;
        videoLayout.getScreenLayout().getImgViewReplay().setVisibility(View.GONE);
        videoLayout.getScreenLayout().getTellalinSkipButton().setText("Skip");
        // The skip button comes back only if an earlier pass unlocked skipping; otherwise
        // updateProgress unlocks it again at the offset.
        callback.setElementVisibility("tellalin_tag_skip_button", skipAllowed ? View.VISIBLE : View.GONE);
        callback.onAdReplayed();
        // The progress task restarts from the player's next onPlaybackStarting, not here.
        callback.resumePlayback();
    }

    private void updateProgress() {
        int duration = callback.getDuration();
        // Nothing updates while the video is paused or before the duration is known; this check
        // also rules out a division by zero below.
        if (!callback.isPlaying() || duration <= 0) {
            return;
        }
        int position = callback.getCurrentPosition();
        // An integer percentage, rounded down: position 12,345 ms of 60,000 ms gives 1,234,500 /
        // 60,000 = 20.
        callback.setElementText("tellalin_tag_video_progress_bar", String.valueOf(position * 100 / duration));
        // The skip offset is in seconds, so 5 becomes 5000 ms; 0 or less means no skip button at
        // all.
        int skipOffsetMs = adCampaign.getSkipOffset() * 1000;
        if (skipOffsetMs > 0 && !skipAllowed) {
            // With a 5000 ms offset at position 3,200 ms, the text is given the remaining 1,800
            // ms. At 5,000 ms or later, skipping unlocks once and this block is never entered
            // again.
            if (position >= skipOffsetMs) {
                skipAllowed = true;
                callback.setElementVisibility("tellalin_tag_skip_text", View.GONE);
                callback.setElementVisibility("tellalin_tag_skip_button", View.VISIBLE);
            } else {
                callback.setElementText("tellalin_tag_skip_text", "Skip in " + AppUtils.secondsLeft(skipOffsetMs - position));
                callback.setElementVisibility("tellalin_tag_skip_text", View.VISIBLE);
            }
        }
        // Incent campaigns count down the rest of the video; for example, 60,000 − 45,000 = 15,000
        // ms goes to AppUtils.secondsLeft.
        if (adCampaign.isIncent()) {
            callback.setElementText("tellalin_tag_incent_text", "Reward in " + AppUtils.secondsLeft(duration - position));
            callback.setElementVisibility("tellalin_tag_incent_text", View.VISIBLE);
        }
    }

    /** The hotspots' icon: a plain white dot. */
    private Bitmap hotspotIcon() {
        // Drawn once, on first use, and shared by every hotspot; a circle of radius 16 centred at
        // (16, 16) fills the 32 × 32 transparent bitmap edge to edge.
        if (hotspotIcon == null) {
            hotspotIcon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            new Canvas(hotspotIcon).drawCircle(16, 16, 16, paint);
        }
        return hotspotIcon;
    }
}
