// Stand-in for the 360-video renderer's hotspot plugin: takes its icon from the builder's provider and
// covers a square of the player around its pixel point, one unit of its size being 16 dp.
package com.tellalin.sdk360ext.md360director.vrlib.plugins;

import android.graphics.Bitmap;

import com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspotBuilder;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;
import com.tellalin.sdk360ext.md360director.vrlib.texture.MD360BitmapTexture;

public class MDHotspotPlugin implements IMDHotspot {

    private static final float UNIT_DP = 16;

    private final MDHotspotBuilder builder;
    private Bitmap icon;

    public MDHotspotPlugin(MDHotspotBuilder builder) {
        this.builder = builder;
        if (builder.getProvider() != null) {
            builder.getProvider().onProvideBitmap(new MD360BitmapTexture.Callback() {
                @Override
                public void texture(Bitmap bitmap) {
                    icon = bitmap;
                }
            });
        }
    }

    /** Whether the ray falls on this hotspot, on a player of the given density. */
    public boolean hit(MDRay ray, float density) {
        double halfWidth = builder.getWidth() * UNIT_DP * density / 2;
        double halfHeight = builder.getHeight() * UNIT_DP * density / 2;
        return Math.abs(ray.getX() - builder.getPosition().getPixelX()) <= halfWidth
                && Math.abs(ray.getY() - builder.getPosition().getPixelY()) <= halfHeight;
    }

    public MDVRLibrary.ITouchPickListener getClickListener() {
        return builder.getClickListener();
    }
}
