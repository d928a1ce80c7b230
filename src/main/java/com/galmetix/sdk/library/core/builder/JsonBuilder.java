/*
 * Produces the per-view JSON the tracker compares between passes, and drives the walk of the view
 * tree. build(View) gives a view's screen rectangle, or the whole screen's for null. build(View,
 * data, sink, flag) collects the children to visit and passes each one to the sink together with
 * the parent's JSON. The sink then decides whether to build the child, keep it and walk further.
 */
package com.galmetix.sdk.library.core.builder;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.galmetix.sdk.library.core.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the JSON of one view, and walks a view's children (or, for null, the app's window roots),
 * handing each to the sink.
 */
public class JsonBuilder {

    /** Where each walked view goes; it decides whether the view is kept and walked further. */
    public interface ImpressionSink {
        void trackView(View view, JsonBuilder builder, JSONObject data);
    }

    /** The view's place on screen; for null, the whole screen. */
    public JSONObject build(View view) {
        JSONObject data = new JSONObject();
        try {
            if (view == null) {
                // The size comes from the system display metrics rather than from a window, so
                // null always reports the full display at the origin.
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                data.put("x", 0).put("y", 0).put("width", metrics.widthPixels).put("height", metrics.heightPixels);
            } else {
                int[] location = new int[2];
                // getLocationOnScreen fills the two-slot array with x first, then y.
                view.getLocationOnScreen(location);
                data.put("x", location[0]).put("y", location[1]).put("width", view.getWidth()).put("height", view.getHeight());
            }
        } catch (JSONException e) {
            // ints are always accepted
        }
        return data;
    }

    /**
     * Hands each child of the view (each window root for null) to the sink with the view's data.
     * Children that might be obstructed go in drawing order (by elevation, then as added), so the
     * sink meets what lies under a view before the view and what lies over it after.
     */
    public void build(View view, JSONObject data, ImpressionSink sink, boolean mightBeObstructed) {
        List<View> children = new ArrayList<>();
        if (view == null) {
            // A null view is the top of the walk: the app's window roots, in the order ViewUtils
            // returns them, or none when they cannot be read.
            children.addAll(ViewUtils.getRootViews());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                children.add(group.getChildAt(i));
            }
        }
        if (mightBeObstructed) {
            // Collections.sort is stable, so views with equal Z keep their child-index order. For
            // example, Z values 0, 4, 0 at indexes 0, 1, 2 come out in the order 0, 2, 1.
            Collections.sort(children, new Comparator<View>() {
                @Override
                public int compare(View first, View second) {
                    return Float.compare(first.getZ(), second.getZ());
                }
            });
        }
        for (View child : children) {
            sink.trackView(child, this, data);
        }
    }
}
