package com.hyprmx.mediate;

/**
 * Stand-in for the HyprMX mediation SDK's error: why an ad could not be shown.
 */
public class HyprMediateError {

    private final String message;

    HyprMediateError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
