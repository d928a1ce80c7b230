/*
 * Tells a full-screen video apart from one placed in the app's feed.
 */
package com.tellalin.sdk.enums;

/**
 * How a video is placed: full screen (NONE) or inside the app's content (IN_FEED).
 */
public enum OutStreamVideoType {
    NONE(0),
    IN_FEED(1);

    private final int value;

    OutStreamVideoType(int value) {
        this.value = value;
    }

    /**
     * The int form: 0 for NONE, 1 for IN_FEED.
     */
    public int getValue() {
        return value;
    }
}
