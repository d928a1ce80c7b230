/*
 * Holds whether the SDK's own players let the viewer mute; it starts as true.
 */
package com.tellalin.sdk;

/**
 * How the SDK's own players show their controls.
 */
public class AdPlayerViewConfig {

    private boolean shouldAllowMute = true;

    public boolean getShouldAllowMute() {
        return shouldAllowMute;
    }
}
