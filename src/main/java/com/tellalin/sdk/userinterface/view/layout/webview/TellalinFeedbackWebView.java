/*
 * Loads a fixed HTML form into a WebView with JavaScript enabled and exposes a Bridge object under
 * the name BRIDGE. The page's Send button passes the chosen type, the text and a timestamp to
 * Bridge.submit, and Cancel calls Bridge.dismiss. Each bridge method moves to the UI thread before
 * calling the listener. A listener set after construction still hears later calls, because the
 * field is read when the task runs.
 */
package com.tellalin.sdk.userinterface.view.layout.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tellalin.sdk.utils.AppUtils;

/**
 * The player's info pop-up: a small form in which the viewer reports the ad. The page hands the
 * report to the listener through the "TellalinFeedback" bridge, and the listener hears the pop-up
 * end.
 */
public class TellalinFeedbackWebView extends WebView {

    /**
     * The video player (VideoAdFragment2) hears a report and the pop-up dismissed; the 360 player
     * (VideoAdFragment) hears a report and the report sent. Every method has an empty default, so
     * each player implements only its own.
     */
    public interface ReportSubmitListener {

        default void onReportSubmitted(String reportType, String reportText, String reportData) {
        }

        default void onReportSent() {
        }

        default void onDismissed() {
        }
    }

    /**
     * The form's onclick handlers are built from this same constant, so the name the page calls
     * always matches the one registered in the constructor.
     */
    static final String BRIDGE = "TellalinFeedback";

    /**
     * reportData comes from new Date().toISOString(), the moment Send was pressed, as an ISO 8601
     * UTC string.
     */
    private static final String FORM = "<html><body style='background:#222;color:#fff'>"
            + "<p>Why are you reporting this ad?</p>"
            + "<select id='type'><option>Offensive</option><option>Irrelevant</option>"
            + "<option>Repetitive</option><option>Other</option></select>"
            + "<p><textarea id='text'></textarea></p>"
            + "<button onclick=\"" + BRIDGE + ".submit(document.getElementById('type').value,"
            + "document.getElementById('text').value,new Date().toISOString())\">Send</button>"
            + "<button onclick='" + BRIDGE + ".dismiss()'>Cancel</button>"
            + "</body></html>";

    private ReportSubmitListener listener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public TellalinFeedbackWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // The page can call only those Bridge methods marked @JavascriptInterface.
        addJavascriptInterface(new Bridge(), BRIDGE);
        // The form is loaded once, here; with a null base URL the page loads as about:blank.
        loadDataWithBaseURL(null, FORM, "text/html", "UTF-8", null);
    }

    public void setOnReportSubmitListener(ReportSubmitListener listener) {
        this.listener = listener;
    }

    /** What the form's page calls; the calls come on the WebView's thread and go on to the UI thread. */
    public class Bridge {

        @JavascriptInterface
        public void submit(final String reportType, final String reportText, final String reportData) {
            AppUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Calls that arrive while no listener is set are dropped.
                    if (listener != null) {
                        // A submit reaches all three callbacks in this order (report, sent,
                        // dismissed), so a submit also ends the pop-up.
                        listener.onReportSubmitted(reportType, reportText, reportData);
                        listener.onReportSent();
                        listener.onDismissed();
                    }
                }
            });
        }

        @JavascriptInterface
        public void dismiss() {
            AppUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }
            });
        }
    }
}
