// Stand-in for the OMID SDK's video events of one ad session, under its shrunk name: each is reported
// on the session as it comes.
package com.a.a.a.a.b.a;

public final class e {

    private final com.a.a.a.a.b.b session;

    private e(com.a.a.a.a.b.b session) {
        this.session = session;
    }

    public static e a(com.a.a.a.a.b.b session) {
        return new e(session);
    }

    /** Loaded, with the VAST properties. */
    public void a(d properties) {
        session.event("loaded " + properties);
    }

    /** Start, with the duration in seconds and the player's volume. */
    public void a(float duration, float volume) {
        session.event("start duration=" + duration + " volume=" + volume);
    }

    public void a() {
        session.event("firstQuartile");
    }

    public void b() {
        session.event("midpoint");
    }

    public void c() {
        session.event("thirdQuartile");
    }

    public void d() {
        session.event("complete");
    }

    public void e() {
        session.event("pause");
    }

    public void f() {
        session.event("resume");
    }

    public void g() {
        session.event("bufferStart");
    }

    public void h() {
        session.event("bufferFinish");
    }

    public void i() {
        session.event("skipped");
    }

    public void a(float volume) {
        session.event("volumeChange volume=" + volume);
    }

    public void a(b playerState) {
        session.event("playerStateChange " + playerState);
    }

    public void a(a interactionType) {
        session.event("adUserInteraction " + interactionType);
    }
}
