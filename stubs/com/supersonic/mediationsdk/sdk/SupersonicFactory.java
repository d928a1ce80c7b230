// Stand-in for the Supersonic mediation SDK: hands out the one Supersonic instance.
package com.supersonic.mediationsdk.sdk;

public final class SupersonicFactory {

    private static Supersonic instance;

    private SupersonicFactory() {
    }

    public static synchronized Supersonic getInstance() {
        if (instance == null) {
            instance = new Supersonic();
        }
        return instance;
    }
}
