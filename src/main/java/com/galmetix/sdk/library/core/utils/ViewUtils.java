/*
 * View helpers for the tracker: a visibility test on a single view, and the list of the process's
 * window root views, read by reflection from the platform's window bookkeeping.
 */
package com.galmetix.sdk.library.core.utils;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * View checks and the app's window root views for the tracker.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** The view itself is set VISIBLE (its parents are not looked at). */
    public static boolean isVisible(View view) {
        // INVISIBLE and GONE both count as not visible. A VISIBLE child inside a GONE parent still
        // counts as visible.
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * The root views of the app's windows, in the order they were added (the last one on top). The
     * platform keeps them in WindowManagerGlobal, which the SDK reads by name; empty when it cannot.
     */
    public static List<View> getRootViews() {
        List<View> roots = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            synchronized (instance) {
                // The entries are copied into a new list, so the caller never iterates the
                // platform's own list.
                roots.addAll((List<View>) views.get(instance));
            }
        } catch (Exception ignored) {
            // no window roots: nothing is walked
        }
        return roots;
    }
}
