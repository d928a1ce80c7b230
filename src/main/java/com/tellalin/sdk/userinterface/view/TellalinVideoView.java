/*
 * Wraps one MediaPlayer per opened video and ties it to this view's surface. setVideoURI, or a
 * start with no player, builds the player through openVideo, which prepares it asynchronously. The
 * prepared and startWhenPrepared flags decide whether start, pause, seek and the getters reach the
 * player now or wait for preparation. The surface callbacks attach or detach the display as the
 * surface comes and goes, and releasePlayer always resets the player and both flags together.
 */
package com.tellalin.sdk.userinterface.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tellalin.sdk.debugging.Logger;

/**
 * Plays one video on a MediaPlayer of its own and shows it on its surface. A start asked for
 * before the player is prepared happens once it is. suspend() lets the player go; resume() then
 * opens the video again and plays it from the start.
 */
public class TellalinVideoView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Null before a URI is set, after suspend() and after an error; every method checks it, or
     * prepared, before touching it.
     */
    private MediaPlayer mediaPlayer;
    private Uri videoUri;
    /**
     * True only between onPrepared and the next release; MediaPlayer rejects start, seek and
     * position queries before it is prepared, so those calls are gated on it.
     */
    private boolean prepared;
    private boolean startWhenPrepared;
    /**
     * Kept here because the player may not exist yet; onPrepared applies it, so a volume set
     * before preparation still takes effect.
     */
    private float volume = 1f;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public TellalinVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        openVideo();
    }

    private void openVideo() {
        // Any player from an earlier URI is released first, so at most one player exists and its
        // flags start cleared.
        releasePlayer();
        if (videoUri == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.setVolume(volume, volume);
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                // A start requested during preparation runs here, after the caller's listener has
                // already seen the prepared player.
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.e("video error " + what + " " + extra + " for " + videoUri);
                releasePlayer();
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        try {
            mediaPlayer.setDataSource(getContext(), videoUri);
            // The surface may not exist yet; surfaceCreated attaches the display once it does.
            if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
                mediaPlayer.setDisplay(getHolder());
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.printStackTrace("could not open video " + videoUri, e);
            releasePlayer();
            if (onErrorListener != null) {
                // No player exists after the failure, so the listener gets a null player,
                // MEDIA_ERROR_UNKNOWN and extra 0.
                onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startWhenPrepared = false;
    }

    /** Starts the video, now or once it is prepared. */
    public void startPlayback() {
        // After suspend() or a failed open there is no player; openVideo builds a new one, which
        // starts from the beginning once prepared. If the open fails again, mediaPlayer stays null
        // and nothing starts.
        if (mediaPlayer == null) {
            openVideo();
        }
        if (prepared) {
            mediaPlayer.start();
        } else if (mediaPlayer != null) {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        // Cancels a start still waiting on preparation, so a pause before onPrepared keeps the
        // video stopped.
        startWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** Goes on where the video was paused; after suspend() the video plays again from the start. */
    public void resume() {
        if (!isPlaybackActive()) {
            startPlayback();
        }
    }

    public void suspend() {
        releasePlayer();
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /** True while the video plays or is about to play once prepared. */
    public boolean isPlaybackActive() {
        // Reads as startWhenPrepared || (prepared && isPlaying()), since && binds tighter than ||.
        return mediaPlayer != null && (startWhenPrepared || prepared && mediaPlayer.isPlaying());
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (prepared) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            // Detaches the display so the player does not keep drawing to a destroyed surface; the
            // player itself stays, and surfaceCreated reattaches it.
            mediaPlayer.setDisplay(null);
        }
    }
}
