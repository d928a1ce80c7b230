/*
 * Wraps the Open Measurement library in one shared manager that keeps at most one ad session at a
 * time, built either for a WebView creative or for a native view with verification scripts, and
 * forwards impression and video playback events to it. initialize must come first: it activates
 * the library on the main thread and creates the partner that every session context uses. Each
 * setup path then runs the same sequence: build a configuration and a context, create the session,
 * register the ad view and friendly obstructions, create the event objects, and optionally start
 * the session and report an impression. The session, the event objects and the set of one-shot
 * playback events already reported are shared state. destroySession finishes the session and
 * clears most of that state, so a later setup can build a new one. The service script in
 * OmidConfig is checked with ContentValidator before any session is created or any playback event
 * is sent, and initialization replaces it when activation fails.
 */
package com.tellalin.sdk.omid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.tellalin.Omid;
import com.iab.omid.library.tellalin.ScriptInjector;
import com.iab.omid.library.tellalin.adsession.AdEvents;
import com.iab.omid.library.tellalin.adsession.AdSession;
import com.iab.omid.library.tellalin.adsession.AdSessionConfiguration;
import com.iab.omid.library.tellalin.adsession.AdSessionContext;
import com.iab.omid.library.tellalin.adsession.Owner;
import com.iab.omid.library.tellalin.adsession.Partner;
import com.iab.omid.library.tellalin.adsession.VerificationScriptResource;
import com.iab.omid.library.tellalin.adsession.video.InteractionType;
import com.iab.omid.library.tellalin.adsession.video.PlayerState;
import com.iab.omid.library.tellalin.adsession.video.Position;
import com.iab.omid.library.tellalin.adsession.video.VastProperties;
import com.iab.omid.library.tellalin.adsession.video.VideoEvents;
import com.tellalin.nexagemraid.OmidConfig;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.AppUtils;
import com.tellalin.sdk.utils.ContentValidator;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Public methods only ever use the single instance from getInstance.
 */
public class OmidManager {

    /**
     * Created lazily on the first getInstance call and never replaced afterwards.
     */
    private static OmidManager instance;
    /**
     * Stays null until the posted activation in initialize succeeds; both kinds of session context
     * are built from this field.
     */
    private Partner mPartner;
    /**
     * At most one live session: while this is non-null, both setup paths return early, and only
     * destroySession sets it back to null.
     */
    private AdSession mAdSession;
    /**
     * Non-null only after a native video setup. isValidState requires it, so playback events are
     * ignored for WebView and native display sessions.
     */
    private VideoEvents mVideoEvents;
    /**
     * destroySession does not clear this; the next successful setup replaces it.
     */
    private AdEvents mAdEvents;
    /**
     * Set to true by initialize as soon as the library class is found, before activation has run
     * or succeeded.
     */
    private boolean mOmidEnabled = false;
    // one-shot playback events already reported in the current session
    private static HashMap<String, Boolean> trackedEvents = new HashMap<>();

    /**
     * Private so that instances come only from getInstance.
     */
    private OmidManager(){

    }

    /**
     * Synchronized so that two threads calling this for the first time cannot create two managers
     * with separate sessions.
     */
    public static synchronized OmidManager getInstance() {
        if (instance == null) {
            instance = new OmidManager();
        }
        return instance;
    }

