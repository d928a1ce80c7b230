// Stand-in for the OMID SDK's video events of one ad session: each is reported
// on the session as it comes.
package com.iab.omid.library.tellalin.adsession.video;

import com.iab.omid.library.tellalin.adsession.AdSession;

public final class VideoEvents {

    private final AdSession session;

    private VideoEvents(AdSession session) {
        this.session = session;
    }

    public static VideoEvents createVideoEvents(AdSession session) {
        return new VideoEvents(session);
    }

    /** Loaded, with the VAST properties. */
    public void loaded(VastProperties properties) {
        session.event("loaded " + properties);
    }

    /** Start, with the duration in seconds and the player's volume. */
    public void start(float duration, float volume) {
        session.event("start duration=" + duration + " volume=" + volume);
    }

    public void firstQuartile() {
        session.event("firstQuartile");
    }

    public void midpoint() {
        session.event("midpoint");
    }

    public void thirdQuartile() {
        session.event("thirdQuartile");
    }

    public void complete() {
        session.event("complete");
    }

    public void pause() {
        session.event("pause");
    }

    public void resume() {
        session.event("resume");
    }

    public void bufferStart() {
        session.event("bufferStart");
    }

    public void bufferFinish() {
        session.event("bufferFinish");
    }

    public void skipped() {
        session.event("skipped");
    }

    public void volumeChange(float volume) {
        session.event("volumeChange volume=" + volume);
    }

    public void playerStateChange(PlayerState playerState) {
        session.event("playerStateChange " + playerState);
    }

    public void adUserInteraction(InteractionType interactionType) {
        session.event("adUserInteraction " + interactionType);
    }
}
