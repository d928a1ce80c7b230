// Stand-in for the OMID SDK's ad session configuration (who owns impressions and video events),
// under its shrunk name.
package com.a.a.a.a.b;

public final class c {

    final f impressionOwner;
    final f videoEventsOwner;
    final boolean isolateVerificationScripts;

    private c(f impressionOwner, f videoEventsOwner, boolean isolateVerificationScripts) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    public static c a(f impressionOwner, f videoEventsOwner, boolean isolateVerificationScripts) {
        return new c(impressionOwner, videoEventsOwner, isolateVerificationScripts);
    }
}
