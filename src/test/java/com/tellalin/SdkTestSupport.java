/*
 * Helpers that give each Robolectric test a freshly started SDK, drive AdManager's caching, banner
 * and show calls, and read back what the SDK logged under its tag. Each request helper comes in
 * two forms. One collects the callback answers without running the main looper, so only answers
 * given inside the call are present. The other then idles the main looper so that posted answers
 * arrive too. Events are recovered from ShadowLog lines rather than from AdManager itself. reset
 * has to run before each start, and both startWith and join edit the list that
 * AdManager.getNetworks returns.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.Log;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.unity3d.ads.UnityAds;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Shared by the SDK's and the app's tests: a fresh SDK started from the app's settings file,
 * AdManager driven as the app drives it with its answers kept, and the events that AdManager logs.
 */
public final class SdkTestSupport {

    /**
     * sdkEvents recognises these INFO messages. A log line counts as an event when it holds one of
     * these names between a space and a colon. A line holding several names is counted once per
     * name, in this order.
     */
    private static final List<String> EVENTS =
            Arrays.asList("adDisplayed", "adCompleted", "adGratified", "adSkipped", "adClosed");

    private SdkTestSupport() {
    }

    /** Forgets the SDK's process-wide state, as a new process does: the app's own start call starts it afresh. */
    public static void reset() {
        // Clearing the singleton makes the next start call build a new manager instead of reusing
        // one that an earlier test configured.
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        // Unity Ads is initialised once per process: a fresh SDK gets a fresh one too.
        ReflectionHelpers.setStaticField(UnityAds.class, "state", null);
    }

    /**
     * Starts a fresh SDK on the activity; with classes given, only those networks of the settings
     * file stay in AdManager's list, in the file's order.
     */
    @SafeVarargs
    public static AdManager startWith(Activity activity, Class<? extends AdNetwork>... keep) {
        reset();
        TellalinAds.start(activity);
        // With no classes given, every network that the start call set up stays in place.
        if (keep.length > 0) {
            List<Class<? extends AdNetwork>> kept = Arrays.asList(keep);
            // Matching is by exact class, so a subclass of a listed class is dropped unless it is
            // listed itself. Removal goes through the iterator of the list that getNetworks
            // returns, editing that list in place.
            for (Iterator<AdNetwork> it = AdManager.getInstance().getNetworks().iterator(); it.hasNext(); ) {
                if (!kept.contains(it.next().getClass())) {
                    it.remove();
                }
            }
        }
        return AdManager.getInstance();
    }

    /**
     * Makes the network, initialised with this custom data instead of the file's, AdManager's only
     * network, with what its init posts run.
     */
    public static <T extends AdNetwork> T join(Activity activity, T network, String... keysAndValues) {
        HashMap<String, String> data = new HashMap<>();
        // Arguments are read as key and value pairs. With an odd count the last key has no value
        // and the i + 1 read throws. A repeated key keeps its later value, e.g. "k","1","k","2"
        // gives {k=2}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        String name = network.getClass().getSimpleName();
        // The network is initialised before it enters AdManager's list, with its simple class name
        // as the name and its full class name alongside.
        network.initNetwork(activity, new AdNetworkInfo(name, network.getClass().getName(), false, data));
        List<AdNetwork> networks = AdManager.getInstance().getNetworks();
        // Clearing and then adding, rather than filtering, leaves this network alone in the list
        // whatever startWith kept.
        networks.clear();
        networks.add(network);
        // Only tasks already due are run here; anything the init posts with a delay still waits
        // for the clock to advance.
        ShadowLooper.idleMainLooper();
        return network;
    }

    /** A request for a screen with the given space (banners; an AdConfig unequal to the one without). */
    public static AdConfig sized(AdFormat format, boolean rewarded, String screen, int width, int height) {
        AdConfig config = new AdConfig(format, rewarded, screen);
        // The sizes go straight into the public fields with no range check, so zero or negative
        // values reach AdManager as given.
        config.sWidth = width;
        config.sHeight = height;
        return config;
    }

    /** AdManager.cacheAd; its answers so far ("cached <amount>" or "failed"), the main looper not run. */
    public static List<String> ask(AdConfig config) {
        // The callback fills this list, so the caller can read it now for answers given during
        // cacheAd, and again after running the looper for posted ones.
        final List<String> answers = new ArrayList<>();
        AdManager.getInstance().cacheAd(config, new Callbacks.WithSuccessAndFailure<Double, String>() {
            @Override
            public void onSuccess(Double amount) {
                // The amount is appended as Double.toString prints it, e.g. 2.5 becomes "cached
                // 2.5".
                answers.add("cached " + amount);
            }

            @Override
            public void onFailure(String message) {
                // The failure message is dropped; callers compare only the word.
                answers.add("failed");
            }
        });
        return answers;
    }

