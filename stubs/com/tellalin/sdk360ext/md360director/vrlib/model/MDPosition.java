// Stand-in for the 360-video renderer's position: a hotspot's pixel point on the player and the
// point it looks at (kept; nothing is drawn, so it turns nothing).
package com.tellalin.sdk360ext.md360director.vrlib.model;

public class MDPosition {

    private double pixelX;
    private double pixelY;
    private double lookAtX;
    private double lookAtY;

    private MDPosition() {
    }

    public static MDPosition newInstance() {
        return new MDPosition();
    }

    public MDPosition setPixelX(double pixelX) {
        this.pixelX = pixelX;
        return this;
    }

    public MDPosition setPixelY(double pixelY) {
        this.pixelY = pixelY;
        return this;
    }

    public MDPosition calculateLookAt(double lookAtX, double lookAtY) {
        this.lookAtX = lookAtX;
        this.lookAtY = lookAtY;
        return this;
    }

    public double getPixelX() {
        return pixelX;
    }

    public double getPixelY() {
        return pixelY;
    }
}
