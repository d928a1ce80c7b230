/*
 * Routes a page's window.close() from the VPAID WebView to the presenter's stopAd, and skips that
 * call once the activity is finishing.
 */
package com.tellalin.sdk.userinterface.view.layout.webview;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tellalin.sdk.userinterface.presenter.VpaidAdPresenter;

/**
 * The VPAID page's window events: a page that closes its window (window.close()) stops the ad.
 */
public class TellalinWebChromeClient extends WebChromeClient {

    private final Activity activity;
    /**
     * Held for the client's whole lifetime; onCloseWindow is its only use.
     */
    private final VpaidAdPresenter presenter;

    public TellalinWebChromeClient(Activity activity, VpaidAdPresenter presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    /** Once the activity is finishing, the ad has been stopped already or is stopped with its fragment. */
    @Override
    public void onCloseWindow(WebView window) {
        if (!activity.isFinishing()) {
            presenter.stopAd();
        }
    }
}
