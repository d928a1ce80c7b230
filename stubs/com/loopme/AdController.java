// Stand-in for the LoopMe SDK's controller of a banner's display. The stand-in's banner is only
// ever shown in its own view, display mode 100: it never expands to full screen.
package com.loopme;

public class AdController {

    static final int DISPLAY_MODE_NORMAL = 100;

    public int getCurrentDisplayMode() {
        return DISPLAY_MODE_NORMAL;
    }
}
