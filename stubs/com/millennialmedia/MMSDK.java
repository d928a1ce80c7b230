// Stand-in for the Millennial Media SDK: initialisation with the app, which its ads need first.
package com.millennialmedia;

import android.app.Application;

public final class MMSDK {

    static Application application;

    private MMSDK() {
    }

    public static void initialize(Application app) {
        application = app;
    }

    static void checkInitialized() {
        if (application == null) {
            throw new IllegalStateException("MMSDK.initialize must be called first");
        }
    }
}
