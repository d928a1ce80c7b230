/*
 * Builds and compares the tracker's view JSON. The put helpers write the session markers, merge
 * and wrapUp assemble the childViews tree, and isEqual compares two trees by structure so that an
 * unchanged state can be told apart from a new one.
 */
package com.galmetix.sdk.library.core.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The tracker's JSON: a view is an object with its place on screen ("x", "y", "width", "height");
 * "childViews" lists the views walked inside it, "adSessionId" marks a session's ad view and
 * "friendlyObstructionFor" the sessions a view is registered with.
 */
public final class JsonUtils {

    static final String CHILD_VIEWS = "childViews";

    private JsonUtils() {
    }

    public static void putString(JSONObject data, String adSessionId) {
        // Writes the session id under adSessionId, replacing any value that was there before.
        put(data, "adSessionId", adSessionId);
    }

    public static void putList(JSONObject data, ArrayList<String> adSessionIds) {
        // The strings go into a new JSONArray in list order, so two lists in different orders
        // compare unequal later.
        put(data, "friendlyObstructionFor", new JSONArray(adSessionIds));
    }

    /** Adds the child to the parent's child list. */
    public static void merge(JSONObject parent, JSONObject child) {
        // optJSONArray returns null both when the key is absent and when it holds a non-array
        // value; in the second case that value is replaced by a new array.
        JSONArray children = parent.optJSONArray(CHILD_VIEWS);
        if (children == null) {
            children = new JSONArray();
            put(parent, CHILD_VIEWS, children);
        }
        children.put(child);
    }

    /**
     * Closes a walked tree: it always has a child list, so a walked state never reads as the bare
     * screen of a hidden one.
     */
    public static void wrapUp(JSONObject canvas) {
        if (!canvas.has(CHILD_VIEWS)) {
            put(canvas, CHILD_VIEWS, new JSONArray());
        }
    }

    /** Same keys with equal values, in any key order; children in the same order. */
    public static boolean isEqual(JSONObject first, JSONObject second) {
        // Two nulls are equal; a null and a non-null are not.
        if (first == null || second == null) {
            return first == second;
        }
        // Only the first object's keys are walked below, so the key counts are compared first.
        if (first.length() != second.length()) {
            return false;
        }
        for (Iterator<String> keys = first.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!isEqualValue(first.opt(key), second.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEqualValue(Object first, Object second) {
        // Objects and arrays are compared by structure, because JSONObject and JSONArray do not
        // override equals.
        if (first instanceof JSONObject && second instanceof JSONObject) {
            return isEqual((JSONObject) first, (JSONObject) second);
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray a = (JSONArray) first;
            JSONArray b = (JSONArray) second;
            // Arrays compare element by element in order, so [1,2] and [2,1] differ.
            if (a.length() != b.length()) {
                return false;
            }
            for (int i = 0; i < a.length(); i++) {
                if (!isEqualValue(a.opt(i), b.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        // Any other value uses equals, so the types must match as well: Integer 1 does not equal
        // Long 1 or Double 1.0.
        return first != null && first.equals(second);
    }

    private static void put(JSONObject data, String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            // only thrown for a null key or a non-finite number, neither of which is put here
        }
    }
}
