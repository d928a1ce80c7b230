// Stand-in for the OMID SDK's ad session context (partner plus either the ad's WebView or the
// service script with its verification resources).
package com.iab.omid.library.tellalin.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {

    final Partner partner;
    final WebView webView;
    final String serviceScript;
    final List<VerificationScriptResource> verificationScriptResources;
    final String customReferenceData;

    private AdSessionContext(Partner partner, WebView webView, String serviceScript, List<VerificationScriptResource> resources, String customReferenceData) {
        if (partner == null) {
            throw new IllegalArgumentException("Partner is null");
        }
        this.partner = partner;
        this.webView = webView;
        this.serviceScript = serviceScript;
        this.verificationScriptResources = resources;
        this.customReferenceData = customReferenceData;
    }

    /**
     * Only a null partner throws here; the OMID SDK also throws IllegalArgumentException for a
     * null WebView.
     */
    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String customReferenceData) {
        return new AdSessionContext(partner, webView, null, null, customReferenceData);
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String serviceScript, List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
        return new AdSessionContext(partner, null, serviceScript, new ArrayList<>(verificationScriptResources), customReferenceData);
    }
}
