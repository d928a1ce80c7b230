// Stand-in for the OMID SDK's ad session, under its shrunk name: made from a configuration and a
// context once the SDK is active; it keeps the registered ad view and the friendly obstructions, is
// started once and finished once, and logs each event reported on it (tag "OmSdk", "<id> <event>").
package com.a.a.a.a.b;

import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class b {

    private static final String TAG = "OmSdk";

    private final String id = UUID.randomUUID().toString();
    private final c configuration;
    private final d context;
    private WeakReference<View> adView = new WeakReference<>(null);
    private final List<WeakReference<View>> obstructions = new ArrayList<>();
    private boolean started;
    private boolean finished;

    private b(c configuration, d context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static b a(c configuration, d context) {
        if (!com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a())) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null) {
            throw new IllegalArgumentException("AdSessionConfiguration is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("AdSessionContext is null");
        }
        return new b(configuration, context);
    }

    /** Registers the ad view; a later call replaces it. */
    public void a(View adView) {
        if (adView == null) {
            throw new IllegalArgumentException("AdView is null");
        }
        if (!finished) {
            this.adView = new WeakReference<>(adView);
        }
    }

    /** Adds a friendly obstruction: a view over the ad that does not hide it. */
    public void b(View obstruction) {
        if (obstruction == null) {
            throw new IllegalArgumentException("FriendlyObstruction is null");
        }
        if (finished) {
            return;
        }
        for (WeakReference<View> ref : obstructions) {
            if (ref.get() == obstruction) {
                return;
            }
        }
        obstructions.add(new WeakReference<>(obstruction));
    }

    /** Starts the session; only the first call counts. */
    public void a() {
        if (started || finished) {
            return;
        }
        started = true;
        log("start");
    }

    /** Finishes the session; no event is taken after this. */
    public void b() {
        if (finished) {
            return;
        }
        finished = true;
        log("finish");
    }

    /** Used by this stand-in's event classes: an event on a session that runs. */
    public void event(String name) {
        if (!started) {
            throw new IllegalStateException("AdSession is not started");
        }
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        log(name);
    }

    private void log(String message) {
        Log.i(TAG, id + " " + message);
    }
}
