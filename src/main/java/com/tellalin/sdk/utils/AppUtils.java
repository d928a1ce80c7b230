/*
 * Holds static helpers used by the players: a blank-string test, two ways onto the main thread, an
 * external URL opener and the remaining-seconds label.
 */
package com.tellalin.sdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tellalin.sdk.debugging.Logger;

/**
 * Small helpers shared by the SDK's players.
 */
public final class AppUtils {

    /**
     * Bound to the main looper once, so tasks posted from any thread run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppUtils() {
    }

    public static boolean isNotEmpty(String value) {
        // Whitespace alone counts as empty: "  " gives false, while " a " gives true.
        return value != null && value.trim().length() > 0;
    }

    /** Runs the task now when called on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the task runs before this method returns; from any other thread
            // it runs later, in queue order.
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    /** Runs the task on the activity's UI thread. */
    public static void runOnUiThread(Runnable task, Activity activity) {
        activity.runOnUiThread(task);
    }

    /** Opens a valid URL outside the ad; true when an activity took it. */
    public static boolean openUrl(Context context, String url) {
        if (!ContentValidator.isValidUrl(url)) {
            return false;
        }
        try {
            // The URL is trimmed before parsing, and the new-task flag lets a context that is not
            // an Activity start the activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.printStackTrace("no activity opens " + url, e);
            return false;
        }
    }

    /** Whole seconds left, rounded up, as the players show them: "3s". */
    public static String secondsLeft(int ms) {
        // Adding 999 before the integer division rounds up: 2001 ms gives "3s", 3000 gives "3s"
        // and 0 gives "0s".
        return ((ms + 999) / 1000) + "s";
    }
}
