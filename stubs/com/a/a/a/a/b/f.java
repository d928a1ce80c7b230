// Stand-in for the OMID SDK's owner of impressions and video events, under its shrunk name.
package com.a.a.a.a.b;

public enum f {
    NATIVE,
    JAVASCRIPT
}
