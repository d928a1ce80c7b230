/*
 * A per-ad record that the tracker reads on each pass. The ad view and the registered views are
 * held weakly, so get() on them can return null after those views are gone. The sink receives the
 * state reports. The session never adds itself to SessionManager or removes itself; the caller
 * does that.
 */
package com.galmetix.sdk.library.core.session;

import android.view.View;

import com.galmetix.sdk.library.core.refs.WeakRef;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracker's record of one measured ad: its id, its ad view, the other views registered with it
 * (friendly obstructions), whether it is tracked yet, and the sink its states are reported to.
 */
public class AdSession {

    private final String id;
    private final StateSink sink;
    /**
     * Starts as a reference to null, so getView returns null rather than throwing before setView
     * is called.
     */
    private WeakRef view = new WeakRef(null);
    private final List<WeakRef> views = new ArrayList<>();
    private boolean trackable;

    public AdSession(String id, StateSink sink) {
        this.id = id;
        this.sink = sink;
    }

    public String getId() {
        return id;
    }

    public View getView() {
        return view.get();
    }

    public void setView(View view) {
        // A new reference replaces the old one, because a WeakReference's target cannot be
        // changed.
        this.view = new WeakRef(view);
    }

    public List<WeakRef> getViews() {
        return views;
    }

    /** A view already registered is not added twice. */
    public void addView(View view) {
        for (WeakRef ref : views) {
            // Compares by identity. A registered view that has since been collected reads as null,
            // so a null passed in matches it and is not added.
            if (ref.get() == view) {
                return;
            }
        }
        views.add(new WeakRef(view));
    }

    public boolean isTrackable() {
        return trackable;
    }

    public void setTrackable(boolean trackable) {
        this.trackable = trackable;
    }

    public StateSink getSink() {
        return sink;
    }

    /**
     * Receives the session's state (a JSON string) each time it changes, with the time it was taken.
     */
    public interface StateSink {
        void report(String state, double time);
    }
}
