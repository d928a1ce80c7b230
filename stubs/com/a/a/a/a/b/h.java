// Stand-in for the OMID SDK's verification script resource (vendor key, script URL, parameters),
// under its shrunk name.
package com.a.a.a.a.b;

import java.net.URL;

public final class h {

    private final String vendorKey;
    private final URL url;
    private final String params;

    private h(String vendorKey, URL url, String params) {
        this.vendorKey = vendorKey;
        this.url = url;
        this.params = params;
    }

    public static h a(String vendorKey, URL url, String params) {
        return new h(vendorKey, url, params);
    }

    public static h a(String vendorKey, URL url) {
        return new h(vendorKey, url, null);
    }
}
