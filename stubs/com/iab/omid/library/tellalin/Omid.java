// Stand-in for the OMID SDK's entry class: OmidManager.isOmAvailable() looks this name up to learn that
// the measurement SDK is bundled. The SDK itself is used under its shrunk names (com.a.a.a.a...).
package com.iab.omid.library.tellalin;

public final class Omid {

    private Omid() {
    }
}
