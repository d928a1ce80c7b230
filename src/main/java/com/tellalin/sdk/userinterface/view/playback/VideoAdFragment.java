/*
 * Hosts a video ad, optionally rendered as 360° content, in a fragment and acts as the
 * PlayerCallback that AdPresenter drives. onAttach and onCreateView read the campaign, config and
 * network info from the arguments, build the presenter and take its layout as the root view;
 * onViewCreated then calls prepareVideoPlayback for full-screen ads, which builds the VR library
 * on the layout's GLSurfaceView, creates a MediaPlayer and wires its listeners. The presenter
 * calls setVideoSource, the async prepare ends in onMediaPlayerReady, and resumePlayback starts
 * playback only after that. The mediaPlayer, prepared, savedPosition, interactionEnabled and
 * completed fields are shared by the lifecycle methods, the player listeners and the presenter
 * callbacks.
 */
package com.tellalin.sdk.userinterface.view.playback;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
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
import com.tellalin.sdk.models.HotspotInfo;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.presenter.AdPresenter;
import com.tellalin.sdk.userinterface.presenter.PlayerCallback;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinFeedbackWebView;
import com.tellalin.sdk.utils.ToastUtils;
import com.tellalin.sdk360ext.md360director.vrlib.MD360Director;
import com.tellalin.sdk360ext.md360director.vrlib.MD360DirectorFactory;
import com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspotBuilder;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDPosition;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.IMDHotspot;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.MDHotspotPlugin;
import com.tellalin.sdk360ext.md360director.vrlib.texture.MD360BitmapTexture;

import java.io.IOException;

public class VideoAdFragment extends Fragment implements PlayerCallback {

    protected AdCampaign adCampaign;
    protected AdNetworkInfo adNetworkInfo;
    protected TellalinVideoLayout videoLayout;
    public AdPresenter presenter;
    protected AdConfig adConfig;
    protected MediaPlayer mediaPlayer;
    Animation slideInAnimation, slideOutAnimation;
    /**
     * Set in onAttach and replaced by the activity in onCreateView; setVideoSource uses it as the
     * data source context.
     */
    private Context context;
    private MDVRLibrary vrLibrary;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnInfoListener infoListener;
    /**
     * True only between onPrepared and any release of the player; getDuration and resumePlayback
     * rely on it because MediaPlayer must not be queried or started before it is prepared.
     */
    private boolean prepared = false;
    /**
     * Playback position in milliseconds, kept across pause and release so resumePlayback can seek
     * back to it; closeAd sets it to 0.
     */
    private int savedPosition;
    /**
     * Gate for resumePlayback: cleared while the info popup is open or the fragment is paused, and
     * set again by onResume and by closing the popup or sending a report.
     */
    private boolean interactionEnabled = true;
    private boolean resumed = false;
    /**
     * Set by the completion listener and cleared when a player becomes ready again; exposed
     * through isCompleted.
     */
    private boolean completed = false;

    /**
     * Keys must match the ones the code that creates this fragment puts into its arguments; a
     * missing key leaves the field null, and onCreateView then fails when it reads
     * adConfig.outStreamVideoType.
     */
    private void loadAdArguments() {
        adCampaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        adNetworkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
    }

