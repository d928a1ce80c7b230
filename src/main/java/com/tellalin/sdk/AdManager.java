/*
 * A singleton that owns the ad networks and routes requests to them. initialize builds the network
 * list once from a raw settings resource. cacheAd and loadBanner then ask, in list order, each
 * initialised network that supports the config, through askInOrder, which moves on after a
 * failure, an exception or a timeout. The network that answers is remembered per config in
 * cachedAds or bannerNetworks, where isAdCached, showAd, adClosed and destroyBanner look it up.
 * All timeouts run on a main-looper handler.
 */
package com.tellalin.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.omid.OmidManager;
import com.tellalin.sdk.utils.TellalinStorage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The core of the SDK. It creates the networks listed in the settings file that ships with the
 * app (res/raw/tellalin_networks.json), asks them for ads in list order and keeps the record of
 * which network holds a cached ad for which AdConfig.
 */
public class AdManager {

    private static final String TAG = AdManager.class.getName();
    private static final String SETTINGS_RESOURCE = "tellalin_networks";

    /**
     * Created lazily by the first getInstance call, under the class lock.
     */
    private static AdManager instance;

    /**
     * Bound to the main looper, so the timeout runnables always run on the main thread, whichever
     * thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdNetwork> networks = new ArrayList<>();
    /**
     * Keyed by cloned configs. An entry means that network reported the ad as cached; isAdCached
     * drops the entry as soon as the network no longer confirms it.
     */
    private final Map<AdConfig, AdNetwork> cachedAds = new HashMap<>();
    /**
     * Records which network loaded the banner for a config, so destroyBanner reaches that same
     * network.
     */
    private final Map<AdConfig, AdNetwork> bannerNetworks = new HashMap<>();
    private final AdPlayerViewConfig adPlayerViewConfig = new AdPlayerViewConfig();
    private Activity assignedActivity;
    private String thirdPartyUserId;
    /**
     * Defaults to 10 s per network and can be replaced by caching_timeout_ms from the settings.
     * With three networks that never answer, a request fails after 30 s.
     */
    private long cachingTimeoutMs = 10000;
    private boolean debugging;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Reads the settings file and creates and initialises each listed network with the activity.
     * A second call only assigns the new activity.
     */
    public synchronized void initialize(Activity activity) {
        // The activity is replaced on every call, before the early return, so the latest caller is
        // always the assigned one.
        assignedActivity = activity;
        // A non-empty list means an earlier call created networks. If none could be created, the
        // file is read again on the next call.
        if (!networks.isEmpty()) {
            return;
        }
        // The id handed to the networks is made once and kept as the SDK's stored ad id.
        TellalinStorage storage = TellalinStorage.getStore(activity);
        thirdPartyUserId = storage.getAdId();
        if (thirdPartyUserId == null) {
            thirdPartyUserId = UUID.randomUUID().toString();
            storage.setAdId(thirdPartyUserId);
        }
        // Runs before the settings are read, so it is set up even when the file cannot be parsed.
        OmidManager.getInstance().initialize(activity.getApplicationContext(), "Tellalin", "1.0");
        try {
            JSONObject settings = readSettings(activity);
            // debug and caching_timeout_ms are optional. A missing networks array throws and skips
            // every network, while these two settings keep the values just read.
            debugging = settings.optBoolean("debug", false);
            cachingTimeoutMs = settings.optLong("caching_timeout_ms", cachingTimeoutMs);
            JSONArray list = settings.getJSONArray("networks");
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                HashMap<String, String> customData = new HashMap<>();
                JSONObject data = entry.optJSONObject("custom_data");
                if (data != null) {
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // getString also accepts numbers and booleans and hands them over as text.
                        customData.put(key, data.getString(key));
                    }
                }
                // name and class are required. An entry missing either throws, and the catch below
                // then ends the loop, so later entries are never read.
                AdNetworkInfo info = new AdNetworkInfo(entry.getString("name"),
                        entry.getString("class"), entry.optBoolean("tellalin", false), customData);
                // One network failing to load does not stop the loop, because addNetwork catches
                // its own errors.
                addNetwork(activity, info);
            }
        } catch (Exception e) {
            Logger.printStackTrace(TAG + " Could not read the network settings", e);
        }
    }

    private void addNetwork(Activity activity, AdNetworkInfo info) {
        try {
            // The class named in the settings is loaded by name and built with its no-argument
            // constructor; it must implement AdNetwork, or the cast fails.
            AdNetwork network = (AdNetwork) Class.forName(info.getClassName()).newInstance();
            network.initNetwork(activity, info);
            // The network is kept even when it reports itself not initialised; networksFor skips
            // it until it reports otherwise.
            networks.add(network);
            Logger.i(TAG + " network " + info.getName() + " initialised: " + network.isInitialised());
        } catch (Throwable t) {
            // Catches Throwable rather than Exception, so linkage errors from a network library
            // absent at runtime also drop only that network.
            Logger.printStackTrace(TAG + " Could not create network " + info.getName(), t);
        }
    }

    private static JSONObject readSettings(Context context) throws Exception {
        // Looked up by name at runtime. A missing resource gives id 0, and openRawResource then
        // throws, which initialize catches and logs.
        int id = context.getResources().getIdentifier(SETTINGS_RESOURCE, "raw", context.getPackageName());
        InputStream in = context.getResources().openRawResource(id);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops at the end of the stream, where read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever the platform default is.
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            // Closed in finally, so a read or parse failure does not leave the stream open.
            in.close();
        }
    }

    public boolean isDebugging() {
        return debugging;
    }

    public List<AdNetwork> getNetworks() {
        return networks;
    }

    /**
     * Recomputed on every request, so a network that finishes initialising later is asked from
     * then on; the result keeps the settings order.
     */
    private List<AdNetwork> networksFor(AdConfig adConfig) {
        List<AdNetwork> result = new ArrayList<>();
        for (AdNetwork network : networks) {
            if (network.isInitialised() && network.supportsAdConfig(adConfig)) {
                result.add(network);
            }
        }
        return result;
    }

    /** Asks the supporting networks in list order until one caches an ad. */
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        // A confirmed cached ad is answered at once with its network's reward value, and no
        // network is asked.
        if (isAdCached(adConfig)) {
            callbacks.onSuccess(cachedAds.get(adConfig).getAdVC(adConfig));
            return;
        }
        // Cloned so the key stored in cachedAds cannot change if the caller later changes its own
        // config.
        final AdConfig config = adConfig.clone();
        askInOrder(networksFor(config), 0, config, new Request<Double>() {
            @Override
            public void ask(AdNetwork network, Callbacks.WithSuccessAndFailure<Double, String> answer) {
                network.cacheAd(config, answer);
            }

            @Override
            public Double answered(AdNetwork network, Double value) {
                // The first network to succeed is recorded, and a later request for an equal
                // config is answered from it.
                cachedAds.put(config, network);
                return network.getAdVC(config);
            }
        }, callbacks);
    }

    /** One request that AdManager puts to the networks in turn. */
    private interface Request<T> {
        void ask(AdNetwork network, Callbacks.WithSuccessAndFailure<T, String> answer);

        /** Records the network that answered first, and gives what the caller is told. */
        T answered(AdNetwork network, T value);
    }

    /**
     * Asks the candidates in list order until one succeeds. A network that takes longer than the
     * caching timeout is told so and the next one is asked; its late answer is not reported.
     */
    private <T> void askInOrder(final List<AdNetwork> candidates, final int index, final AdConfig adConfig,
                                final Request<T> request, final Callbacks.WithSuccessAndFailure<T, String> callbacks) {
        // Past the last candidate, which includes an empty list, the caller gets one failure that
        // names the config.
        if (index >= candidates.size()) {
            Logger.i(TAG + " no network answered " + adConfig);
            callbacks.onFailure("No ad available for " + adConfig);
            return;
        }
        final AdNetwork network = candidates.get(index);
        // One flag is shared by the timeout and the answer callbacks, held in a one-element array
        // because anonymous classes capture only effectively final locals. Whichever acts first
        // sets the flag, and the others then do nothing.
        final boolean[] answered = {false};
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // The flag check stops a timeout that fires after an answer from asking the next
                // network a second time.
                if (!answered[0]) {
                    answered[0] = true;
                    Logger.i(TAG + " timed out: " + name(network) + " " + adConfig);
                    network.notifyCachingTimeout(adConfig);
                    // Runs on the handler's thread, so after a timeout the next network is always
                    // asked from the main thread.
                    askInOrder(candidates, index + 1, adConfig, request, callbacks);
                }
            }
        };
        // Posted before asking, so a network that answers synchronously inside ask still cancels
        // it from its callback.
        handler.postDelayed(timeout, cachingTimeoutMs);
        Logger.i(TAG + " asking " + name(network) + " " + adConfig);
        Callbacks.WithSuccessAndFailure<T, String> answer = new Callbacks.WithSuccessAndFailure<T, String>() {
            @Override
            public void onSuccess(T value) {
                if (!answered[0]) {
                    answered[0] = true;
                    handler.removeCallbacks(timeout);
                    Logger.i(TAG + " answered: " + name(network) + " " + adConfig);
                    // request.answered records the network and shapes the value; for cacheAd it
                    // turns the answer into that network's getAdVC for the config.
                    callbacks.onSuccess(request.answered(network, value));
                }
            }

            @Override
            public void onFailure(String message) {
                if (!answered[0]) {
                    answered[0] = true;
                    handler.removeCallbacks(timeout);
                    Logger.i(TAG + " failed: " + name(network) + " " + message);
                    // A failure moves on at once rather than waiting out the timeout. With
                    // networks A, B and C, where A fails and B never answers, C is asked right
                    // after A's failure plus one timeout period.
                    askInOrder(candidates, index + 1, adConfig, request, callbacks);
                }
            }
        };
        try {
            // A network that throws while being asked counts as a failure, so the chain still
            // moves on. If it had already answered, the flag turns this onFailure into a no-op.
            request.ask(network, answer);
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " threw: " + name(network), t);
            answer.onFailure(String.valueOf(t));
        }
    }

    /** True while the network that cached an ad for this config still has it available. */
    public boolean isAdCached(AdConfig adConfig) {
        // Only configs equal to one cached earlier are found; no network is asked about any other
        // config.
        AdNetwork network = cachedAds.get(adConfig);
        if (network == null) {
            return false;
        }
        // The answer counts only if the network gives it before checkAdAvailability returns,
        // because the flag is read right after the call.
        final boolean[] available = {false};
        try {
            network.checkAdAvailability(adConfig, new Callbacks.WithSuccessAndFailure<AdCampaign, String>() {
                @Override
                public void onSuccess(AdCampaign campaign) {
                    available[0] = true;
                }

                @Override
                public void onFailure(String message) {
                    available[0] = false;
                }
            });
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " availability check threw: " + name(network), t);
        }
        // An unconfirmed ad, including one whose check threw, is forgotten, so the next cacheAd
        // asks the networks again.
        if (!available[0]) {
            cachedAds.remove(adConfig);
        }
        return available[0];
    }

    /** Shows the cached ad for this config; false when there is none. */
    public boolean showAd(final AdConfig adConfig) {
        // isAdCached rechecks availability and may drop the entry first, so a stale ad is never
        // handed to showAd.
        if (!isAdCached(adConfig)) {
            Logger.i(TAG + " no cached ad to show for " + adConfig);
            return false;
        }
        final AdNetwork network = cachedAds.get(adConfig);
        Logger.i(TAG + " showing from " + name(network) + " " + adConfig);
        network.showAd(adConfig, new Callbacks.WithOnlyFailure<String>() {
            @Override
            public void onFailure(String message) {
                Logger.i(TAG + " show failed: " + name(network) + " " + message);
                // A failure reported for the show drops the entry, so the next cacheAd asks the
                // networks again.
                cachedAds.remove(adConfig);
            }
        });
        // true only means the show was handed to the network, not that the ad appeared.
        return true;
    }

    /** Loads a banner into the unit's first container from the first network that fills it. */
    public void loadBanner(AdConfig adConfig, final BannerUnit bannerUnit,
                           Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // Banners are never served from a cache: every call asks the networks afresh, and a
        // success replaces the network recorded for an equal config.
        final AdConfig config = adConfig.clone();
        askInOrder(networksFor(config), 0, config, new Request<AdCampaign>() {
            @Override
            public void ask(AdNetwork network, Callbacks.WithSuccessAndFailure<AdCampaign, String> answer) {
                network.loadBannerAd(config, bannerUnit, answer);
            }

            @Override
            public AdCampaign answered(AdNetwork network, AdCampaign campaign) {
                bannerNetworks.put(config, network);
                return campaign;
            }
        }, callbacks);
    }

    public void destroyBanner(AdConfig adConfig) {
        // remove both finds the network and forgets it, so a second call for the same config does
        // nothing.
        AdNetwork network = bannerNetworks.remove(adConfig);
        if (network != null) {
            network.destroyBannerAd(adConfig);
            Logger.i(TAG + " banner destroyed: " + name(network) + " " + adConfig);
        }
    }

    public void adDisplayed(AdConfig adConfig, AdNetworkInfo adNetworkInfo) {
        // Like the completed, gratified and skipped notices below, this only logs; the cache
        // changes only when the ad closes.
        Logger.i(TAG + " adDisplayed: " + networkName(adNetworkInfo) + " " + adConfig);
    }

    public void adCompleted(AdConfig adConfig, AdNetworkInfo adNetworkInfo) {
        Logger.i(TAG + " adCompleted: " + networkName(adNetworkInfo) + " " + adConfig);
    }

    public void adGratified(AdConfig adConfig, double amount, AdNetworkInfo adNetworkInfo) {
        Logger.i(TAG + " adGratified: " + networkName(adNetworkInfo) + " " + adConfig + " " + amount);
    }

    public void adSkipped(AdConfig adConfig, AdNetworkInfo adNetworkInfo) {
        Logger.i(TAG + " adSkipped: " + networkName(adNetworkInfo) + " " + adConfig);
    }

    /** A shown ad is used up: it is no longer cached, and its network is told. */
    public void adClosed(AdConfig adConfig, AdNetworkInfo adNetworkInfo) {
        Logger.i(TAG + " adClosed: " + networkName(adNetworkInfo) + " " + adConfig);
        // A closed ad cannot be shown again, so its entry is removed; a close for a config that is
        // not cached is only logged.
        AdNetwork network = cachedAds.remove(adConfig);
        if (network != null) {
            network.adClosed(adConfig);
        }
    }

    public String getThirdPartyUserId() {
        // The stored per-install id set in initialize; null until initialize has run.
        return thirdPartyUserId;
    }

    public Activity getAssignedActivity() {
        // The last activity passed to initialize, or null before the first call.
        return assignedActivity;
    }

    public AdPlayerViewConfig getAdPlayerViewConfig() {
        return adPlayerViewConfig;
    }

    private static String name(AdNetwork network) {
        return networkName(network.getAdNetworkInfo());
    }

    private static String networkName(AdNetworkInfo info) {
        // A network without info is logged as unknown.
        return info != null ? info.getName() : "unknown";
    }
}
