/*
 * Gives monotonic milliseconds from System.nanoTime, so 1,500,000 ns reads as 1.5. Only
 * differences between readings carry meaning.
 */
package com.galmetix.sdk.library.core.utils;

/**
 * Time for the tracker's passes and reports.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** Milliseconds from a fixed origin, with fractions. */
    public static double now() {
        return System.nanoTime() / 1000000.0;
    }
}
