// Stand-in for the OMID SDK's VAST properties of a video ad (skip offset, autoplay, position).
package com.iab.omid.library.tellalin.adsession.video;

public final class VastProperties {

    private final boolean skippable;
    private final float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, float skipOffset, boolean autoPlay, Position position) {
        if (position == null) {
            throw new IllegalArgumentException("Position is null");
        }
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    /** A skippable ad. */
    public static VastProperties createVastPropertiesForSkippableVideo(float skipOffset, boolean autoPlay, Position position) {
        return new VastProperties(true, skipOffset, autoPlay, position);
    }

    /** An ad that cannot be skipped. */
    public static VastProperties createVastPropertiesForNonSkippableVideo(boolean autoPlay, Position position) {
        return new VastProperties(false, 0f, autoPlay, position);
    }

    @Override
    public String toString() {
        return "skippable=" + skippable + (skippable ? " skipOffset=" + skipOffset : "")
                + " autoPlay=" + autoPlay + " position=" + position;
    }
}
