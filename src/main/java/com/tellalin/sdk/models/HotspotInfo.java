/*
 * Describes one touchable spot in a 360 campaign's video: where it sits, where it looks, and the
 * URL it opens. AdCampaign fills the position fields and the URL from the server's answer. The
 * icon travels separately and has to be set by the code that draws it.
 */
package com.tellalin.sdk.models;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A spot in a 360 campaign's video that opens a URL when touched: its pixel point, the point it
 * looks at, the URL, and the icon the player draws for it (set by the presenter, not carried
 * with the campaign).
 */
public class HotspotInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double pixelX;
    private final double pixelY;
    private final double lookAtX;
    private final double lookAtY;
    private final String url;
    /**
     * Transient because a Bitmap is not Serializable; after the campaign passes through the intent
     * and the fragment arguments, the icon is null until setIcon is called again.
     */
    private transient Bitmap icon;

    public HotspotInfo(double pixelX, double pixelY, double lookAtX, double lookAtY, String url) {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.lookAtX = lookAtX;
        this.lookAtY = lookAtY;
        this.url = url;
    }

    public double getPixelX() {
        return pixelX;
    }

    public double getPixelY() {
        return pixelY;
    }

    public double getLookAtX() {
        return lookAtX;
    }

    public double getLookAtY() {
        return lookAtY;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }
}
