/*
 * Exercises VPAID campaigns, where the ad is a page in a TellalinWebView. The SDK talks to the
 * page through scripts it evaluates and bridge URLs the page navigates to. Each test caches one of
 * two screens, one with a measurement provider and one without, shows it through AdManager, and
 * builds TellalinAdActivity from the started intent. Navigation and window closing are simulated
 * by calling the WebView's client objects directly. Results are read from the last evaluated
 * script, the started intents, and the SDK and OMID log tags.
 */
package com.tellalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.TellalinNetwork;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.omid.MeasurementProvider;
import com.tellalin.sdk.omid.OmidManager;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebView;
import com.tellalin.sdk.userinterface.view.playback.VpaidAdFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The SDK's VPAID campaigns, from AdManager through the network, TellalinAdActivity, VpaidAdFragment and VpaidAdPresenter. */
@RunWith(RobolectricTestRunner.class)
public class VpaidCampaignTest {

    /**
     * The tests expect this screen to carry one measurement provider and the info button.
     */
    private static final String MEASURED = "BheemDiwaliFireWorksVpaid";
    /**
     * The same kind of campaign, expected to have no measurement provider and no info button.
     */
    private static final String PLAIN = "BheemDiwaliFireWorksVpaidPlain";

    private Activity app;
    private AdConfig config;
    private ActivityController<TellalinAdActivity> controller;
    private TellalinWebView webView;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Ends any measurement session an earlier test left open before this test starts one.
        OmidManager.getInstance().destroySession();
        app = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.startWith(app, TellalinNetwork.class);
        ShadowLooper.idleMainLooper();
        // Clearing after start-up leaves only this test's lines for sdkEvents, logged and
        // omEvents.
        ShadowLog.clear();
    }

    /** The player goes, and its measurement session with it, so that no later test meets them. */
    @After
    public void tearDown() {
        // Tests that already destroyed the activity skip the second destroy.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Caches the screen's campaign as the app would and hands back the cached campaign. */
    private AdCampaign cache(String screen) {
        config = new AdConfig(AdFormat.INTERSTITIAL, false, screen);
        SdkTestSupport.cache(config);
        assertTrue(AdManager.getInstance().isAdCached(config));
        // The campaign is read from the private map of the only network left, keyed by the same
        // config object used to cache it, so a test can edit the cached campaign before showing
        // it.
        Map<AdConfig, AdCampaign> campaigns = ReflectionHelpers.getField(AdManager.getInstance().getNetworks().get(0), "campaigns");
        return campaigns.get(config);
    }

    /** Shows the cached campaign and starts the activity it asks for. */
    private void show() {
        assertTrue(AdManager.getInstance().showAd(config));
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        // The WebView is found by its tag inside the fragment's view.
        webView = (TellalinWebView) player().getView().findViewWithTag("tellalin_tag_vpaid_web_view");
    }

    private VpaidAdFragment player() {
        return (VpaidAdFragment) controller.get().getFragmentManager().getFragments().get(0);
    }

    /** The page navigates to the URL, as its script or a tap on its link does. */
    private boolean navigate(String url) {
        // Calls the client directly: true means the SDK handled the URL itself, false that the
        // WebView loads it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private String lastScript() {
        // Null until the SDK evaluates any script in this WebView.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** What the OMID stand-in heard, without the session ids. */
    private static List<String> omEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OmSdk")) {
            // Everything after the first space is kept, e.g. "<id> start" becomes "start". A
            // message with no space is kept whole, since indexOf gives -1.
            events.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        }
        return events;
    }

    private JSONArray omidSessionVendors() throws Exception {
        String script = lastScript();
        // The script must be a single initOMIDSession call; its argument is parsed as a JSON
        // object and its vendors array is returned.
        assertTrue(script, script.startsWith("initOMIDSession(") && script.endsWith(")"));
        return new JSONObject(script.substring("initOMIDSession(".length(), script.length() - 1)).getJSONArray("vendors");
    }

    @Test
    public void cachedVpaidCampaignShowsItsPageInTheVpaidPlayer() {
        cache(MEASURED);
        show();
        // The page is loaded as data with a base URL, and its markup is expected to signal player
        // readiness back to the SDK.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("https://www.example.com/vpaid/", page.baseUrl);
        assertTrue(page.data.contains("send('vjsPlayerReady')"));
        View view = player().getView();
        assertEquals(View.VISIBLE, view.findViewWithTag("tellalin_tag_buffer_progress_bar").getVisibility());
        assertEquals(View.VISIBLE, view.findViewWithTag("tellalin_tag_trigger_info_button").getVisibility());
        assertEquals(Collections.singletonList("adDisplayed"), SdkTestSupport.sdkEvents());

        // Finishing the page load hides the buffering bar.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
        assertEquals(View.GONE, view.findViewWithTag("tellalin_tag_buffer_progress_bar").getVisibility());
    }

    @Test
    public void playerReadyOpensTheMeasurementSessionFirstAndPlaysOnceTheWrapperIsReady() throws Exception {
        cache(MEASURED);
        show();
        // On a measured campaign, player readiness first starts the session script, with the
        // provider's key and script URL as its vendor. Nothing is measured yet.
        assertTrue(navigate("pokktbridge://vjsPlayerReady"));
        JSONObject vendor = omidSessionVendors().getJSONObject(0);
        assertEquals("tellalin-verification", vendor.getString("vendorKey"));
        assertEquals("https://verification.example.com/omid-validation.js", vendor.getString("javascriptResourceUrl"));
        assertTrue(omEvents().isEmpty());

        // Only once the wrapper reports ready does the SDK call playAd and the measurement log a
        // start.
        assertTrue(navigate("pokktbridge://omWrapperReady?params=%7B%22vendors%22%3A1%7D"));
        assertEquals("playAd()", lastScript());
        assertEquals(Collections.singletonList("start"), omEvents());
    }

    @Test
    public void playerReadyPlaysAtOnceWithoutMeasurementProviders() {
        cache(PLAIN);
        show();
        // With no provider, the SDK calls playAd straight away and opens no session.
        assertTrue(navigate("pokktbridge://vjsPlayerReady"));
        assertEquals("playAd()", lastScript());
        assertTrue(omEvents().isEmpty());
    }

    @Test
    public void campaignWithoutTheInfoButtonStartsAndHidesTheButton() {
        cache(PLAIN);
        show();
        assertEquals(View.GONE, player().getView().findViewWithTag("tellalin_tag_trigger_info_button").getVisibility());
        // The campaign still starts without the info button, as its log line shows.
        assertTrue(SdkTestSupport.logged("VPAID campaign tellalin-diwali-vpaid-2 started"));
    }

    @Test
    public void playingAdPausedWithTheScreenGoesOnWhenTheScreenIsBack() {
        cache(PLAIN);
        show();
        navigate("pokktbridge://vjsPlayerReady");
        // Pausing the activity after the player is ready pauses the ad through its script, and
        // resuming resumes it.
        controller.pause();
        assertEquals("pauseAd()", lastScript());
        controller.resume();
        assertEquals("resumeAd()", lastScript());
    }

    @Test
    public void clickOnThePageOpensItsUrl() {
        cache(MEASURED);
        show();
        // An ordinary URL from the page is handled by the SDK: it opens in a VIEW intent and the
        // ad stays open.
        assertTrue(navigate("https://www.example.com/diwali-vpaid"));
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/diwali-vpaid", opened.getDataString());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void pageClosingItsWindowFinishesTheAdAndReportsClosedOnce() {
        cache(MEASURED);
        show();
        navigate("pokktbridge://vjsPlayerReady");
        navigate("pokktbridge://omWrapperReady");
        // The page closes its window twice, and the second close must change nothing.
        shadowOf(webView).getWebChromeClient().onCloseWindow(webView);
        shadowOf(webView).getWebChromeClient().onCloseWindow(webView);
        assertTrue(controller.get().isFinishing());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Measurement sees exactly one start and one finish.
        assertEquals(Arrays.asList("start", "finish"), omEvents());
        controller.pause().stop().destroy();

        // The events are checked only after the activity has been destroyed.
        assertEquals(Arrays.asList("adDisplayed", "adSkipped", "adClosed"), SdkTestSupport.sdkEvents());
        assertFalse(AdManager.getInstance().isAdCached(config));
    }

    @Test
    public void viewerLeavingStopsTheAdOnceEvenWhenThePageClosesAfterwards() {
        cache(PLAIN);
        show();
        // Back ends the ad first. The page closing its window and a direct stopAd call afterwards
        // must not report it again.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        shadowOf(webView).getWebChromeClient().onCloseWindow(webView);
        player().stopAd();

        assertEquals(Arrays.asList("adDisplayed", "adSkipped", "adClosed"), SdkTestSupport.sdkEvents());
    }

    @Test
    public void bridgeUrlsAreAlwaysTheBridgesAndOnlyTheirKnownActionsAnswer() {
        cache(PLAIN);
        show();
        // A bridge URL is always claimed by the SDK. AdClickThru with a URL param opens nothing,
        // and an omWrapperReady whose params are not valid percent-encoding runs no script.
        assertTrue(navigate("pokktbridge://AdClickThru?params=https%3A%2F%2Fwww.example.com%2Fother"));
        assertTrue(navigate("pokktbridge://omWrapperReady?params=%ZZ"));
        assertNull(lastScript());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // The failure action written in capitals still answers, with playAd.
        assertTrue(navigate("pokktbridge://OMWRAPPERFAILED?params=%7B%22vendors%22%3A0%7D"));
        assertEquals("playAd()", lastScript());
        assertFalse("a page's own navigation is left to the WebView", navigate("about:blank"));
    }

    @Test
    public void measurementVendorsLeaveOutProvidersWithoutAScript() throws Exception {
        AdCampaign campaign = cache(MEASURED);
        // A null entry and a provider with an empty script field are added to the cached campaign
        // before it is shown.
        campaign.getMeasurementProviderModelList().add(null);
        campaign.getMeasurementProviderModelList().add(new MeasurementProvider("no-script", "", "offer=x"));
        show();
        navigate("pokktbridge://vjsPlayerReady");
        // Only the original vendor remains in the session's vendor list.
        JSONArray vendors = omidSessionVendors();
        assertEquals(1, vendors.length());
        assertEquals("tellalin-verification", vendors.getJSONObject(0).getString("vendorKey"));
    }
}
