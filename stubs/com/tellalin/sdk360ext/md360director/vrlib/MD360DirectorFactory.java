// Stand-in for the 360-video renderer's director factory: makes the director for a screen's index.
package com.tellalin.sdk360ext.md360director.vrlib;

public interface MD360DirectorFactory {

    MD360Director createDirector(int index);
}
