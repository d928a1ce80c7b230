/*
 * Holds one tick's picture of ad sessions. collect puts each trackable session's id in a visible
 * or hidden set. For visible ones it maps the ad view to its id and each extra session view to the
 * ids of sessions using it, and records the ad view plus every ancestor as a root view. takeId and
 * takeLists then hand each mapping out once during the tree walk, and getViewState classifies
 * views. clear must run before the next tick, since the sets only grow.
 */
package com.galmetix.sdk.library.core.tracking;

import android.view.View;
import android.view.ViewParent;

import com.galmetix.sdk.library.core.manager.SessionManager;
import com.galmetix.sdk.library.core.refs.WeakRef;
import com.galmetix.sdk.library.core.session.AdSession;
import com.galmetix.sdk.library.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ViewRegistry {
    private final HashMap<View, String> idsByView;
    private final HashMap<View, ArrayList<String>> sessionIdsByView;
    private final HashSet<View> rootViews;
    private final HashSet<String> visibleIds;
    private final HashSet<String> hiddenIds;
    private boolean obstructed;


    public ViewRegistry() {
        idsByView = new HashMap<>();
        sessionIdsByView = new HashMap<>();
        rootViews = new HashSet<>();
        visibleIds =new HashSet<>();
        hiddenIds = new HashSet<>();
    }


    /**
     * A view shared by several sessions gathers all their ids in one list.
     */
    private void addSessionId(View rootView, AdSession adSession) {
        ArrayList<String> currentList = sessionIdsByView.get(rootView);
        if (currentList == null) {
            currentList = new ArrayList<>();
            sessionIdsByView.put(rootView, currentList);
        }

        currentList.add(adSession.getId());
    }

    private void addSessionViews(AdSession adSession) {
        Iterator<WeakRef> i = adSession.getViews().iterator();
        while (i.hasNext()) {
            WeakRef weakRef = i.next();
            View v = weakRef.get();
            // Views whose weak reference has been cleared are skipped.
            if (v != null) {
                addSessionId(v, adSession);
            }
        }

    }

    // True when the view and all its parents are visible; remembers that chain of views
    private boolean isVisibleInWindow(View startView) {
        View view = startView;
        // A view without window focus counts as hidden, with no walk. Otherwise the loop climbs
        // parents until one is not a View. For example, if ad, frame and decor are all visible, it
        // records those three and returns true; one invisible ancestor makes it return false and
        // record nothing.
        if (startView.hasWindowFocus()) {
            HashSet<View> localViews = new HashSet<>();

            boolean visible;
            do {
                if (view == null) {
                    this.rootViews.addAll(localViews);
                    return true;
                }
                if (!ViewUtils.isVisible(view)) {
                    visible = false;
                    break;
                }
                localViews.add(view);
                ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            } while (true);
            return visible;
        } else {
            return false;
        }
    }


    public String takeId(View rootView) {
        String found;
        // A found entry is removed, so each ad view yields its id once per tick.
        if (idsByView.size() == 0) {
            found = null;
        } else {
            found = idsByView.get(rootView);
            if (found != null) {
                idsByView.remove(rootView);
            }
        }
        return found;
    }

    public HashSet<String> getVisibleIds() {
        return visibleIds;
    }

    public ArrayList<String> takeLists(View rootView) {
        ArrayList<String> foundList;
        if (sessionIdsByView.size() == 0) {
            foundList = null;
        } else {
            foundList = sessionIdsByView.get(rootView);
            if (foundList != null) {
                sessionIdsByView.remove(rootView);
                // Sorted in place, so the order does not depend on session order.
                Collections.sort(foundList);
            }
        }
        return foundList;
    }

    public HashSet<String> getHiddenIds() {
        return hiddenIds;
    }

    public ViewState getViewState(View target) {
        ViewState state;
        if (rootViews.contains(target)) {
            state = ViewState.PARENT_VIEW;
        } else if (obstructed) {
            state = ViewState.OBSTRUCTION_VIEW;
        } else {
            state = ViewState.UNDERLYING_VIEW;
        }
        return state;
    }


    public void collect() {
        SessionManager sessionManager =  SessionManager.getInstance();

        // With no SessionManager nothing is collected. Untrackable sessions land in neither set; a
        // trackable one with no view, or with a view not visible in the window, goes to hiddenIds.
        if (sessionManager != null) {
            Iterator<AdSession> i = sessionManager.getAdSessions().iterator();
            while (i.hasNext()) {
                AdSession adSession = i.next();
                View view = adSession.getView();

                if (adSession.isTrackable()) {
                    if (view != null && isVisibleInWindow(view)) {
                        visibleIds.add(adSession.getId());
                        idsByView.put(view, adSession.getId());
                        addSessionViews(adSession);
                    } else {
                        hiddenIds.add(adSession.getId());
                    }
                }
            }
        }
    }


    public void clear() {
        idsByView.clear();
        sessionIdsByView.clear();
        rootViews.clear();
        visibleIds.clear();
        hiddenIds.clear();
        obstructed = false;
    }

    public void setObstructed() {
        obstructed = true;
    }
}