    /**
     * Marks the manager enabled and then posts library activation to the main thread, so
     * activation and partner creation finish only after this method has returned. Setup calls that
     * run before the posted task completes still find mPartner null.
     */
    public void initialize(final Context context, final String clientName, final String clientVersion){
        if(isOmAvailable()){
            setOmidEnabled(true);
            // With an unusable service script this returns before activation is posted, yet
            // mOmidEnabled has already been set to true above; the script checks in the setup
            // paths are what stop session creation in that case.
            if (!ContentValidator.isValid(OmidConfig.omidJSServiceContent)){
                Logger.e("ADKIT_OM_MANAGER "+"OM cannot be initialized as omidJSServiceContent is invalid "+" at [initializeOM]");
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    boolean isOMActivated = false;
                    boolean isOMInjectionActive = false;
                    try {
                        // Activation and the compatibility check both use the library's own
                        // reported version, and a partner is created only when both return true.
                        isOMActivated = Omid.activateWithOmidApiVersion(Omid.getVersion(), context);
                        isOMInjectionActive = Omid.isCompatibleWithOmidApiVersion(Omid.getVersion());
                        if(isOMActivated && isOMInjectionActive) {
                            Logger.d("ADKIT_OM_MANAGER " + "OM initialized at [initializeOM]");
                            mPartner = createPartner(clientName, clientVersion);
                        }else {
                            // an empty service script keeps all later setup calls from creating sessions
                            OmidConfig.omidJSServiceContent = "";
                            Logger.e("ADKIT_OM_MANAGER " + "OM initialization failed at [initializeOM]"+" with message: ");
                        }
                    }catch (Throwable throwable){
                        OmidConfig.omidJSServiceContent = "";
                        Logger.e("ADKIT_OM_MANAGER " + "OM initialization failed at [initializeOM]"+" with message: "+throwable.toString());
                    }
                }
            });
        }
    }

    /**
     * Probes for the library's Omid class by reflection instead of referencing it directly. Most
     * public methods call this first, so they do nothing when the library is absent from the
     * build, and every such call logs again.
     */
    public static boolean isOmAvailable() {
        boolean isOmAvailableResult = false;
        Class omidClass = null;
        try{
            omidClass = Class.forName("com.iab.omid.library.tellalin.Omid");
        }catch (Throwable exIgnored){
            Logger.e("ADKIT_OM_MANAGER " + exIgnored.toString());
        }
        if (omidClass != null)
            isOmAvailableResult = true;
        else
            Logger.e("ADKIT_OM_MANAGER " + "OM_SDK not available");

        return isOmAvailableResult;
    }

    public void setOmidEnabled(boolean omidEnabled) {
        this.mOmidEnabled = omidEnabled;
    }

    /**
     * Reuses a partner that already exists; otherwise it asks the library for a new one. It
     * returns null when creation throws, and initialize stores that result.
     */
    private Partner createPartner(String client, String clientVersion){
        Partner partner;
        if (this.mPartner != null ) {
            partner = this.mPartner;
        } else {
            partner=null;
            try {
                partner = Partner.createPartner(client, clientVersion);
                Logger.d("ADKIT_OM_MANAGER " + "Partner created successfully in [createPartner]");

            } catch (Throwable throwable) {
                partner = null;
                Logger.e("ADKIT_OM_MANAGER " + "Error occurred in [createPartner]"+" with message: "+throwable.toString());
            }
        }
        return partner;
    }

    /**
     * Returns the creative HTML with the service script inserted. It returns the input unchanged
     * when the library is missing, when the manager is disabled, or when injection throws, so the
     * caller always gets markup it can load.
     */
    public String getOMInjectedServiceScript(String content) {
        String injectedServiceScriptContent;
        if(isOmAvailable()) {
            if (mOmidEnabled) {
                try {
                    injectedServiceScriptContent = ScriptInjector.injectScriptContentIntoHtml(OmidConfig.omidJSServiceContent, content);
                    Logger.d("ADKIT_OM_MANAGER " + "Script injected at [getOMInjectedServiceScript]");
                } catch (Throwable throwable) {
                    injectedServiceScriptContent = content;
                    Logger.e("ADKIT_OM_MANAGER " + "Error occurred in [getOMInjectedServiceScript]"+" for [injectScriptContent] with message: "+throwable.toString());
                }
            }else{
                injectedServiceScriptContent = content;
            }
        }else{
            injectedServiceScriptContent = content;
        }
        return injectedServiceScriptContent;
    }

    /**
     * A NATIVE owner makes setUpWebView start the session and report the impression itself.
     */
    public void setUpNativeWebView(WebView view, ArrayList<View> obstructions) {
        if(isOmAvailable()) {
            if (mOmidEnabled) {
                setUpWebView(view, Owner.NATIVE, obstructions);
            }
        }
    }

    /**
     * With a JAVASCRIPT owner, setUpWebView creates and registers the session but neither starts
     * it nor reports an impression; startSession has to be called separately.
     */
    public void setUpJavascriptWebView(WebView webView, ArrayList<View> friendlyObstruction) {
        if(isOmAvailable()) {
            if (mOmidEnabled) {
                setUpWebView(webView, Owner.JAVASCRIPT, friendlyObstruction);
            }
        }
    }

    /**
     * Native display ad: the impression is reported at the end of setup.
     */
    public void setUpNativeAd(View adView, List<MeasurementProvider> measurementProviderModelList, ArrayList<View> friendlyObstruction){
        if(isOmAvailable()) {
            if (mOmidEnabled) {
                setUpNative(adView, measurementProviderModelList, friendlyObstruction, false);
            }
        }
    }

    /**
     * Native video ad: the session also gets VideoEvents, and the impression waits for the
     * "loaded" playback event.
     */
    public void setUpNativeVideoAd(View videoAdView, List<MeasurementProvider> measurementProviderModelList, ArrayList<View> friendlyObstruction){
        if(isOmAvailable()) {
            if(mOmidEnabled) {
                setUpNative(videoAdView, measurementProviderModelList, friendlyObstruction, true);
            }
        }
    }

    /**
     * Guards run in this order: a valid service script, no existing session, and a non-empty
     * provider list. Any failure returns before a session exists, so the call can be repeated
     * later.
     */
    private void setUpNative(View adView, List<MeasurementProvider> measurementProviderModelList, ArrayList<View> friendlyObstructions, boolean isVideoAd) {
        if (!ContentValidator.isValid(OmidConfig.omidJSServiceContent)) {
            Logger.e("ADKIT_OM_MANAGER " + "omidJSServiceContent is not valid in [setUpNative]");
            return;
        }

        if (mAdSession != null){
            Logger.d("ADKIT_OM_MANAGER " + "adSession already created in [setUpNative]");
            return;
        }

        if ((measurementProviderModelList == null)||(measurementProviderModelList.size() == 0)) {
            Logger.e("ADKIT_OM_MANAGER " + "measurementProviderModelList is not valid in [setUpNative]");
            return;
        }

        List<VerificationScriptResource> verificationScriptResources = new ArrayList<>();
        // Each provider becomes at most one verification resource. Exceptions are caught per
        // entry, so a provider whose URL fails to parse in new URL is logged and dropped while the
        // remaining providers are still used.
        for (MeasurementProvider entry : measurementProviderModelList) {
            VerificationScriptResource verificationScriptResource;
            try {
                // a provider is skipped only when both its vendor key and its url are empty
                if(AppUtils.isNotEmpty(entry.getVendorKey()) || AppUtils.isNotEmpty(entry.getJavascriptResourceUrl())) {
                    // Non-empty params select createVerificationScriptResourceWithParameters.
                    if (AppUtils.isNotEmpty(entry.getVerificationParameters())) {
                        verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(entry.getVendorKey(), new URL(entry.getJavascriptResourceUrl()), entry.getVerificationParameters());
                        Logger.d("ADKIT_OM_MANAGER " + "VerificationScriptResource created with [vendorKey = " + entry.getVendorKey() + "], [url = " + entry.getJavascriptResourceUrl() + "], [params = " + entry.getVerificationParameters() + "] in [setUpNative]");
                    } else {
                        verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(entry.getVendorKey(), new URL(entry.getJavascriptResourceUrl()));
                        Logger.d("ADKIT_OM_MANAGER " + "VerificationScriptResource created with [vendorKey = " + entry.getVendorKey() + "], [url = " + entry.getJavascriptResourceUrl() + "] in [setUpNative]");
                    }

                    verificationScriptResources.add(verificationScriptResource);
                }
            } catch (Throwable throwable) {
                Logger.e("ADKIT_OM_MANAGER " + "Error occurred in creating [createVerificationScriptResource] in [setUpNative]" +" with message: "+throwable.toString());
            }
        }

        // If every provider was skipped or failed, no session is created.
        if (verificationScriptResources.size() == 0) {
            Logger.e("ADKIT_OM_MANAGER " + "verificationScriptResources is not valid in [setUpNative]");
            return;
        }

        // Passing a null WebView selects the native context, which carries the service script and
        // the collected resources.
        AdSessionContext adSessionContext = createAdSessionContext(null,verificationScriptResources);

        // mAdSession must be assigned before the next calls, because registerAdView and
        // addFriendlyObstruction act on the field rather than on a parameter.
        mAdSession = createAdSession(adView, createAdSessionConfiguration(Owner.NATIVE, isVideoAd), adSessionContext,friendlyObstructions,false);
        if (mAdSession == null) {
            return;
        }

        registerAdView(adView);

        setFriendlyObstructions(mAdSession,friendlyObstructions);

        mAdEvents = createAdEvents();

        // Returning here leaves mAdSession set but unstarted, so later setup calls stop at the
        // already-created check until destroySession runs.
        if (mAdEvents == null) {
            return;
        }

        // VideoEvents is created from the same session before it starts. Its presence is what
        // later lets trackPlaybackProgress forward events.
        if(isVideoAd){
            mVideoEvents = createVideoEvents();
        }

        startSession();

        // video ads report their impression once the media is loaded
        if(!isVideoAd) {
            try {
                mAdEvents.impressionOccurred();
                Logger.d("ADKIT_OM_MANAGER " + "Impression occurred in [setUpNative]" + " for AdEvents");
            } catch (Throwable throwable) {
                Logger.e("ADKIT_OM_MANAGER " + "Error occurred in [setUpNative]" + " for [impressionOccurred] with message: " + throwable.toString());
            }
        }
    }

    /**
     * Same sequence as setUpNative, without verification resources: the WebView itself is the
     * source of the HTML session context.
     */
    private void setUpWebView(WebView view, Owner creativeType, ArrayList<View> friendlyObstructions) {
        if (!ContentValidator.isValid(OmidConfig.omidJSServiceContent)) {
            Logger.e("ADKIT_OM_MANAGER " + "omidJSServiceContent is not valid in [setUpWebView]");
            return;
        }
        if (mAdSession!=null){
            Logger.d("ADKIT_OM_MANAGER " + "adSession already created in [setUpWebView]");
            return;
        }

        AdSessionContext adSessionContext = createAdSessionContext(view, null);
        // false is passed because WebView sessions never create VideoEvents.
        mAdSession = createAdSession(view, createAdSessionConfiguration(creativeType, false), adSessionContext,friendlyObstructions,false);

        if (mAdSession==null){
            return;
        }

        registerAdView(view);

        setFriendlyObstructions(mAdSession,friendlyObstructions);

        mAdEvents = createAdEvents();

        if (mAdEvents == null) {

            return;
        }

        // Only a NATIVE owner starts the session and reports the impression here. JAVASCRIPT
        // sessions are left for the caller to start.
        if (creativeType==Owner.NATIVE) {
            startSession();
            try {
                mAdEvents.impressionOccurred();
                Logger.d("ADKIT_OM_MANAGER " + "[impressionOccurred] occurred in [setUpWebView]");
            } catch (Throwable throwable) {
                Logger.e("ADKIT_OM_MANAGER " + "Error occurred in [setUpWebView]" + " for [impressionOccurred] with message: " + throwable.toString());
            }
        }
    }

    /**
     * Chooses the configuration arguments. JAVASCRIPT gives (JAVASCRIPT, JAVASCRIPT, true). Native
     * video gives (NATIVE, NATIVE, false). Native display gives (NATIVE, null, false), because a
     * display ad has no video event owner. It returns null if the library throws, and
     * createAdSession then returns null as well.
     */
    private AdSessionConfiguration createAdSessionConfiguration(Owner creativeType, boolean isNativeVideo) {
        AdSessionConfiguration adSessionConfiguration = null;
        try {
            if (creativeType == Owner.JAVASCRIPT) {
                adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(creativeType, creativeType, true);
            }else if (isNativeVideo) {
                adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(creativeType, creativeType, false);
            } else {
                adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(creativeType, null, false);
            }
            Logger.d("ADKIT_OM_MANAGER " + "AdSessionConfiguration created in [createAdSessionConfiguration]");
        } catch (Throwable throwable){
            Logger.e("ADKIT_OM_MANAGER " + "Error occurred in [createAdSessionConfiguration]"+" for [createAdSessionConfiguration] with message: "+throwable.toString());
        }
        return adSessionConfiguration;
    }

    /**
     * The WebView argument decides the kind of context: an HTML context bound to the view, or a
     * native context built from the service script and resources. Both use mPartner and an empty
     * custom reference. The result is null when the library throws.
     */
    private AdSessionContext createAdSessionContext(@Nullable WebView javascriptWebView, @Nullable List<VerificationScriptResource> verificationScriptResources) {
        AdSessionContext adSessionContext = null;
        try {
            if (javascriptWebView != null) {
                adSessionContext = AdSessionContext.createHtmlAdSessionContext(mPartner, javascriptWebView, "");
            }else {
                adSessionContext = AdSessionContext.createNativeAdSessionContext(mPartner, OmidConfig.omidJSServiceContent, verificationScriptResources, "");
            }
            Logger.d("ADKIT_OM_MANAGER " + "AdSessionContext created at [createAdSessionContext]");
        } catch (Throwable throwable){
            Logger.e("ADKIT_OM_MANAGER " + "Error occurred in [createAdSessionContext]"+" for [createAdSessionContext] with message: "+throwable.toString());
        }
        return adSessionContext;
    }

    /**
     * Returns null without calling the library when either input is null, so a failure in
     * configuration or context ends the setup at its null-session check.
     */
    private AdSession createAdSession(View view, AdSessionConfiguration adSessionConfiguration, AdSessionContext adSessionContext, ArrayList<View> friendlyObstruction, boolean isVideo) {
        AdSession adSession = null;
        if (adSessionContext == null || adSessionConfiguration == null) {
            return adSession;
        }
        try {
            adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
            Logger.d("ADKIT_OM_MANAGER " + "Session created successfully in [tryInitSession]");
        } catch (Throwable throwable) {
            Logger.e("ADKIT_OM_MANAGER " + "Error occurred in [tryInitSession]" +" for [createAdSession] with message: "+throwable.toString());
        }
        return adSession;
    }

    /**
     * Forwards each view through the public addFriendlyObstruction, which checks the enabled flag
     * and the session again before each call.
     */
    private void setFriendlyObstructions(AdSession adSession, ArrayList<View> friendlyObstructions) {
        if(adSession!=null && friendlyObstructions!=null) {
            for (View view : friendlyObstructions) {
                addFriendlyObstruction(view);
            }
            Logger.d("ADKIT_OM_MANAGER " + "Setting friendly obstructions at [setFriendlyObstructions]");
        }else{
            Logger.e("ADKIT_OM_MANAGER " + "Friendly obstructions [null] at [setFriendlyObstructions]");
        }
    }

    /**
     * Public so callers can add obstructions after setup as well. It does nothing while no session
     * exists.
     */
    public void addFriendlyObstruction(View view) {
        if(isOmAvailable()) {
            if (mOmidEnabled && mAdSession != null) {
                mAdSession.addFriendlyObstruction(view);
            }
        }
    }
    /**
     * Acts on the current mAdSession, so it has no effect when called before a setup has assigned
     * one.
     */
    public void registerAdView(View view) {
        if(isOmAvailable()) {
            if (mOmidEnabled && mAdSession != null) {
                mAdSession.registerAdView(view);
                Logger.d("ADKIT_OM_MANAGER " + "AdView registered at [registerAdView]");
            }
        }
    }

    /**
     * Starts the current session; callers of setUpJavascriptWebView use this to start the session
     * they set up.
     */
    public void startSession() {
        if(isOmAvailable()) {
            if (mOmidEnabled && mAdSession != null) {
                mAdSession.start();
                Logger.d("ADKIT_OM_MANAGER " + "Session started in [startSession]");
            }
        }
    }

    /**
     * Finishes the session and clears the session, the video events and the one-shot event record,
     * so the next video can report loaded, start, quartiles and the rest again. It does not check
     * mOmidEnabled, and it leaves mAdEvents in place.
     */
    public void destroySession() {
        if(isOmAvailable()) {
            if (mAdSession != null) {
                mAdSession.finish();
                mAdSession = null;
                mVideoEvents = null;
                trackedEvents.clear();
                Logger.d("ADKIT_OM_MANAGER " + "Session destroyed at [destroySession]");
            }
        }
    }

    /**
     * Bound to whatever mAdSession holds at call time, so it must be called after the session
     * field is assigned. It returns null if the library throws.
     */
    private AdEvents createAdEvents() {
        AdEvents adEvents = null;
        try {
            adEvents = AdEvents.createAdEvents(mAdSession);
            Logger.d("ADKIT_OM_MANAGER " + "AdEvents created successfully in [tryInitAdEvents]");
        } catch (Throwable throwable) {
            Logger.e("ADKIT_OM_MANAGER " + "Error occurred in [tryInitAdEvents]"+" for [createAdEvents] with message: "+throwable.toString());
        }
        return adEvents;
    }

    /**
     * Same binding as createAdEvents: it uses the current mAdSession and returns null on failure.
     */
    private VideoEvents createVideoEvents() {
        VideoEvents videoEvents = null;
        try {
            videoEvents = VideoEvents.createVideoEvents(mAdSession);
            Logger.d("ADKIT_OM_MANAGER " + "VideoEvents created successfully in [tryInitVideoEvents]");
        } catch (Throwable throwable) {
            Logger.e("ADKIT_OM_MANAGER " + "Error occurred in [tryInitVideoEvents]"+" for [createVideoEvents] with message: "+throwable.toString());
        }
        return videoEvents;
    }

    /**
     * Sends a playback event, named by a string, to VideoEvents. This happens only when the
     * manager is enabled and isValidState holds, which in practice means a native video session
     * exists. loaded, start, the quartiles, midpoint, complete and skipped are sent at most once
     * per session through trackedEvents. Pause, resume, buffering, volume, player state and
     * interaction events are sent every time. Unknown names are ignored.
     */
    public void trackPlaybackProgress(String event, @Nullable HashMap<String, Object> data) {
        if(isOmAvailable()) {
            if (mOmidEnabled && isValidState()) {
                switch (event) {
                    case "loaded":
                        // data must contain "is_skippable" as a Boolean and "skip_offset" as any
                        // value whose text parses as a float: for example 5 gives "5", which gives
                        // 5.0f. A missing key throws out of this method, because only the
                        // impression call is wrapped in try.
                        if (data != null && trackedEvents.get("loaded") == null) {
                            boolean isSkippable = (boolean) data.get("is_skippable");
                            float skipOffset = Float.valueOf(data.get("skip_offset").toString());
                            mVideoEvents.loaded(createVastProperties(isSkippable, skipOffset));
                            // The event is recorded before the impression call, so an impression
                            // that throws is not retried on a later "loaded".
                            trackedEvents.put("loaded", true);
                            Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [LOADED]");
                            try {
                                mAdEvents.impressionOccurred();
                                Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [LOADED]" + " impression occurred " + " for AdEvents");
                            } catch (Throwable throwable) {
                                Logger.e("ADKIT_OM_MANAGER " + "Error occurred in [playbackProgressEventsNativeVideo]" + " for [impressionOccurredWithError] with message: " + throwable.toString());
                            }
                        }
                        break;

                    case "start":
                        if (data != null && trackedEvents.get("start") == null) {
                            float duration, volume;
                            duration = Float.valueOf(data.get("duration").toString());
                            volume = Float.valueOf(data.get("volume").toString());
                            // A duration of 0 or less is neither sent nor recorded. A later
                            // "start" call with a positive duration, for example 15.0, can still
                            // send it.
                            if (duration > 0) {
                                mVideoEvents.start(duration, volume);
                                trackedEvents.put("start", true);
                                Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [START]");
                            }
                        }
                        break;

                    case "firstQuartile":
                        if (trackedEvents.get("firstQuartile") == null) {
                            // The marker is set before the library call, so even if the call
                            // throws, this event is not sent a second time.
                            trackedEvents.put("firstQuartile", true);
                            mVideoEvents.firstQuartile();
                            Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [FIRST_QUARTILE]");
                        }
                        break;
                    case "midpoint":
                        if (trackedEvents.get("midpoint") == null) {
                            trackedEvents.put("midpoint", true);
                            mVideoEvents.midpoint();
                            Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [MID_POINT]");
                        }
                        break;
                    case "thirdQuartile":
                        if (trackedEvents.get("thirdQuartile") == null) {
                            trackedEvents.put("thirdQuartile", true);
                            mVideoEvents.thirdQuartile();
                            Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [THIRD_QUARTILE]");
                        }
                        break;
                    case "complete":
                        if (trackedEvents.get("complete") == null) {
                            trackedEvents.put("complete", true);
                            mVideoEvents.complete();
                            Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [COMPLETE]");
                        }
                        break;
                    // Pause, resume and the two buffer events are not deduplicated: every call is
                    // forwarded.
                    case "pause":
                        mVideoEvents.pause();
                        Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PAUSE]");
                        break;
                    case "resume":
                        mVideoEvents.resume();
                        Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [RESUME]");
                        break;

                    case "bufferStart":
                        mVideoEvents.bufferStart();
                        Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [BUFFER_START]");
                        break;
                    case "bufferFinish":
                        mVideoEvents.bufferFinish();
                        Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [BUFFER_FINISH]");
                        break;

                    case "skipped":
                        if (trackedEvents.get("skipped") == null) {
                            trackedEvents.put("skipped", true);
                            mVideoEvents.skipped();
                            Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [SKIPPED]");
                        }
                        break;

                    case "volumeChange":
                        // data must hold "volume", parsed from its text in the same way as in
                        // "start"; it is forwarded on every call.
                        if (data != null) {
                            float volume;
                            volume = Float.valueOf(data.get("volume").toString());
                            mVideoEvents.volumeChange(volume);
                            Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [VOLUME_CHANGE]");
                        }
                        break;

                    case "playerStateChange":
                        if (data != null) {
                            // The value must be a non-null String, since equals is called on it.
                            // Strings that match none of the five states are ignored.
                            String playerState = (String) data.get("playerStateChange");
                            if (playerState.equals("player_state_minimized")) {
                                mVideoEvents.playerStateChange(PlayerState.MINIMIZED);
                                Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE]" + " state [PLAYER_STATE_MINIMIZED]");
                            } else if (playerState.equals("player_state_collapsed")) {
                                mVideoEvents.playerStateChange(PlayerState.COLLAPSED);
                                Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE]" + " state [PLAYER_STATE_COLLAPSED]");
                            } else if (playerState.equals("player_state_normal")) {
                                mVideoEvents.playerStateChange(PlayerState.NORMAL);
                                Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE]" + " state [PLAYER_STATE_NORMAL]");
                            } else if (playerState.equals("player_state_expanded")) {
                                mVideoEvents.playerStateChange(PlayerState.EXPANDED);
                                Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE]" + " state [PLAYER_STATE_EXPANDED]");
                            } else if (playerState.equals("player_state_fullscreen")) {
                                mVideoEvents.playerStateChange(PlayerState.FULLSCREEN);
                                Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE]" + " state [PLAYER_STATE_FULLSCREEN]");
                            }
                        }
                        break;
                    case "adUserInteraction":
                        if (data != null) {
                            // The constant is on the left of equals, so a missing or null value
                            // matches nothing and is silently ignored.
                            String interactionType = (String) data.get("adUserInteraction");
                            if ("interaction_type_click".equals(interactionType)) {
                                mVideoEvents.adUserInteraction(InteractionType.CLICK);
                                Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [AD_USER_INTERACTION]" + " interactionType [InteractionTypeClick]");
                            } else if ("interaction_type_invitation_accepted".equals(interactionType)) {
                                mVideoEvents.adUserInteraction(InteractionType.INVITATION_ACCEPTED);
                                Logger.d("ADKIT_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [INTERACTION_TYPE_INVITATION_ACCEPTED]" + " interactionType [INTERACTION_TYPE_INVITATION_ACCEPTED]");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * All three session objects and a valid service script must be present. Any missing piece logs
     * the current values of the three objects and blocks the event.
     */
    private boolean isValidState(){

        if (ContentValidator.isValid(OmidConfig.omidJSServiceContent) && mVideoEvents != null && mAdEvents != null && mAdSession != null){
            return true;
        }else {
            Logger.e("ADKIT_OM_MANAGER " + "videoEvents = "+mVideoEvents+", adEvents = "+mAdEvents + ", adSession = " + mAdSession + " [OM is in invalid State]");
            return false;
        }
    }

    /**
     * skipOffset is used only for skippable videos. Both branches declare autoplay and a
     * standalone position, so a value such as 5.0f with isSkippable false is discarded.
     */
    private VastProperties createVastProperties(boolean isSkippable,float skipOffset) {
        VastProperties vastPropertiesCreated;
        if (isSkippable) {
            vastPropertiesCreated = VastProperties.createVastPropertiesForSkippableVideo(skipOffset, true, Position.STANDALONE);
        } else {
            vastPropertiesCreated = VastProperties.createVastPropertiesForNonSkippableVideo(true, Position.STANDALONE);
        }

        Logger.d("ADKIT_OM_MANAGER " + "created Vast Properties at [createVastPropertiesNativeVideo]");

        return vastPropertiesCreated;
    }
}
