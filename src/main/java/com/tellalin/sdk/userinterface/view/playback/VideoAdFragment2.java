/*
 * Runs a single video ad inside a platform Fragment. The fragment is both the presenter's
 * PlayerCallback and the gesture listener. onCreateView reads the serialized campaign, config and
 * network info, builds the presenter, uses the presenter's layout as the root view and attaches
 * itself with the layout's video view. onViewCreated then prepares the presenter, wires gestures
 * and click listeners, and starts it. The presenter drives the screen through string tags and
 * reports ad events. The fragment forwards those events to a hosting TellalinAdActivity or, for
 * in-feed ads, to AdManager.
 */
package com.tellalin.sdk.userinterface.view.playback;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.AdType;
import com.tellalin.sdk.enums.OutStreamVideoType;
import com.tellalin.sdk.gesture.GestureHandler;
import com.tellalin.sdk.models.AdEvent;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.omid.OmidManager;
import com.tellalin.sdk.userinterface.presenter.VideoAdPresenter;
import com.tellalin.sdk.userinterface.presenter.PlayerCallback;
import com.tellalin.sdk.userinterface.view.TellalinVideoView;
import com.tellalin.sdk.userinterface.view.layout.TellalinCustomPlayButton;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinFeedbackWebView;
import com.tellalin.sdk.utils.AppUtils;
import com.tellalin.sdk.utils.TellalinStorage;

import java.io.IOException;

/**
 * Hosts one video ad. It reads campaign, config and network info from its arguments, builds a
 * VideoAdPresenter in onCreateView, passes lifecycle calls to it, and maps the presenter's tag-based
 * calls onto views of the TellalinVideoLayout.
 */
public class VideoAdFragment2 extends Fragment implements GestureHandler.GestureListener, PlayerCallback {

    /**
     * Created in onCreateView and null before that, which is why every lifecycle override checks
     * it before forwarding.
     */
    public VideoAdPresenter presenter;

    /**
     * These three are filled from the argument bundle by loadArguments, which runs inside
     * onCreateView, so they stay null until the view has been created.
     */
    protected AdConfig adConfig;
    protected AdCampaign adCampaign;
    protected AdNetworkInfo adNetworkInfo;
    /**
     * Built in onViewCreated as 300 ms vertical slides measured in the animated view's own height:
     * slide-in moves from one height below to its place, and slide-out does the reverse.
     */
    Animation slideInAnimation;
    Animation slideOutAnimation;

    /**
     * The presenter's own view, cast to the layout type and returned from onCreateView as the
     * fragment's root view; every tag handler reaches its target views through it.
     */
    protected TellalinVideoLayout videoLayout;

    /**
     * showAdOverlay draws the overlay only while this is false.
     */
    private boolean isFinished = false;

    /**
     * The platform recreates fragments through a public no-argument constructor, so all ad data
     * travels in the arguments bundle instead of constructor parameters.
     */
    public VideoAdFragment2() {
    }

    /**
     * Requires the fragment to have been given an arguments bundle; a key absent from it yields
     * null for that field.
     */
    private void loadArguments() {
        this.adCampaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        this.adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        this.adNetworkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");

    }

    public void onVideoPrepared() {
    }

    public void onVideoStarted() {
    }

    /**
     * A play request from the player is handed straight to the presenter, which owns the playback
     * decisions.
     */
    @Override
    public void onPlayRequested() {
        presenter.play();
    }

    @Override
    public void onProgressChanged(int progress, int duration) {
    }

    /**
     * Reports a volume of 0 here whatever the player is doing.
     */
    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public void onVideoUriSet(Uri uri) throws IOException {

    }

    /**
     * Views added here go into the same action container whose child count hasVideoActions
     * reports, so adding any view makes that method return true.
     */
    @Override
    public void addActionView(View view) {
        videoLayout.getScreenLayout().getTellalinVideoAction().addView(view);
    }

    @Override
    public void onAdEvent(AdEvent event) {

    }

    @Override
    public void onPauseAd() {

    }

    @Override
    public void onResumeAd() {

    }

    @Override
    public void onMessage(String msg) {

    }

