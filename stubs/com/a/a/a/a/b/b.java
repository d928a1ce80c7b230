// Stand-in for the OMID SDK's ad session, under its shrunk name: made from a configuration and a
// context; it keeps the registered ad view and the friendly obstructions, is
// started once and finished once, and logs each event reported on it (tag "OmSdk", "<id> <event>").
// Viewability is measured by the project's own tracker: the session is recorded with SessionManager,
// tracked once started (its ad view and obstructions are walked by ImpressionTracker) and dropped when
// finished; each state the tracker reports is logged as "<id> state <json>".
package com.a.a.a.a.b;

import android.util.Log;
import android.view.View;

import com.galmetix.sdk.library.core.manager.SessionManager;
import com.galmetix.sdk.library.core.session.AdSession;
import com.galmetix.sdk.library.core.tracking.ImpressionTracker;

import java.util.UUID;

public final class b {

    private static final String TAG = "OmSdk";

    private final String id = UUID.randomUUID().toString();
    private final c configuration;
    private final d context;
    private final AdSession tracked = new AdSession(id, new AdSession.StateSink() {
        @Override
        public void report(String state, double time) {
            log("state " + state);
        }
    });
    private boolean started;
    private boolean finished;

    private b(c configuration, d context) {
        this.configuration = configuration;
        this.context = context;
        SessionManager.getInstance().addSession(tracked);
    }

    public static b a(c configuration, d context) {
        return new b(configuration, context);
    }

    /** Registers the ad view; a later call replaces it. */
    public void a(View adView) {
        if (!finished) {
            tracked.setView(adView);
        }
    }

    /** Adds a friendly obstruction: a view over the ad that does not hide it. */
    public void b(View obstruction) {
        if (!finished) {
            tracked.addView(obstruction);
        }
    }

    /** Starts the session; only the first call counts. */
    public void a() {
        if (started || finished) {
            return;
        }
        started = true;
        tracked.setTrackable(true);
        log("start");
        ImpressionTracker.getInstance().start();
    }

    /** Finishes the session; no event is taken after this. */
    public void b() {
        if (finished) {
            return;
        }
        finished = true;
        tracked.setTrackable(false);
        SessionManager.getInstance().removeSession(tracked);
        log("finish");
    }

    /** Used by this stand-in's event classes. */
    public void event(String name) {
        log(name);
    }

    private void log(String message) {
        Log.i(TAG, id + " " + message);
    }
}
