/*
 * Writes the SDK's messages to Android's log under one tag. Each call first checks
 * TellalinAds.Debugging, so nothing is logged while debugging is off.
 */
package com.tellalin.sdk.debugging;

import android.util.Log;

import com.tellalin.TellalinAds;

/**
 * The SDK's log, written only while debugging is enabled.
 */
public final class Logger {

    private static final String TAG = "TellalinAds";

    private Logger() {
    }

    public static void d(String message) {
        if (TellalinAds.Debugging.isEnabled()) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        if (TellalinAds.Debugging.isEnabled()) {
            Log.i(TAG, message);
        }
    }

    public static void e(String message) {
        if (TellalinAds.Debugging.isEnabled()) {
            Log.e(TAG, message);
        }
    }

    public static void printStackTrace(Throwable throwable) {
        // Uses the throwable's toString as the message; this is evaluated before the debugging
        // check.
        printStackTrace(throwable.toString(), throwable);
    }

    public static void printStackTrace(String message, Throwable throwable) {
        if (TellalinAds.Debugging.isEnabled()) {
            Log.e(TAG, message, throwable);
        }
    }
}
