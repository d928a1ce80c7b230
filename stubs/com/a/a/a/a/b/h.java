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
        if (vendorKey == null || vendorKey.trim().length() == 0) {
            throw new IllegalArgumentException("VendorKey is null or empty");
        }
        if (params == null || params.trim().length() == 0) {
            throw new IllegalArgumentException("VerificationParameters is null or empty");
        }
        return new h(vendorKey, check(url), params);
    }

    public static h a(String vendorKey, URL url) {
        return new h(vendorKey, check(url), null);
    }

    private static URL check(URL url) {
        if (url == null) {
            throw new IllegalArgumentException("ResourceURL is null");
        }
        return url;
    }
}