    /** AdManager.cacheAd with the posted answers run (the caching timeout too only when it is 0). */
    public static List<String> cache(AdConfig config) {
        List<String> answers = ask(config);
        // idleMainLooper runs only tasks due at the current clock, so a positive caching timeout
        // stays pending and only a timeout of 0 fires here.
        ShadowLooper.idleMainLooper();
        return answers;
    }

    /** AdManager.loadBanner; its answers so far ("loaded" or "failed"), the main looper not run. */
    public static List<String> askBanner(AdConfig config, BannerUnit unit) {
        final List<String> answers = new ArrayList<>();
        AdManager.getInstance().loadBanner(config, unit, new Callbacks.WithSuccessAndFailure<AdCampaign, String>() {
            @Override
            public void onSuccess(AdCampaign campaign) {
                answers.add("loaded");
            }

            @Override
            public void onFailure(String message) {
                answers.add("failed");
            }
        });
        return answers;
    }

    /** AdManager.loadBanner with the posted answers run: "loaded" or "failed". */
    public static List<String> loadBanner(AdConfig config, BannerUnit unit) {
        List<String> answers = askBanner(config, unit);
        ShadowLooper.idleMainLooper();
        return answers;
    }

    /** AdManager refuses each config at once. */
    public static void assertRefused(AdConfig... configs) {
        for (AdConfig config : configs) {
            // Uses ask rather than cache, so a config passes only when AdManager fails it within
            // the call itself, with exactly one answer. The config's toString labels a failing
            // assertion.
            assertEquals(config.toString(), Collections.singletonList("failed"), ask(config));
        }
    }

    /** AdManager.showAd of a cached ad, with what it posts run: the events AdManager heard meanwhile. */
    public static List<String> show(AdConfig config) {
        // Counting first lets the result hold only this show's events, e.g. 1 event before and 3
        // after returns the last 2.
        int before = sdkEvents().size();
        // A false return means nothing was shown and nothing was posted, so the test fails here.
        if (!AdManager.getInstance().showAd(config)) {
            throw new AssertionError("nothing cached to show for " + config);
        }
        ShadowLooper.idleMainLooper();
        List<String> events = sdkEvents();
        return events.subList(before, events.size());
    }

    /** AdManager's caching timeout, in ms; at 0 it runs before any answer that a network posts. */
    public static void cachingTimeout(long ms) {
        // The private field is set by name on the current AdManager only, so a later reset and
        // start builds a manager without this value.
        ReflectionHelpers.setField(AdManager.getInstance(), "cachingTimeoutMs", ms);
    }

    /** The events AdManager has heard so far, in order, e.g. "adDisplayed". */
    public static List<String> sdkEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TellalinAds")) {
            for (String event : EVENTS) {
                // Only INFO lines count. The leading space and the colon right after the name keep
                // a longer word that merely begins with an event name from matching.
                if (item.type == Log.INFO && item.msg.contains(" " + event + ":")) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    /** The amount of the last adGratified that AdManager heard. */
    public static double lastGratified() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TellalinAds")) {
            // Unlike sdkEvents, any log level is taken here, and the last matching line wins.
            if (item.msg.contains(" adGratified:")) {
                last = item.msg;
            }
        }
        // The amount is the text after the last space, e.g. a line ending "adGratified: 5.0" gives
        // 5.0. If no such line exists, last stays null and this call throws, so callers need a
        // gratification logged first.
        return Double.parseDouble(last.substring(last.lastIndexOf(' ') + 1));
    }

    /** True when the SDK's log has a message containing the text. */
    public static boolean logged(String text) {
        // Returns at the first message that holds the text; the log level is not checked.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TellalinAds")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Robolectric's MediaPlayer needs to be told what each media is: one second of it. */
    public static void provideMediaInfo() {
        // 1000 ms of media with no preparation delay.
        provideMedia(1000, 0);
    }

    /** Media of the given length that takes the given time to prepare. */
    public static void provideMedia(final int durationMs, final int preparationDelayMs) {
        // One provider answers for every data source, so all media in the test share this length
        // and delay until another provider is set.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(durationMs, preparationDelayMs);
            }
        });
    }
}
