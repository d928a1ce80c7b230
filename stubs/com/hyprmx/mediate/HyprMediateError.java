// Stand-in for the HyprMX mediation SDK's error: why an ad could not be shown.
package com.hyprmx.mediate;

public class HyprMediateError {

    private final String message;

    HyprMediateError(String message) {
        this.message = message;
    }
}
