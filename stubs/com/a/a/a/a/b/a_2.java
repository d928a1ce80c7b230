// Stand-in for the OMID SDK's ad events (the impression) of one ad session, under its shrunk name.
package com.a.a.a.a.b;

public final class a_2 {

    private final b session;

    private a_2(b session) {
        this.session = session;
    }

    public static a_2 a(b session) {
        return new a_2(session);
    }

    /** The impression. */
    public void a() {
        session.event("impression");
    }
}