    /**
     * Maps each presenter tag to one view of the layout. A tag with no case, including any unknown
     * string, is ignored because the switch has no default.
     */
    @Override
    public void setTagVisibility(String tag, int visibility) {
        switch (tag) {
            case "tellalin_tag_clickthrough_button":
                videoLayout.getScreenLayout().getTellalinClickThroughView().setVisibility(visibility);
                break;
            case "tellalin_tag_branding_button":
                videoLayout.getScreenLayout().getTellalinBrandingButton().setVisibility(visibility);
                break;
            case "tellalin_tag_buffer_progress_bar":
                videoLayout.getScreenLayout().getTellalinVideoBufferProgress().setVisibility(visibility);
                break;
            case "tellalin_tag_device_idle":
                videoLayout.getScreenLayout().getTellalinIdleText().setVisibility(visibility);
                break;
            case "tellalin_tag_extra_actions":
                videoLayout.getScreenLayout().getTellalinVideoAction().setVisibility(visibility);
                break;
            // VISIBLE shows the popup and tints the trigger button opaque white; GONE hides it and
            // tints the button white at alpha 0x50, about 31 percent. INVISIBLE matches neither
            // branch, so nothing changes.
            case "tellalin_tag_info_pop_up":
                if (visibility == View.VISIBLE) {
                    int color = Color.parseColor("#ffffff");
                    videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp().setColorFilter(color);
                    videoLayout.getTellalinInfoPopupView().setVisibility(visibility);
                } else if (visibility == View.GONE) {
                    int color = Color.parseColor("#50ffffff");
                    videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp().setColorFilter(color);
                    videoLayout.getTellalinInfoPopupView().setVisibility(visibility);
                }
                break;
            case "tellalin_tag_trigger_info_button":
                videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp().setVisibility(visibility);
                break;
            // The bar is set INVISIBLE whatever visibility is passed; setTagText with this tag is
            // what shows it.
            case "tellalin_tag_video_progress_bar":
                videoLayout.getScreenLayout().getTellalinVideoProgressBar().setVisibility(View.INVISIBLE);
                break;
            // In-feed ads force the skip button GONE. Otherwise the unchanged-visibility check
            // stops a repeated VISIBLE call from replaying the 1000 ms animateIn.
            case "tellalin_tag_skip_button":
                if (OutStreamVideoType.IN_FEED == adConfig.outStreamVideoType) {
                    videoLayout.getScreenLayout().getTellalinSkipButton().setVisibility(View.GONE);
                    break;
                }
                if (visibility == videoLayout.getScreenLayout().getTellalinSkipButton().getVisibility()) {
                    break;
                }
                videoLayout.getScreenLayout().getTellalinSkipButton().setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    videoLayout.animateIn(videoLayout.getScreenLayout().getTellalinSkipButton(), 1000);
                }
                break;
            // Same rules as the skip button: GONE for in-feed, no-op when unchanged, and
            // revealText runs only on the transition to VISIBLE.
            case "tellalin_tag_skip_text":
                if (OutStreamVideoType.IN_FEED == adConfig.outStreamVideoType) {
                    videoLayout.getScreenLayout().getTellalinSkipText().setVisibility(View.GONE);
                    break;
                }
                if (visibility == videoLayout.getScreenLayout().getTellalinSkipText().getVisibility()) {
                    break;
                }
                videoLayout.getScreenLayout().getTellalinSkipText().setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    videoLayout.revealText(videoLayout.getScreenLayout().getTellalinSkipText());
                }
                break;

