// Stand-in for the OMID SDK's states of a video player, under its shrunk name.
package com.a.a.a.a.b.a;

public enum b {
    MINIMIZED,
    COLLAPSED,
    NORMAL,
    EXPANDED,
    FULLSCREEN
}
