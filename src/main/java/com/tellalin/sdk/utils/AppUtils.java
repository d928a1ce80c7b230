package com.tellalin.sdk.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Small helpers shared by the SDK's players.
 */
public final class AppUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppUtils() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.trim().length() > 0;
    }

    /** Runs the task now when called on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    /** Runs the task on the activity's UI thread. */
    public static void runOnUiThread(Runnable task, Activity activity) {
        activity.runOnUiThread(task);
    }
}
