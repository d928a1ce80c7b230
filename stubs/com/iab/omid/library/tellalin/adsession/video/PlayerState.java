// Stand-in for the OMID SDK's states of a video player.
package com.iab.omid.library.tellalin.adsession.video;

public enum PlayerState {
    MINIMIZED,
    COLLAPSED,
    NORMAL,
    EXPANDED,
    FULLSCREEN
}
