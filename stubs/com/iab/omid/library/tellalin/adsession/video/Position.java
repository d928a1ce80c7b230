// Stand-in for the OMID SDK's positions of a video ad.
package com.iab.omid.library.tellalin.adsession.video;

public enum Position {
    STANDALONE
}
