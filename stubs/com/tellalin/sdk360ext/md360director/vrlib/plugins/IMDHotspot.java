// Stand-in for the 360-video renderer's hotspot, as a click listener is handed it.
package com.tellalin.sdk360ext.md360director.vrlib.plugins;

public interface IMDHotspot {
}
