// Stand-in for the 360-video renderer's hotspot builder: size, icon provider, position and click listener.
package com.tellalin.sdk360ext.md360director.vrlib.model;

import com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary;

public class MDHotspotBuilder {

    private float width;
    private float height;
    private MDVRLibrary.IBitmapProvider provider;
    private MDPosition position;
    private MDVRLibrary.ITouchPickListener clickListener;

    private MDHotspotBuilder() {
    }

    public static MDHotspotBuilder create() {
        return new MDHotspotBuilder();
    }

    public MDHotspotBuilder size(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public MDHotspotBuilder provider(MDVRLibrary.IBitmapProvider provider) {
        this.provider = provider;
        return this;
    }

    public MDHotspotBuilder position(MDPosition position) {
        this.position = position;
        return this;
    }

    public MDHotspotBuilder listenClick(MDVRLibrary.ITouchPickListener listener) {
        clickListener = listener;
        return this;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public MDVRLibrary.IBitmapProvider getProvider() {
        return provider;
    }

    public MDPosition getPosition() {
        return position;
    }

    public MDVRLibrary.ITouchPickListener getClickListener() {
        return clickListener;
    }
}
