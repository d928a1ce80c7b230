// Stand-in for the OMID SDK's positions of a video ad, under its shrunk name.
package com.a.a.a.a.b.a;

public enum c {
    STANDALONE
}
