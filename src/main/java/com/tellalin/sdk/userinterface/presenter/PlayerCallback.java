/*
 * Declares every request a presenter makes of its player fragment, each with a do-nothing default,
 * so a fragment overrides only the calls its own presenter uses. Queries default to false or 0, so
 * a fragment that doesn't override one reads as not playing, with no pop-up and no duration; both
 * presenters treat a duration of 0 as not ready and skip their progress tick.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.net.Uri;
import android.view.View;

import com.tellalin.sdk.models.AdEvent;
import com.tellalin.sdk.models.HotspotInfo;

import java.io.IOException;

/**
 * What a presenter asks of the player fragment it drives. The video player (VideoAdFragment2,
 * driven by VideoAdPresenter) and the 360 player (VideoAdFragment, driven by AdPresenter) each answer
 * their own part of it; every method has an empty default, so each player implements only its own.
 */
public interface PlayerCallback {

    // The video player's part (VideoAdFragment2).

    default void onProgressChanged(int progress, int duration) {
    }

    /**
     * Returns 0 unless a fragment overrides it.
     */
    default int getVolume() {
        return 0;
    }

    /**
     * May throw IOException when the URI cannot be opened.
     */
    default void onVideoUriSet(Uri uri) throws IOException {
    }

    default void addActionView(View view) {
    }

    default void onAdEvent(AdEvent event) {
    }

    default void onPauseAd() {
    }

    default void onResumeAd() {
    }

    default void onMessage(String msg) {
    }

    /** Shows or hides the view known by the tag, e.g. "tellalin_tag_skip_button". */
    default void setTagVisibility(String tag, int visibility) {
    }

    /**
     * VideoAdPresenter writes the progress percentage and the play image's state code through this
     * call, as text.
     */
    default void setTagText(String tag, String text) {
    }

    /**
     * isCompleted is true after the video has ended and false when the ad is skipped or fails;
     * closeAd, on the 360 player's side, uses the same meaning.
     */
    default void onAdClosed(boolean isCompleted) {
    }

    default void onReplayRequested() {
    }

    default void onInfoReceived(String msg) {
    }

    default void showAdOverlay(String msg, String vastId) {
    }

    default void onMuteChanged(boolean isMuted) {
    }

    default void onAdStarted() {
    }

    default void onFullscreenChanged(boolean isFullscreen) {
    }

    default boolean isFullscreen() {
        return false;
    }

    default void setIdleText(String idleText) {
    }

    default void onLogEvent(String msg) {
    }

    default void onAdClicked() {
    }

    default void onAdDismissed() {
    }

    default void onReplay() {
    }

    default void onAdCompleted() {
    }

    default boolean isInfoPopupShowing() {
        return false;
    }

    default boolean hasVideoActions() {
        return false;
    }

    /** The play button's state: 1 playing, 2 paused, 3 not started yet. */
    default int getPlayState() {
        // The default 0 is none of the three states, and VideoAdPresenter.play treats anything but
        // 1 as not playing. That presenter writes the same codes as text to
        // "tellalin_tag_os_play_image": 3 in prepare, 1 in resume and replay, and 2 on pause.
        return 0;
    }

    default int getProgress() {
        return 0;
    }

    default boolean isVideoPlaying() {
        return false;
    }

    // Both players.

    default void onAdDisplayed() {
    }

    // The 360 player's part (VideoAdFragment).

    default void setVolume(int leftChannel, int rightChannel) {
    }

    /**
     * A source that cannot be opened is thrown as IOException; AdPresenter catches it and closes
     * the ad with an error.
     */
    default void setVideoSource(Uri videoUri) throws IOException {
    }

    default void onViewTapped(View view) {
    }

    default void addHotspot(HotspotInfo hotspotInfo) {
    }

    default void setElementVisibility(String elementId, int visibility) {
    }

    default void setAudioState(boolean enableMute) {
    }

    default void setElementText(String elementId, String text) {
    }

    default void setInteractionEnabled(boolean enabled) {
    }

    default boolean isLooping() {
        return false;
    }

    default int getPlaybackRate() {
        return 0;
    }

    default void resumePlayback() {
    }

    default void pausePlayback() {
    }

    default void closeAd(boolean isCompleted) {
    }

    /**
     * False by default, which keeps AdPresenter's progress tick from updating anything.
     */
    default boolean isPlaying() {
        return false;
    }

    default int getDuration() {
        return 0;
    }

    /**
     * The 360 player's pop-up query; VideoAdPresenter asks isInfoPopupShowing instead.
     */
    default boolean isPopupShowing() {
        return false;
    }

    default int getCurrentPosition() {
        return 0;
    }

    default boolean isCompleted() {
        return false;
    }

    default void onEventData(String key, String value) {
    }

    default void onStatusChanged(String text) {
    }

    default void onAdStopped() {
    }

    default void onAdPaused() {
    }

    default void onAdReleased() {
    }

    default void onAdReplayed() {
    }
}
