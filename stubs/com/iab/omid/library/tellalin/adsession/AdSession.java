// Stand-in for the OMID SDK's ad session: made from a configuration and a
// context; it keeps the registered ad view and the friendly obstructions, is
// started once and finished once, and logs each event reported on it (tag "OmSdk", "<id> <event>").
// Viewability is measured by the project's own tracker: the session is recorded with SessionManager,
// tracked once started (its ad view and obstructions are walked by ImpressionTracker) and dropped when
// finished; each state the tracker reports is logged as "<id> state <json>".
package com.iab.omid.library.tellalin.adsession;

import android.util.Log;
import android.view.View;

import com.galmetix.sdk.library.core.manager.SessionManager;
import com.galmetix.sdk.library.core.tracking.ImpressionTracker;

import java.util.UUID;

public final class AdSession {

    private static final String TAG = "OmSdk";

    private final String id = UUID.randomUUID().toString();
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final com.galmetix.sdk.library.core.session.AdSession tracked = new com.galmetix.sdk.library.core.session.AdSession(id, new com.galmetix.sdk.library.core.session.AdSession.StateSink() {
        @Override
        public void report(String state, double time) {
            log("state " + state);
        }
    });
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
        SessionManager.getInstance().addSession(tracked);
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession(configuration, context);
    }

    /** Registers the ad view; a later call replaces it. */
    public void registerAdView(View adView) {
        if (!finished) {
            tracked.setView(adView);
        }
    }

    /** Adds a friendly obstruction: a view over the ad that does not hide it. */
    public void addFriendlyObstruction(View obstruction) {
        if (!finished) {
            tracked.addView(obstruction);
        }
    }

    /** Starts the session; only the first call counts. */
    public void start() {
        if (started || finished) {
            return;
        }
        started = true;
        tracked.setTrackable(true);
        log("start");
        ImpressionTracker.getInstance().start();
    }

    /** Finishes the session; no event is taken after this. */
    public void finish() {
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
