// Stand-in for the OMID SDK's owner of impressions and video events.
package com.iab.omid.library.tellalin.adsession;

public enum Owner {
    NATIVE,
    JAVASCRIPT
}