    /**
     * Builds the 360 renderer on the layout's video view, so getTellalinVideoView must return a
     * GLSurfaceView or the cast throws ClassCastException.
     */
    private MDVRLibrary createVrLibrary() {
        return MDVRLibrary.with(getActivity())
                .displayMode(101)
                .interactiveMode(3)
                .asVideo(new MDVRLibrary.IOnSurfaceReadyCallback() {
                    // The renderer hands over its decoding surface here; the callback dereferences
                    // mediaPlayer, so a player must exist by the time the surface becomes ready.
                    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    @Override
                    public void onSurfaceReady(Surface surface) {
                        mediaPlayer.setSurface(surface);
                    }
                })
                .ifNotSupport(new MDVRLibrary.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int mode) {
                        // Mode 1 is shown as "MOTION"; any other unsupported mode is shown by its
                        // number, e.g. 4 gives "onNotSupport:4".
                        String tip = mode == 1
                                ? "onNotSupport:MOTION" : "onNotSupport:" + String.valueOf(mode);
                        ToastUtils.showToast(VideoAdFragment.this.getActivity(), tip);
                    }
                })
                .directorFactory(new MD360DirectorFactory() {
                    @Override
                    public MD360Director createDirector(int index) {
                        // Every director index gets the same default director.
                        return MD360Director.builder().build();
                    }
                })
                .build((GLSurfaceView) videoLayout.getTellalinVideoView());
    }

    /**
     * Stops the player only if it is playing, saves its position, then releases it and clears
     * prepared so later calls see no usable player.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            // The position has to be captured while mediaPlayer is still non-null; once it is set
            // to null below, getCurrentPosition returns 0.
            savedPosition = getCurrentPosition();
            mediaPlayer.release();
            prepared = false;
            mediaPlayer = null;
        }
    }

    /**
     * A new VR library is built on each call, but a player and its listeners are created only when
     * none exists, so calling this again keeps the current player and its prepared state.
     */
    public void prepareVideoPlayback() {
        vrLibrary = createVrLibrary();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // setupListeners must run after vrLibrary is assigned above, because the touch
            // listener it installs forwards events to vrLibrary.
            setupListeners();
            presenter.onPlayerCreated();
        }
        if (vrLibrary != null) {
            // Keeps the renderer's texture size in step with the video's decoded size.
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                public void onVideoSizeChanged(MediaPlayer mp,final int width, final int height) {
                    vrLibrary.onTextureResize(width, height);
                }
            });
        }
    }

    @Override
    public void setVolume(final int leftChannel, final int rightChannel) {
        // Ignored when no player exists, so a volume set before prepareVideoPlayback or after a
        // release is not applied.
        if (mediaPlayer != null)
            mediaPlayer.setVolume(leftChannel, rightChannel);
    }

    /**
     * Runs from the prepared listener; besides adopting the player it sizes the layout and tells
     * the presenter playback can begin.
     */
    public void onMediaPlayerReady(final MediaPlayer mediaPlayerToBeUsed) {
        completed = false;
        // Below API 17 buffering progress is reported as a percentage; from API 17 info events are
        // forwarded instead; the listener objects were built in setupListeners.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            mediaPlayerToBeUsed.setOnBufferingUpdateListener(bufferingListener);
        }
        else {
            mediaPlayerToBeUsed.setOnInfoListener(infoListener);
        }
        mediaPlayer = mediaPlayerToBeUsed;
        // Width over height as a float, e.g. 1920 x 1080 gives 1.777…; a height of 0 yields
        // Infinity or NaN rather than an exception.
        float videoRatio = mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
        // The second argument is true for any out-stream type whose value is not 0.
        videoLayout.adjustVideoSize(videoRatio, adConfig.outStreamVideoType.getValue() != 0);
        presenter.onPlayerPrepared();
        // The renderer is told about the player only after it is prepared and assigned to the
        // field.
        if (vrLibrary != null)
            vrLibrary.notifyPlayerChanged();
    }

    @Override
    public void setVideoSource(final Uri videoUri) throws IOException {
        // Does nothing when there is no player, so prepareVideoPlayback must run first; the
        // presenter is told loading started before setDataSource, so it is notified even when
        // setDataSource throws IOException.
        if (mediaPlayer != null) {
            presenter.onLoadingStarted();
            mediaPlayer.setDataSource(context, videoUri);
            mediaPlayer.prepareAsync();
        }
    }

    @Override
    public void onViewTapped(final View view) {

    }

    /**
     * Builds a clickable 4 x 4 hotspot at the given pixel and look-at coordinates, using the given
     * icon as its texture, and adds it to the renderer; vrLibrary must already exist, so
     * prepareVideoPlayback has to run first.
     */
    @Override
    public void addHotspot(final HotspotInfo hotspotInfo) {
        final double pixelX = hotspotInfo.getPixelX();
        final double pixelY = hotspotInfo.getPixelY();
        final double lookAtX = hotspotInfo.getLookAtX();
        final double lookAtY = hotspotInfo.getLookAtY();
        final String url = hotspotInfo.getUrl();
        final Bitmap icon = hotspotInfo.getIcon();
        MDHotspotBuilder hotspotBuilder = null;
        final MDPosition position = MDPosition.newInstance();
        position.setPixelX(pixelX).setPixelY(pixelY).calculateLookAt(lookAtX, lookAtY);
        hotspotBuilder = MDHotspotBuilder.create()
                .size(4, 4)
                .provider(new MDVRLibrary.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(MD360BitmapTexture.Callback callback) {
                        callback.texture(icon);
                    }
                })
                .position(position)
                .listenClick(new MDVRLibrary.ITouchPickListener() {
                    @Override
                    public void onHotspotHit(IMDHotspot hitHotspot, MDRay ray) {
                        // The URL is trimmed only when the hotspot is hit, so a null URL throws
                        // NullPointerException at that point, not when the hotspot is added.
                        presenter.onHotspotClicked(url.trim());
                    }
                });

        MDHotspotPlugin hotspotPlugin = new MDHotspotPlugin(hotspotBuilder);
        vrLibrary.addPlugin(hotspotPlugin);
    }

    @Override
    public void setElementVisibility(final String elementId, final int visibility) {
        // Maps presenter element ids to views; unknown ids and the player container id are
        // ignored.
        switch (elementId) {
            case "tellalin_tag_branding_button":
                videoLayout.getScreenLayout().getTellalinBrandingButton().setVisibility(visibility);
                break;

            case "tellalin_tag_mute_button":
                videoLayout.getScreenLayout().getTellalinAudioStateButton().setVisibility(visibility);
                break;

            case "tellalin_tag_clickthrough_button":
                videoLayout.getScreenLayout().getTellalinClickThroughView().setVisibility(visibility);
                break;

            case "tellalin_tag_player_container_ad":
                break;
            case "tellalin_tag_buffer_progress_bar":
                videoLayout.getScreenLayout().getTellalinVideoBufferProgress().setVisibility(visibility);
                break;

            case "tellalin_tag_skip_button":

                // In-feed ads always hide the skip button whatever visibility is asked for.
                if(OutStreamVideoType.IN_FEED == adConfig.outStreamVideoType) {
                    videoLayout.getScreenLayout().getTellalinSkipButton().setVisibility(View.GONE);
                } else {

                    // Acts only when the visibility actually changes, so repeated VISIBLE calls do
                    // not replay the 1000 ms reveal animation.
                    if (visibility != videoLayout.getScreenLayout().getTellalinSkipButton().getVisibility()) {
                        videoLayout.getScreenLayout().getTellalinSkipButton().setVisibility(visibility);
                        if (visibility == View.VISIBLE)
                            videoLayout.showWithAnimation(videoLayout.getScreenLayout().getTellalinSkipButton(), 1000);
                    }
                }
                break;

            case "tellalin_tag_skip_text":

                if(OutStreamVideoType.IN_FEED == adConfig.outStreamVideoType) {
                    videoLayout.getScreenLayout().getTellalinSkipText().setVisibility(View.GONE);
                } else {
                    // Same change-only rule as the skip button, so the skip text animation runs
                    // once per hide/show cycle.
                    if (visibility != videoLayout.getScreenLayout().getTellalinSkipText().getVisibility()) {
                        videoLayout.getScreenLayout().getTellalinSkipText().setVisibility(visibility);
                        if (visibility == View.VISIBLE)
                            videoLayout.showSkipText(videoLayout.getScreenLayout().getTellalinSkipText());
                    }
                }
                break;

            case "tellalin_tag_incent_text":
                if(OutStreamVideoType.IN_FEED == adConfig.outStreamVideoType) {
                    videoLayout.getScreenLayout().getTellalinIncentText().setVisibility(View.GONE);
                } else {
                    // Visibility is applied through showIncentText or hideIncentText rather than
                    // set directly.
                    if (visibility != videoLayout.getScreenLayout().getTellalinIncentText().getVisibility()) {
                        if (visibility == View.VISIBLE)
                            videoLayout.showIncentText(videoLayout.getScreenLayout().getTellalinSkipText(), videoLayout.getScreenLayout().getTellalinIncentText());
                        else
                            videoLayout.hideIncentText(videoLayout.getScreenLayout().getTellalinIncentText());
                    }
                }
                break;

            case "tellalin_tag_video_progress_bar":
                // Always made INVISIBLE here whatever visibility is asked for; setElementText
                // shows the bar again when progress arrives.
                videoLayout.getScreenLayout().getTellalinVideoProgressBar().setVisibility(View.INVISIBLE);
                break;

            case "tellalin_tag_trigger_info_button":
                videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp().setVisibility(visibility);
                break;

            case "tellalin_tag_info_pop_up":

                // Opening the popup highlights the trigger button and blocks resumePlayback;
                // closing it with GONE restores the other tint and unblocks playback. INVISIBLE
                // matches neither branch and changes nothing.
                if(visibility == View.VISIBLE) {
                    int color = Color.parseColor("#ffffff");
                    videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp().setColorFilter(color);
                    videoLayout.getTellalinInfoPopupView().setVisibility(visibility);
                    setInteractionEnabled(false);
                } else if(visibility == View.GONE) {
                    int color = Color.parseColor("#50ffffff");
                    videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp().setColorFilter(color);
                    videoLayout.getTellalinInfoPopupView().setVisibility(visibility);
                    setInteractionEnabled(true);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void setAudioState(boolean enableMute) {
        // The button's checked state is the opposite of mute: muted means unchecked.
        if(enableMute) {
            videoLayout.getScreenLayout().getTellalinAudioStateButton().setChecked(false);
        } else {
            videoLayout.getScreenLayout().getTellalinAudioStateButton().setChecked(true);
        }
    }

    @Override
    public void setElementText(final String elementId, final String text) {
        switch (elementId) {
            case "tellalin_tag_video_progress_bar":

                videoLayout.getScreenLayout().getTellalinVideoProgressBar().setVisibility(View.VISIBLE);
                // The text must be a decimal integer; for example "42" sets progress 42, while
                // non-numeric text throws NumberFormatException.
                videoLayout.getScreenLayout().getTellalinVideoProgressBar().setProgress(Integer.valueOf(text));
                break;

            case "tellalin_tag_skip_text":
                videoLayout.getScreenLayout().getTellalinSkipText().setText(text);
                break;

            case "tellalin_tag_incent_text":
                videoLayout.getScreenLayout().getTellalinIncentText().setText(text);
                break;

            default:
                break;
        }
    }

    @Override
    public void setInteractionEnabled(final boolean enabled) {
        interactionEnabled = enabled;
    }

    public boolean getInteractionEnabled() {
        return interactionEnabled;
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public int getPlaybackRate() {
        return 0;
    }

    @Override
    public void resumePlayback() {
        // Starts nothing unless a player exists, interaction is enabled and the player is
        // prepared.
        if (mediaPlayer != null && getInteractionEnabled() && prepared) {
            // Passes the remaining time: for a 30000 ms video at 12000 ms this is 18000. It uses
            // getCurrentPosition, which returns the larger of the saved and live positions.
            presenter.onPlaybackResumed(getDuration() - getCurrentPosition(), 3);
            presenter.onPlaybackStarting(mediaPlayer);

            // After a fresh prepare the player is at 0, so the saved position restores the earlier
            // point; 0 skips the seek.
            if (savedPosition > 0) {
                mediaPlayer.seekTo(savedPosition);
            }

            mediaPlayer.start();
        }
    }

    @Override
    public void pausePlayback() {
        // The presenter is told playback stopped even when the player was already paused, and the
        // position is saved for resumePlayback.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
            presenter.onPlaybackStopped();
            savedPosition = getCurrentPosition();
        }
    }

    @Override
    public void closeAd(final boolean isCompleted) {
        // releaseMediaPlayer saves the position, and it is then reset to 0 so a later player
        // starts from the beginning.
        videoLayout.resetLayout();
        releaseMediaPlayer();
        savedPosition = 0;
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            // The host activity is notified only when the campaign is not a replay and has no
            // replay mode, or when the campaign is marked closed.
            if(!adCampaign.isReplay && adCampaign.getReplayMode() == AdCampaign.ReplayMode.REPLAY_MODE_NONE) {
                ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, isCompleted);
            } else if(adCampaign.isClosed) {
                ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, isCompleted);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    @Override
    public int getDuration() {
        // Returns 0 until the player is prepared, so callers such as resumePlayback get a 0
        // remaining time instead of a query on an unprepared player.
        if (mediaPlayer != null && prepared)
            return mediaPlayer.getDuration();
        return 0;
    }

    @Override
    public boolean isPopupShowing() {
        // A missing popup view counts as not showing.
        if (videoLayout.getTellalinInfoPopupView() != null && videoLayout.getTellalinInfoPopupView().getVisibility() == View.VISIBLE)
            return true;
        return false;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The renderer recomputes its view for the new orientation; nothing happens before
        // prepareVideoPlayback has built it.
        if (vrLibrary != null) {
            vrLibrary.onOrientationChanged(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // Presenter and renderer are torn down after the framework's own destroy; the player
        // itself is not released here.
        super.onDestroy();
        if (presenter != null)
        presenter.onDestroy();
        if (vrLibrary != null) {
            vrLibrary.onDestroy();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The activity replaces the context saved in onAttach.
        context = getActivity();

        getActivity().getTheme().applyStyle(android.R.style.Theme_DeviceDefault, true);
        // Arguments must be read before the presenter is built, since they are passed to its
        // constructor.
        loadAdArguments();

        presenter = new AdPresenter(context, adCampaign, adNetworkInfo, adConfig);
        presenter.setCallback(this);

        videoLayout = (TellalinVideoLayout) presenter.getLayout();

        // Full-screen ads hide the status bar; out-stream ads get fixed 10 x 10 px layout
        // parameters with 10 px padding instead.
        if(OutStreamVideoType.NONE == adConfig.outStreamVideoType) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            videoLayout.setLayoutParams(new FrameLayout.LayoutParams(10,10));
            videoLayout.setPadding(10,10,10,10);
        }
        return videoLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing and disabling interaction happen only when a presenter exists, so resumePlayback
        // stays blocked until onResume enables it again.
        if (presenter != null) {
            pausePlayback();
            setInteractionEnabled(false);
            presenter.onPause();
        }

        if (vrLibrary != null) {
            vrLibrary.onPause(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables playback after onPause; the presenter is resumed after the renderer.
        setInteractionEnabled(true);
        videoLayout.getScreenLayout().getImgIcon360().setVisibility(View.VISIBLE);
        if (vrLibrary != null) {
            vrLibrary.onResume(getActivity());
        }
        if(presenter != null) {
            presenter.onResume();
        }
        resumed = true;
        // The surface holder is set opaque on each resume.
        videoLayout.getTellalinSurfaceholder().setFormat(PixelFormat.OPAQUE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenter != null) {
            presenter.onStop();
        }
        resumed = false;
        Logger.d("MediaPlayer onStop");
    }


    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both animations move only on the Y axis by one view height over 300 ms: in from below,
        // and out downwards.
        slideInAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideInAnimation.setDuration(300);

        slideOutAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slideOutAnimation.setDuration(300);

        // The presenter is told the view exists before the player is created; out-stream ads do
        // not create the player here, so prepareVideoPlayback must be called for them separately.
        presenter.onViewCreated();
        if(OutStreamVideoType.NONE == adConfig.outStreamVideoType) {
            prepareVideoPlayback();
        }
    }

    @Override
    public int getCurrentPosition() {
        // the larger of the saved position and the player's current position
        return mediaPlayer != null ? savedPosition > mediaPlayer.getCurrentPosition() ? savedPosition : mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Needs a non-null mediaPlayer and a built layout; the buffering and info listeners are only
     * created here and attached to the player later in onMediaPlayerReady.
     */
    protected void setupListeners() {
        bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(final MediaPlayer mediaPlayer, final int playablePercentage) {
                presenter.onBufferingUpdate(playablePercentage);
            }
        };
        infoListener = new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
                presenter.onInfo(what);
                return true;
            }
        };
        
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                // prepared is set before onMediaPlayerReady so the presenter's onPlayerPrepared
                // sees a valid duration.
                prepared = true;
                onMediaPlayerReady(mediaPlayer);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                completed = true;
                // Buffering updates are removed once playback ends. Full-screen ads release the
                // player here; out-stream ads keep it and are only marked completed.
                if (mediaPlayer != null) {
                   if(bufferingListener != null) {
                       mediaPlayer.setOnBufferingUpdateListener(null);
                   }
                   if(OutStreamVideoType.NONE == adConfig.outStreamVideoType) {
                       mediaPlayer.stop();
                       mediaPlayer.release();
                       prepared = false;
                       VideoAdFragment.this.mediaPlayer = null;
                   }
                   presenter.onPlaybackStopped();
                   presenter.onPlaybackCompleted();
                }
            }
        });

        videoLayout.getTellalinPlayerContainer().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Touches reach the renderer only after the player is prepared, yet returning true
                // consumes every touch, including earlier ones.
                if (prepared) {
                    vrLibrary.forceTouchEvent(motionEvent);
                    Logger.d("tap detected during video play, checking for url to open...");
                    if (!isPopupShowing() && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // A release with no popup open is reported as a click on the player
                        // container 100 ms later, on the thread that handled the touch.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                presenter.onViewClicked(view);
                            }
                        }, 100);
                    }
                }
                return true;
            }
        });
        // this will be called if an error occurred during playback of video
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
                Logger.e("Media Player Error. what : " + what + " extra : " + extra);
                Logger.e("error playing video media, try again later!");
                // The player is reset, released and dropped, so a new prepareVideoPlayback is
                // needed to play again. Returning true marks the error handled, so MediaPlayer
                // does not also call the completion listener.
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    prepared = false;
                    VideoAdFragment.this.mediaPlayer = null;
                }
                presenter.onPlaybackStopped();
                presenter.onPlaybackError();
                return true;
            }
        });

        // The popup trigger and popup listeners are wired only when the layout provides those
        // views.
        if(videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp() != null) {
            videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    presenter.onViewClicked(view);
                }
            });
        }

        if(videoLayout.getTellalinInfoPopupView() != null){
            videoLayout.getTellalinInfoPopupView().setOnReportSubmitListener(new TellalinFeedbackWebView.ReportSubmitListener() {
                @Override
                public void onReportSent() {
                    int color = Color.parseColor("#50ffffff");
                    videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp().setColorFilter(color);
                    setInteractionEnabled(true);
                    presenter.onViewClicked(videoLayout.getScreenLayout().getImgBtnTriggerInfoPopUp());
                    presenter.onReportSent();
                }

                @Override
                public void onReportSubmitted(final String reason, final String desc, final String time) {
                    // The report carries the current playback position from getCurrentPosition.
                    presenter.submitReport(reason, desc, time, getCurrentPosition());
                }
            });
        }

        videoLayout.getScreenLayout().getTellalinSkipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Logger.d("video skip requested! confirming...");
                // Skipping is decided by the presenter; this only forwards the click.
                presenter.onViewClicked(view);
            }
        });

        videoLayout.getScreenLayout().getTellalinAudioStateButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                presenter.onViewClicked(view);
            }
        });

        videoLayout.getScreenLayout().getTellalinClickThroughView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Clicks through the ad are dropped while the info popup is visible.
                if (!isPopupShowing()) {
                    presenter.onViewClicked(view);
                }
            }
        });

        videoLayout.getScreenLayout().getImgViewReplay().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onViewClicked(v);
            }
        });

        // setOnClickListener keeps only the last listener, so this is the one left on the
        // click-through view.
        videoLayout.getScreenLayout().getTellalinClickThroughView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!isPopupShowing()) {
                    presenter.onViewClicked(view);
                }
            }
        });
    }

    @Override
    public void onEventData(final String key, final String value) {

    }

    @Override
    public void onStatusChanged(final String text) {

    }

    @Override
    public void onAdDisplayed() {
        // In-feed ads report display through AdManager; other types only when hosted by
        // TellalinAdActivity.
        if(adConfig != null && OutStreamVideoType.IN_FEED == adConfig.outStreamVideoType) {
            // AdManager receives the config and network info for in-feed ads; otherwise nothing is
            // reported unless the host is a TellalinAdActivity.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        } else if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void onAdStopped() {
        // The player is stopped and released before the host activity is told the ad stopped.
        if (mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            prepared = false;
            mediaPlayer = null;
        }

        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdStopped(AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void onAdPaused() {
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdPaused(AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void onAdReleased() {
        // Unlike onAdStopped, the player is released without stop first.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            prepared = false;
            mediaPlayer = null;
        }

        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdReleased(AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void onAdReplayed() {
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdReplayed(AdType.AD_TYPE_TELLALIN);
        }
    }
}
