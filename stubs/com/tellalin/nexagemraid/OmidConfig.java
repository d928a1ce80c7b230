// Stand-in for the OMID service script that ships with the SDK: a small script that only announces
// the measurement service to the page it is injected into.
package com.tellalin.nexagemraid;

public class OmidConfig {

    public static String omidJSServiceContent =
            "(function(w){w.omidSessionInterface=w.omidSessionInterface||{ready:true};})(this);";
}
