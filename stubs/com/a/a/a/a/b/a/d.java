// Stand-in for the OMID SDK's VAST properties of a video ad (skip offset, autoplay, position),
// under its shrunk name.
package com.a.a.a.a.b.a;

public final class d {

    private final boolean skippable;
    private final float skipOffset;
    private final boolean autoPlay;
    private final c position;

    private d(boolean skippable, float skipOffset, boolean autoPlay, c position) {
        if (position == null) {
            throw new IllegalArgumentException("Position is null");
        }
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    /** A skippable ad. */
    public static d a(float skipOffset, boolean autoPlay, c position) {
        return new d(true, skipOffset, autoPlay, position);
    }

    /** An ad that cannot be skipped. */
    public static d a(boolean autoPlay, c position) {
        return new d(false, 0f, autoPlay, position);
    }

    @Override
    public String toString() {
        return "skippable=" + skippable + (skippable ? " skipOffset=" + skipOffset : "")
                + " autoPlay=" + autoPlay + " position=" + position;
    }
}
