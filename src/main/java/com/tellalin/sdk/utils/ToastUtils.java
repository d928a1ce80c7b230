/*
 * Shows a message as a short Android toast; Toast.makeText needs a thread with a Looper, normally
 * the main one.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages the SDK's players show the viewer.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
