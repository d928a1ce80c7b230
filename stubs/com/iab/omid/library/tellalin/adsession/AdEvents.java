// Stand-in for the OMID SDK's ad events (the impression) of one ad session.
package com.iab.omid.library.tellalin.adsession;

public final class AdEvents {

    private final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        return new AdEvents(session);
    }

    /** The impression. */
    public void impressionOccurred() {
        session.event("impression");
    }
}
