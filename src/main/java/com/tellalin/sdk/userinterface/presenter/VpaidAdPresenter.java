/*
 * Loads an HTML campaign into a VPAID player and passes its clicks and its end to the player's
 * VpaidAdView. createLayout must run before setViewVisibility, which looks up views by tag in that
 * layout. loadAd starts the page load and reports the ad as shown straight away. stopAd is the
 * single exit: it notifies the view, then releases it, then ends the measurement session, in that
 * order.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.omid.OmidManager;
import com.tellalin.sdk.userinterface.view.layout.TellalinVPAIDLayout;
import com.tellalin.sdk.utils.ContentValidator;

/**
 * Drives the VPAID player (VpaidAdFragment) through VpaidAdView: loads the campaign's page into the
 * player's WebView, opens the page's click URLs, and tells the player when the ad is shown,
 * dismissed and finished. The page's own measurement session (OMID, set up by the player) ends
 * with the ad.
 */
public class VpaidAdPresenter {

    private static final String TAG = VpaidAdPresenter.class.getName();

    private final Activity activity;
    private final VpaidAdView adView;
    private final AdCampaign adCampaign;
    private TellalinVPAIDLayout vpaidLayout;

    /**
     * Only the activity, the view and the campaign are kept; the network info and the config are
     * not read.
     */
    public VpaidAdPresenter(Activity activity, VpaidAdView adView, AdCampaign adCampaign, AdNetworkInfo adNetworkInfo, AdConfig adConfig) {
        this.activity = activity;
        this.adView = adView;
        this.adCampaign = adCampaign;
    }

    public View createLayout(Activity activity) {
        vpaidLayout = new TellalinVPAIDLayout(activity);
        return vpaidLayout;
    }

    /** Loads the campaign's page, under its base URL when it has one, and the ad is shown. */
    public void loadAd() {
        // Falls back to loading the HTML alone when the base URL is missing or fails validation.
        if (ContentValidator.isValidUrl(adCampaign.getBaseUrl())) {
            adView.loadHtmlWithBaseUrl(adCampaign.getBaseUrl(), adCampaign.getHtml());
        } else {
            adView.loadHtml(adCampaign.getHtml());
        }
        // onAdShown is sent as soon as the load call returns.
        adView.onAdShown();
    }

    public AdCampaign getAdCampaign() {
        return adCampaign;
    }

    /** Opens a URL the page navigated to (its click-through) outside the ad. */
    public void handleClick(String url) {
        try {
            // Whitespace around the URL is trimmed before parsing; if no app handles the URL, the
            // failure is logged and the click goes nowhere.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
        } catch (ActivityNotFoundException e) {
            Logger.printStackTrace(TAG + " no activity opens " + url, e);
        }
    }

    public boolean isInfoButtonEnabled() {
        return adCampaign.isInfoPopupEnabled();
    }

    public void onAdStarted() {
        Logger.i(TAG + " VPAID campaign " + adCampaign.getOfferId() + " started");
    }

    /** Shows or hides the layout's view with the given tag. */
    public void setViewVisibility(String tag, int visibility) {
        // A tag with no matching view in the layout is ignored.
        View view = vpaidLayout.findViewWithTag(tag);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The ad stops before the player saw its end (the viewer left, or the page closed its
     * window): the player hears dismissed and finished, and lets its WebView go.
     */
    public void stopAd() {
        adView.onAdDismissed();
        // Dismissed comes before finished, and the view is released only after both; the
        // measurement session ends last.
        adView.notifyAdFinished(false);
        adView.releaseAdView();
        OmidManager.getInstance().destroySession();
    }
}
