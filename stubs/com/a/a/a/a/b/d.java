// Stand-in for the OMID SDK's ad session context (partner plus either the ad's WebView or the
// service script with its verification resources), under its shrunk name.
package com.a.a.a.a.b;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public final class d {

    final g partner;
    final WebView webView;
    final String serviceScript;
    final List<h> verificationScriptResources;
    final String customReferenceData;

    private d(g partner, WebView webView, String serviceScript, List<h> resources, String customReferenceData) {
        if (partner == null) {
            throw new IllegalArgumentException("Partner is null");
        }
        this.partner = partner;
        this.webView = webView;
        this.serviceScript = serviceScript;
        this.verificationScriptResources = resources;
        this.customReferenceData = customReferenceData;
    }

    public static d a(g partner, WebView webView, String customReferenceData) {
        return new d(partner, webView, null, null, customReferenceData);
    }

    public static d a(g partner, String serviceScript, List<h> verificationScriptResources, String customReferenceData) {
        return new d(partner, null, serviceScript, new ArrayList<>(verificationScriptResources), customReferenceData);
    }
}
