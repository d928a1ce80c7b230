/*
 * A process-wide singleton, created eagerly with the class, that holds the live ad sessions in a
 * plain list. It does no locking of its own.
 */
package com.galmetix.sdk.library.core.manager;

import com.galmetix.sdk.library.core.session.AdSession;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The ad sessions that exist now, in the order they were added. The tracker walks them on the main
 * thread; sessions are added and removed there too.
 */
public class SessionManager {

    private static final SessionManager instance = new SessionManager();
    private final ArrayList<AdSession> adSessions = new ArrayList<>();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Returns the live list itself, not a copy; adding or removing a session while the list is
     * being iterated throws ConcurrentModificationException.
     */
    public Collection<AdSession> getAdSessions() {
        return adSessions;
    }

    public void addSession(AdSession adSession) {
        // contains uses equals, which AdSession does not override. So the same instance is never
        // added twice, but two distinct sessions with the same id both are.
        if (!adSessions.contains(adSession)) {
            adSessions.add(adSession);
        }
    }

    public void removeSession(AdSession adSession) {
        adSessions.remove(adSession);
    }
}
