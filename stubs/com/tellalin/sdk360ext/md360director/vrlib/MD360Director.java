// Stand-in for the 360-video renderer's camera director: nothing is drawn, so it holds no camera.
package com.tellalin.sdk360ext.md360director.vrlib;

public class MD360Director {

    private MD360Director() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public MD360Director build() {
            return new MD360Director();
        }
    }
}