            // The visibility is not set here but handed to the layout helpers. showIncentText also
            // receives the skip text view, so both views can be handled together.
            case "tellalin_tag_incent_text":
                if (OutStreamVideoType.IN_FEED == adConfig.outStreamVideoType) {
                    videoLayout.getScreenLayout().getTellalinIncentText().setVisibility(View.GONE);
                    break;
                }
                if (visibility != videoLayout.getScreenLayout().getTellalinIncentText().getVisibility()) {
                    if (visibility == View.VISIBLE) {
                        videoLayout.showIncentText(videoLayout.getScreenLayout().getTellalinSkipText(),
                                videoLayout.getScreenLayout().getTellalinIncentText());
                    } else {
                        videoLayout.hideIncentText(videoLayout.getScreenLayout().getTellalinIncentText());
                    }
                }
                break;
            case "tellalin_tag_mute_button":
                videoLayout.getScreenLayout().getTellalinAudioStateButton().setVisibility(visibility);
                break;
            // Accepted but deliberately does nothing, so this tag has no effect on the layout.
            case "tellalin_tag_player_container_ad":
                break;
            case "tellalin_tag_os_play_image":
                videoLayout.getScreenLayout().getOSPlayButton().setVisibility(visibility);
                break;
        }
    }

    /**
     * Only four tags take text; any other tag is ignored.
     */
    @Override
    public void setTagText(String tag, String text) {
        switch (tag) {
            case "tellalin_tag_video_progress_bar":
                videoLayout.getScreenLayout().getTellalinVideoProgressBar().setVisibility(View.VISIBLE);
                // The text must be a decimal integer, or Integer.valueOf throws
                // NumberFormatException. Setting progress also makes the bar visible.
                videoLayout.getScreenLayout().getTellalinVideoProgressBar().setProgress(Integer.valueOf(text));
                break;
            case "tellalin_tag_skip_text":
                videoLayout.getScreenLayout().getTellalinSkipText().setText(text);
                break;
            case "tellalin_tag_incent_text":
                videoLayout.getScreenLayout().getTellalinIncentText().setText(text);
                break;
            // The text must parse as an int, or Integer.parseInt throws NumberFormatException. The
            // parsed value uses the same state numbers that the play button's onPlaybackAction
            // switches on.
            case "tellalin_tag_os_play_image":
                int state = Integer.parseInt(text);
                videoLayout.getScreenLayout().getOSPlayButton().setState(state);
                break;
        }
    }

    /**
     * The layout is cleaned up and the video suspended before the activity is asked to close, so
     * playback stops even when the activity stays open.
     */
    @Override
    public void onAdClosed(boolean isCompleted) {
        videoLayout.cleanUp();
        ((TellalinVideoView) videoLayout.getTellalinVideoView()).suspend();
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            // The activity is closed only for a campaign that is neither a replay nor in a replay
            // mode, or for one already marked closed. Example: with isReplay true and isClosed
            // false, neither branch runs and the activity stays open.
            if (!adCampaign.isReplay && adCampaign.getReplayMode() == AdCampaign.ReplayMode.REPLAY_MODE_NONE) {
                ((TellalinAdActivity) getActivity()).closeAd(AdType.AD_TYPE_TELLALIN, isCompleted);
            } else if (adCampaign.isClosed) {
                ((TellalinAdActivity) getActivity()).closeAd(AdType.AD_TYPE_TELLALIN, isCompleted);
            }
        }
    }

    /**
     * A replay request resumes the presenter instead of calling play.
     */
    @Override
    public void onReplayRequested() {
        presenter.resume();
    }

    @Override
    public void onInfoReceived(String msg) {

    }

    /**
     * The overlay view is registered with OmidManager as a friendly obstruction, which Open
     * Measurement excludes from the viewability calculation.
     */
    @Override
    public void showAdOverlay(String msg, String vastId) {
        if (!isFinished) {
            videoLayout.showOverlay(msg, vastId, presenter);
            OmidManager.getInstance().addFriendlyObstruction(videoLayout.getOverlayView());
        }
    }

    @Override
    public void onMuteChanged(boolean isMuted) {

    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onFullscreenChanged(boolean isFullscreen) {

    }

    /**
     * Always reports not fullscreen here.
     */
    @Override
    public boolean isFullscreen() {
        return false;
    }

    /**
     * In-feed ads report display through AdManager. Other ads report only when hosted by a
     * TellalinAdActivity.
     */
    @Override
    public void onAdDisplayed() {
        // In-feed ads go to AdManager even without a hosting activity. For other ads, nothing is
        // reported unless the activity is a TellalinAdActivity.
        if (null != adConfig && OutStreamVideoType.IN_FEED == adConfig.outStreamVideoType) {
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        } else if (null != getActivity() && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_TELLALIN);
        }
    }

    /**
     * Only the text is set here; whether it shows is controlled by the tellalin_tag_device_idle
     * tag.
     */
    @Override
    public void setIdleText(String idleText) {
        videoLayout.getScreenLayout().getTellalinIdleText().setText(idleText);
    }

    @Override
    public void onLogEvent(String msg) {

    }

    @Override
    public void onAdClicked() {
        if (null != getActivity() && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdClicked(AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void onAdDismissed() {
        if (null != getActivity() && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdDismissed(AdType.AD_TYPE_TELLALIN);
        }
    }

    /**
     * In-feed ads rewind to position 0 and stay in place. Other ads suspend the video view. The
     * hosting activity is told of the replay in both cases.
     */
    @Override
    public void onReplay() {
        if (OutStreamVideoType.IN_FEED == adConfig.outStreamVideoType) {
            if (videoLayout.getTellalinVideoView() != null) {
                ((TellalinVideoView) videoLayout.getTellalinVideoView()).seekTo(0);
            }
        } else {
            ((TellalinVideoView) videoLayout.getTellalinVideoView()).suspend();
        }
        if (null != getActivity() && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdReplay(AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void onAdCompleted() {
        if (null != getActivity() && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdCompleted(AdType.AD_TYPE_TELLALIN);
        }
    }

    /**
     * True only when the popup view exists and is VISIBLE. The click-through view and the play
     * button ignore input while this holds.
     */
    @Override
    public boolean isInfoPopupShowing() {
        return !(videoLayout.getTellalinInfoPopupView() == null ||
                videoLayout.getTellalinInfoPopupView().getVisibility() != View.VISIBLE);
    }

    @Override
    public boolean hasVideoActions() {
        return videoLayout.getScreenLayout().getTellalinVideoAction().getChildCount() > 0;
    }

    /**
     * Returns 0 before onCreateView has set videoLayout; after that it returns the play button's
     * own state.
     */
    @Override
    public int getPlayState() {
        return videoLayout != null ? videoLayout.getScreenLayout().getOSPlayButton().getState() : 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * This can arrive before the view exists, so the layout is told about the new orientation only
     * once videoLayout is set.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoLayout != null) {
            // The second argument is true for any outstream type whose value is nonzero.
            videoLayout.onOrientationChanged(newConfig.orientation, adConfig.outStreamVideoType.getValue() != 0);
        }

    }

    /**
     * The order matters: arguments load before the presenter is built because its constructor
     * takes them, and attach must come after the layout is taken from the presenter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getTheme().applyStyle(android.R.style.Theme_DeviceDefault, true);
        loadArguments();

        this.presenter = new VideoAdPresenter(getActivity(), adCampaign, adNetworkInfo, adConfig);
        this.videoLayout = (TellalinVideoLayout) presenter.getView();
        presenter.attach(this, (TellalinVideoView) this.videoLayout.getTellalinVideoView());


        // Outstream type NONE makes the window fullscreen. Any other type gets fixed layout params
        // of 10 by 10 pixels and 10 pixel padding on each side.
        if (OutStreamVideoType.NONE == adConfig.outStreamVideoType) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            videoLayout.setLayoutParams(new FrameLayout.LayoutParams(10, 10));
            videoLayout.setPadding(10, 10, 10, 10);
        }
        return videoLayout;
    }

    /**
     * This and the following lifecycle overrides call super first and then forward to the
     * presenter. The presenter is skipped when onCreateView never ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != this.presenter) {
            this.presenter.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != this.presenter) {
            this.presenter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != this.presenter) {
            this.presenter.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != this.presenter) {
            this.presenter.onStop();
        }
    }

    /**
     * Runs after onCreateView, so presenter and videoLayout are set. The screen layout animates in
     * over 500 ms while the presenter prepares.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        slideInAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideInAnimation.setDuration(300);
        slideOutAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slideOutAnimation.setDuration(300);

        videoLayout.animateIn(videoLayout.getScreenLayout(), 500);
        presenter.prepare();

        // The handler is attached and its listener set before init. It is then handed to the
        // presenter so both act on the same gestures on the screen layout.
        GestureHandler handler = new GestureHandler();
        handler.attachTo(videoLayout.getScreenLayout());
        handler.setListener(this);
        handler.init(getActivity(), adCampaign.getGestureInfo(), adCampaign.getOfferId());
        presenter.gestureHandler = handler;

        // Listeners are wired before presenter.start, so input arriving once playback begins
        // already reaches the presenter.
        setupClickListeners();
        presenter.start();
    }

    /**
     * Always reports progress 0 here.
     */
    @Override
    public int getProgress() {
        return 0;
    }

    /**
     * Reads playback state straight from the video view, not from the play button's state.
     */
    @Override
    public boolean isVideoPlaying() {
        return ((TellalinVideoView) videoLayout.getTellalinVideoView()).isPlaybackActive();
    }

    /**
     * Returns null until onCreateView has run.
     */
    public TellalinVideoLayout getVideoLayout() {
        return videoLayout;
    }

    /**
     * Most listeners pass the clicked view to presenter.onViewClicked, which tells the clicks
     * apart by that view. Only the info trigger button and the popup are null-checked; the other
     * views are expected to exist.
     */
    protected void setupClickListeners() {
        if (videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp() != null) {
            videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onViewClicked(v);
                }
            });
        }
        if (videoLayout.getTellalinInfoPopupView() != null) {
            // Closing the popup restores the dimmed tint and resumes the video. The presenter then
            // gets the trigger button as a click, followed by resume.
            videoLayout.getTellalinInfoPopupView().setOnReportSubmitListener(new TellalinFeedbackWebView.ReportSubmitListener() {
                @Override
                public void onDismissed() {
                    int color = Color.parseColor("#50ffffff");
                    videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp().setColorFilter(color);
                    ((TellalinVideoView) videoLayout.getTellalinVideoView()).resume();
                    presenter.onViewClicked(videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp());
                    presenter.resume();
                }

                @Override
                public void onReportSubmitted(String reportType, String reportText, String reportData) {
                    // The report carries the video view's current position so the presenter can
                    // tie it to the playback point.
                    presenter.submitReport(reportType, reportText, reportData, ((TellalinVideoView) videoLayout.getTellalinVideoView()).getCurrentPosition());
                }
            });
        }
        videoLayout.getScreenLayout().getTellalinSkipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("video skip requested! confirming...");
                presenter.onViewClicked(v);
            }
        });
        videoLayout.getScreenLayout().getTellalinAudioStateButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onViewClicked(v);
            }
        });
        // Taps on the click-through area are dropped while the info popup is showing.
        videoLayout.getScreenLayout().getTellalinClickThroughView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInfoPopupShowing()) {
                    presenter.onViewClicked(v);
                }
            }
        });
        // State 1 is handled as playing: a tap pauses and sets 2. State 2 resumes, sets 1 and
        // notifies the presenter. State 3 starts playback for the first time. Example: tapping
        // during playback gives 1 then 2, and tapping again gives 2 then 1.
        videoLayout.getScreenLayout().getOSPlayButton().setPlaybackControl(new TellalinCustomPlayButton.PlaybackControl() {
            @Override
            public void onPlaybackAction(int state) {
                if (isInfoPopupShowing()) {
                    return;
                }
                switch (state) {
                    case 1:
                        ((TellalinVideoView) videoLayout.getTellalinVideoView()).pause();
                        videoLayout.getScreenLayout().getOSPlayButton().setState(2);
                        break;
                    case 2:
                        ((TellalinVideoView) videoLayout.getTellalinVideoView()).resume();
                        videoLayout.getScreenLayout().getOSPlayButton().setState(1);
                        presenter.onViewClicked(videoLayout.getScreenLayout().getOSPlayButton());
                        break;
                    case 3:
                        // Playback starts from the play image: bring back the player controls
                        ((TellalinVideoView) videoLayout.getTellalinVideoView()).startPlayback();
                        // The click-through area is shown only when the campaign has a non-empty
                        // video click URL.
                        if (AppUtils.isNotEmpty(adCampaign.getVideoClickUrl())) {
                            setTagVisibility("tellalin_tag_clickthrough_button", View.VISIBLE);
                        }
                        // Stored mute mode 0 defers to the AdManager player config; 1 always shows
                        // the mute button; -1 always hides it. Any other value leaves the button
                        // as it is.
                        switch (TellalinStorage.getStore(getActivity().getApplicationContext()).getMuteMode()) {
                            case 0:
                                setTagVisibility("tellalin_tag_mute_button", AdManager.getInstance().getAdPlayerViewConfig().getShouldAllowMute() ? View.VISIBLE : View.GONE);
                                break;
                            case 1:
                                setTagVisibility("tellalin_tag_mute_button", View.VISIBLE);
                                break;
                            case -1:
                                setTagVisibility("tellalin_tag_mute_button", View.GONE);
                                break;
                        }
                        // Branding is shown only for the Tellalin network and only when a non-empty
                        // branding value is stored.
                        if (adNetworkInfo.isTellalinNetwork() && AppUtils.isNotEmpty(TellalinStorage.getStore(getActivity().getApplicationContext()).getBranding())) {
                            setTagVisibility("tellalin_tag_branding_button", View.VISIBLE);
                        } else {
                            setTagVisibility("tellalin_tag_branding_button", View.GONE);
                        }
                        setTagVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
                        setTagVisibility("tellalin_tag_tv_total_duration", View.VISIBLE);
                        videoLayout.getScreenLayout().setBackgroundColor(Color.TRANSPARENT);

                        // The info trigger button follows the presenter's info-popup setting on
                        // every start, so it is explicitly hidden when disabled.
                        if (presenter.isInfoPopupEnabled()) {
                            setTagVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
                        } else {
                            setTagVisibility("tellalin_tag_trigger_info_button", View.GONE);
                        }
                        // The state is set to 1 before the presenter is notified, so a
                        // getPlayState call made during those presenter calls reads 1.
                        videoLayout.getScreenLayout().getOSPlayButton().setState(1);
                        presenter.onPlaybackStarted();
                        presenter.onViewClicked(videoLayout.getScreenLayout().getOSPlayButton());
                        break;
                }
            }
        });

        // The replay image has no handling of its own; the presenter decides what a tap on it
        // does.
        videoLayout.getScreenLayout().getImgViewReplay().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onViewClicked(view);
            }
        });
    }

    /**
     * Does nothing when onCreateView has not yet built a presenter; otherwise it releases the
     * presenter's resources.
     */
    public void releasePresenter() {
        if (presenter != null) {
            presenter.release();
        }
    }
}
