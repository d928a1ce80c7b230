/*
 * Builds a black FrameLayout holding the WebView over its whole area, a centred 48dp spinner and a
 * hidden 32dp info button in the bottom end corner. They are added in that order, so the spinner
 * and the button draw over the page. getSubViews hands the two overlaid views to callers as a
 * fresh list.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebView;

import java.util.ArrayList;

/**
 * The VPAID player's layout, built in code: the WebView that runs the campaign's page, the progress
 * bar shown while the page loads, and the info button. The views laid over the WebView are its
 * sub-views (friendly obstructions to measurement). Each view carries the tag the presenter names
 * it by.
 */
public class TellalinVPAIDLayout extends FrameLayout {

    private final TellalinWebView webViewVPAID;
    private final ProgressBar progressBar;
    private final ImageButton imgBtnTriggerInfoPopUp;

    public TellalinVPAIDLayout(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        webViewVPAID = new TellalinWebView(context);
        webViewVPAID.setTag("tellalin_tag_vpaid_web_view");
        addView(webViewVPAID, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setTag("tellalin_tag_buffer_progress_bar");
        addView(progressBar, new LayoutParams(dp(48), dp(48), Gravity.CENTER));
        imgBtnTriggerInfoPopUp = new ImageButton(context);
        imgBtnTriggerInfoPopUp.setTag("tellalin_tag_trigger_info_button");
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(Color.WHITE);
        imgBtnTriggerInfoPopUp.setImageDrawable(dot);
        imgBtnTriggerInfoPopUp.setBackgroundColor(Color.TRANSPARENT);
        // Hidden from the start; it has no getter, so it is reached by its tag or through
        // getSubViews().
        imgBtnTriggerInfoPopUp.setVisibility(GONE);
        addView(imgBtnTriggerInfoPopUp, new LayoutParams(dp(32), dp(32), Gravity.BOTTOM | Gravity.END));
    }

    private int dp(int dp) {
        // Truncating pixel conversion: at density 1.5, 48dp gives 72px and 32dp gives 48px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public TellalinWebView getWebViewVPAID() {
        return webViewVPAID;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /** The views over the WebView. */
    public ArrayList<View> getSubViews() {
        // A new list on every call, so callers may change it without touching the layout; the
        // order is always spinner, then info button.
        ArrayList<View> subViews = new ArrayList<>();
        subViews.add(progressBar);
        subViews.add(imgBtnTriggerInfoPopUp);
        return subViews;
    }
}
