// Stand-in for the OMID SDK's verification script resource (vendor key, script URL, parameters).
package com.iab.omid.library.tellalin.adsession;

import java.net.URL;

public final class VerificationScriptResource {

    private final String vendorKey;
    private final URL url;
    private final String params;

    private VerificationScriptResource(String vendorKey, URL url, String params) {
        this.vendorKey = vendorKey;
        this.url = url;
        this.params = params;
    }

    /**
     * Unlike the OMID SDK, this stub checks no argument, not even the URL.
     */
    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL url, String params) {
        return new VerificationScriptResource(vendorKey, url, params);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(String vendorKey, URL url) {
        return new VerificationScriptResource(vendorKey, url, null);
    }
}
