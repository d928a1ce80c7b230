/*
 * Shows a VPAID ad in a fragment. onCreateView reads the campaign, config and network info from
 * the arguments, builds a VpaidAdPresenter, and takes the web view and progress bar from the
 * layout the presenter creates. onViewCreated then installs the web clients and asks the presenter
 * to load the ad. Navigations with the bridge scheme are parsed into actions that drive OMID setup
 * and playAd() in the page, and other valid URLs reach the presenter as clicks. Lifecycle
 * callbacks pause and resume the page script, and flags keep closing and web view release from
 * running twice.
 */
package com.tellalin.sdk.userinterface.view.playback;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.AdType;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.omid.MeasurementProvider;
import com.tellalin.sdk.omid.OmidManager;
import com.tellalin.sdk.userinterface.presenter.VpaidAdPresenter;
import com.tellalin.sdk.userinterface.presenter.VpaidAdView;
import com.tellalin.sdk.userinterface.view.layout.TellalinVPAIDLayout;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebChromeClient;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebView;
import com.tellalin.sdk.utils.AppUtils;
import com.tellalin.sdk.utils.ContentValidator;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class VpaidAdFragment extends Fragment implements VpaidAdView {


    private TellalinWebView webView;
    private TellalinVPAIDLayout vpaidLayout;
    private ProgressBar progressBar;

    private VpaidAdPresenter presenter;
    /**
     * Set once the hosting activity has been told the ad closed; it guards notifyAdFinished and
     * decides whether onDestroy still stops the ad.
     */
    private boolean adFinished;
    private boolean webViewReleased;
    /**
     * Set by the first onPause and never cleared, so from then on every onResume sends resumeAd().
     */
    private boolean adPaused;

    private void handleBridgeEvent(String action, String value, WebView currentWebView) {
        if ("vjsPlayerReady".equalsIgnoreCase(action)) {

            // A null result means the campaign has no measurement providers or the JSON could not
            // be built, so the ad plays straight away without OMID.
            JSONObject jsonObject = buildOmidSessionJson();
            if (jsonObject != null) {
                // This json object will be passed to initOMIDSession()
                OmidManager.getInstance().setUpJavascriptWebView(currentWebView, vpaidLayout.getSubViews());
                // The page's reply arrives as omWrapperReady or omWrapperFailed, and both branches
                // below end in playAd().
                evaluateScript("initOMIDSession(" + jsonObject.toString() + ")");
            } else {
                evaluateScript("playAd()");
            }

        } else if ("omWrapperReady".equalsIgnoreCase(action)) {

            // The OMID session is started only once the page reports its wrapper ready, after
            // setUpJavascriptWebView registered the web view.
            OmidManager.getInstance().startSession();
            evaluateScript("playAd()");

        } else if ("omWrapperFailed".equalsIgnoreCase(action)) {

            evaluateScript("playAd()");
        }
    }

    private boolean handleBridgeUrl(String url, WebView view) {
        boolean handled = false;
        // Only the bridge scheme is consumed here; false tells the caller to treat the URL as an
        // ordinary click.
        if (AppUtils.isNotEmpty(url) && url.startsWith("pokktbridge://")) {
            handled = true;

            url = url.substring(14);
            String[] urlSplit = url.split("\\?params=");
            String action = urlSplit[0];

            String params = null;
            try {
                if (urlSplit.length > 1) {
                    params = URLDecoder.decode(urlSplit[1], "UTF-8");
                }

                handleBridgeEvent(action, params, view);
            } catch (Throwable t) {
                Logger.printStackTrace(t);
            }
        }
        return handled;
    }

    private void evaluateScript(final String script) {
        // Script calls are posted to the UI thread because WebView methods must run there, which
        // also allows bridge events arriving from any thread.
        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from KitKat on; older versions run the script by
                // loading a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // This reads the web view from the layout, not the webView field, so it still
                    // finds a view after releaseWebView has nulled that field.
                    vpaidLayout.getWebViewVPAID().evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            onScriptResult(value);
                        }

                        public void onScriptResult(String response) {
                        }
                    });
                } else {
                    vpaidLayout.getWebViewVPAID().loadUrl("javascript:" + script);
                }
            }
        }, getActivity());
    }

    private JSONObject buildOmidSessionJson() {
        JSONObject jsonObject = null;

        AdCampaign adCampaign = presenter.getAdCampaign();

        // OMID JSON is built only when at least one provider is listed.
        if (adCampaign.getMeasurementProviderModelList() != null && adCampaign.getMeasurementProviderModelList().size() >= 1) {
            jsonObject = new JSONObject();

            try {

                jsonObject.put("omid_sdk_version", "1.1.3-iab493");
                jsonObject.put("partner_name", "Acme");
                jsonObject.put("partner_version", "7.3.0");
                JSONArray vendorsArray = new JSONArray();

                for (MeasurementProvider measurementProvider : adCampaign.getMeasurementProviderModelList()) {
                    // Null providers and providers without a JavaScript resource URL are skipped;
                    // if every one is skipped, the object is still returned with an empty vendors
                    // array.
                    if (measurementProvider == null)
                        continue;

                    JSONObject vendorObj = new JSONObject();
                    if (AppUtils.isNotEmpty(measurementProvider.getJavascriptResourceUrl())) {
                        // putOpt leaves out a key whose value is null instead of failing.
                        vendorObj.putOpt("vendorKey", measurementProvider.getVendorKey());
                        vendorObj.putOpt("javascriptResourceUrl", measurementProvider.getJavascriptResourceUrl());
                        vendorObj.putOpt("verificationParameters", measurementProvider.getVerificationParameters());
                    } else {
                        continue;
                    }

                    vendorsArray.put(vendorObj);
                }

                jsonObject.put("vendors", vendorsArray);
            } catch (Throwable t) {
                Logger.printStackTrace(t);
                // Any failure yields null, so the caller falls back to calling playAd() directly.
                jsonObject = null;
            }
        }

        return jsonObject;
    }

    private void setupWebViews() {

        webView.setWebViewClient(new WebViewClient() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                Logger.i("Handle VPAID card click url" + url);

                // URLs that fail validation return false, leaving the WebView to load them itself.
                if (ContentValidator.isValidUrl(url)) {
                    handled = true;

                    // Valid URLs that are not bridge calls are passed to the presenter as ad
                    // clicks.
                    if (!handleBridgeUrl(url, view)) {
                        presenter.handleClick(url);
                    }
                }

                return handled;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner is hidden whenever a page finishes loading; the fade flag has no
                // effect on this call.
                hideProgressBar(false);
            }
        });
        webView.setWebChromeClient(new TellalinWebChromeClient(getActivity(), presenter));
    }

    @Override
    public void releaseAdView() {
        if (webView != null) {
            releaseWebView(webView);
        }
    }

    public void releaseWebView(TellalinWebView webView) {
        // The webViewReleased flag limits release to one call, whether it comes from releaseAdView
        // or onDestroy.
        if (webView != null && !webViewReleased) {
            webView.release();
            this.webView = null;
            webViewReleased = true;
        }
    }

    @Override
    public void loadHtml(String html) {
        try {
            webView.loadData(html, "text/html", "UTF-8");
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    @Override
    public void loadHtmlWithBaseUrl(String currentBaseUrl, String html) {

        try {
            // The empty last argument is passed as the history URL.
            webView.loadDataWithBaseURL(currentBaseUrl, html, "text/html", "UTF-8", "");

        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    @Override
    public void notifyAdFinished(boolean didConfirm) {
        // Without an activity, nothing is reported and adFinished stays false, so onDestroy will
        // still stop the ad.
        if (getActivity() != null && !adFinished) {
            ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, didConfirm);
            adFinished = true;
        }
    }

    public void stopAd() {
        presenter.stopAd();
    }

    public void hideProgressBar(boolean isFadeOut) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAdShown() {
        if (getActivity() != null) {
            ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_TELLALIN);

            // The presenter is told the ad started only after the activity hears it was displayed.
            presenter.onAdStarted();

            if (presenter.isInfoButtonEnabled()) {
                presenter.setViewVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
            } else {
                presenter.setViewVisibility("tellalin_tag_trigger_info_button", View.GONE);
            }
        }
    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoPaused() {

    }

    @Override
    public void onVideoResumed() {

    }

    @Override
    public void onAdDismissed() {
        if (getActivity() != null)
            ((TellalinAdActivity) getActivity()).onAdDismissed(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();

        // Window flags are set before the layout is built, so the ad view is attached to a
        // hardware-accelerated full-screen window.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // These arguments must be set by whoever creates the fragment; a missing Bundle throws
        // here, and a missing key gives the presenter a null.
        AdCampaign adCampaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        AdConfig adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        AdNetworkInfo adNetworkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");


        presenter = new VpaidAdPresenter(activity, this, adCampaign, adNetworkInfo, adConfig);
        // The presenter builds the layout, so the web view and progress bar fields are valid only
        // after this call.
        vpaidLayout = (TellalinVPAIDLayout) presenter.createLayout(activity);

        webView = vpaidLayout.getWebViewVPAID();
        progressBar = vpaidLayout.getProgressBar();

        return vpaidLayout;
    }

    @Override
    public void onDestroy() {

        /**
         * Destroy webview
         */
        if (webView != null) {
            releaseWebView(webView);
        }

        // An ad that never finished is stopped, so presenter-side playback does not outlive the
        // fragment.
        if (!adFinished)
            presenter.stopAd();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The page is paused on every onPause; each onResume after one resumes it.
        evaluateScript("pauseAd()");
        adPaused = true;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (adPaused)
            evaluateScript("resumeAd()");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clients are installed before loadAd so that the first page load and any bridge URLs it
        // triggers are caught.
        setupWebViews();

        presenter.loadAd();
    }
}
