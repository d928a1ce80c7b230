// Stand-in for the Vungle SDK: started with the app's placements, it loads and plays one ad per placement.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VunglePub {

    private static final VunglePub instance = new VunglePub();

    private final List<VungleAdEventListener> listeners = new ArrayList<>();
    private Set<String> placements = new HashSet<>();
    private final Set<String> loaded = new HashSet<>();
    private boolean initialized;

    public static VunglePub getInstance() {
        return instance;
    }

    /**
     * Starts the SDK afresh for the app: only the placements given here can load, none is loaded
     * yet and no event listener is kept. An empty app id fails.
     */
    public void init(Context context, final String appId, String[] placements, final VungleInitListener listener) {
        initialized = false;
        this.placements = new HashSet<>(Arrays.asList(placements));
        loaded.clear();
        listeners.clear();
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    listener.onFailure(new IllegalArgumentException("Vungle needs an app id"));
                } else {
                    initialized = true;
                    listener.onSuccess();
                }
            }
        });
    }

    /** A listener is kept once, however often it is added. */
    public void addEventListeners(VungleAdEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeEventListeners(VungleAdEventListener listener) {
        listeners.remove(listener);
    }

    public boolean isAdPlayable(String placement) {
        return loaded.contains(placement);
    }

    /** Loads a placement given at init; any other, or a load before init, becomes unavailable. */
    public void loadAd(final String placement) {
        // Nothing is fetched here: availability depends only on init having succeeded and on the
        // placement list, unlike Vungle, which downloads an ad.
        post(new Runnable() {
            @Override
            public void run() {
                boolean available = initialized && placements.contains(placement);
                if (available) {
                    loaded.add(placement);
                }
                for (VungleAdEventListener listener : new ArrayList<>(listeners)) {
                    listener.onAdAvailabilityUpdate(placement, available);
                }
            }
        });
    }

    /** Plays the loaded ad to its end: started, then ended as a successful view. */
    public void playAd(final String placement, AdConfig adConfig) {
        // Nothing is shown and adConfig is ignored. A loaded ad always ends as a successful view
        // without a call-to-action click, whereas Vungle plays it on screen and reports what the
        // user did.
        final boolean playable = loaded.remove(placement);
        post(new Runnable() {
            @Override
            public void run() {
                for (VungleAdEventListener listener : new ArrayList<>(listeners)) {
                    if (playable) {
                        listener.onAdStart(placement);
                    } else {
                        listener.onUnableToPlayAd(placement, "no ad loaded");
                    }
                }
            }
        });
        if (!playable) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (VungleAdEventListener listener : new ArrayList<>(listeners)) {
                    listener.onAdEnd(placement, true, false);
                }
            }
        });
    }

    // The stand-in draws nothing on screen, so pausing and resuming the app change nothing.
    public void onPause() {
    }

    public void onResume() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
