/*
 * Page HTML comes either alone or with a base URL against which the page's relative links resolve;
 * apart from loading and releasing, the methods only report events: shown, dismissed, finished,
 * video started, paused and resumed.
 */
package com.tellalin.sdk.userinterface.presenter;

/**
 * What VpaidAdPresenter asks of the VPAID player (VpaidAdFragment): load the campaign's page, release
 * its WebView, and hear the ad shown, dismissed and finished.
 */
public interface VpaidAdView {

    void loadHtml(String html);

    void loadHtmlWithBaseUrl(String currentBaseUrl, String html);

    void releaseAdView();

    /** The ad is over; didConfirm is true when it ran to its end. */
    void notifyAdFinished(boolean didConfirm);

    void onAdShown();

    void onAdDismissed();

    void onVideoStarted();

    void onVideoPaused();

    void onVideoResumed();
}
