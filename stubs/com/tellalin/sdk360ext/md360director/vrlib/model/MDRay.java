// Stand-in for the 360-video renderer's touch ray: the tapped point on the player, in pixels.
package com.tellalin.sdk360ext.md360director.vrlib.model;

public class MDRay {

    private final float x;
    private final float y;

    public MDRay(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
