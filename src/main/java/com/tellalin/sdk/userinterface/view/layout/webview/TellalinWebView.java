/*
 * Gives the VPAID player a WebView with JavaScript enabled from construction, plus one release()
 * that ends its use.
 */
package com.tellalin.sdk.userinterface.view.layout.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The WebView in which the VPAID player runs the campaign's page, with JavaScript on.
 */
public class TellalinWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public TellalinWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    /** Stops the page, takes the view out of its layout and destroys it; the view is unusable after. */
    public void release() {
        stopLoading();
        // The view is taken out of its parent before destroy(), because a WebView should be
        // detached from the view tree before it is destroyed; a view with no ViewGroup parent
        // skips this step.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
