// Stand-in for the Unity Ads SDK: initialised once per process with a game id; shortly after (on
// the main looper) every placement the game asks for is filled. Showing a ready placement posts
// its start, then its finish (COMPLETED), after which the placement is ready again. Events reach
// the listener given to initialize/setListener and each listener added with addListener, until
// removeListener takes it away.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UnityAds {

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        SHOW_ERROR
    }

    private static final String VERSION = "2.0.0";
    /** The placement that isReady() and show(Activity) use. */
    private static final String DEFAULT_PLACEMENT = "video";

    /** The SDK's state in this process; null until first used. */
    private static State state;

    private static final class State {
        IUnityAdsListener listener;
        final List<IUnityAdsListener> addedListeners = new ArrayList<>();
        final Set<String> showing = new HashSet<>();
        boolean initialized;
        boolean filled;
        boolean debugMode;
        boolean testMode;
    }

    private UnityAds() {
    }

    private static State state() {
        if (state == null) {
            state = new State();
        }
        return state;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static boolean isInitialized() {
        return state().initialized;
    }

    /**
     * This flag is only stored, and nothing in this stub reads it, unlike Unity Ads, which logs
     * more in debug mode.
     */
    public static void setDebugMode(boolean debugMode) {
        state().debugMode = debugMode;
    }

    /**
     * This stub never contacts a server and ignores testMode: after a valid game id it only
     * reports the placement "video" as ready, unlike Unity Ads, which fetches ads for the game.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        if (isInitialized()) {
            return;
        }
        state().listener = listener;
        state().testMode = testMode;
        if (activity == null || TextUtils.isEmpty(gameId)) {
            error(UnityAdsError.INITIALIZE_FAILED, "No game id");
            return;
        }
        state().initialized = true;
        post(new Runnable() {
            @Override
            public void run() {
                state().filled = true;
                for (IUnityAdsListener l : listeners()) {
                    l.onUnityAdsReady(DEFAULT_PLACEMENT);
                }
            }
        });
    }

    public static void setListener(IUnityAdsListener listener) {
        state().listener = listener;
    }

    public static void addListener(IUnityAdsListener listener) {
        state().addedListeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        state().addedListeners.remove(listener);
    }

    public static boolean isReady() {
        return isReady(DEFAULT_PLACEMENT);
    }

    /**
     * Once filled, any non-empty placement counts as ready here, whereas Unity Ads readies only
     * placements set up for the game.
     */
    public static boolean isReady(String placementId) {
        State s = state();
        return s.initialized && s.filled && !TextUtils.isEmpty(placementId) && !s.showing.contains(placementId);
    }

    public static void show(Activity activity) {
        show(activity, DEFAULT_PLACEMENT);
    }

    /**
     * No ad is drawn and the activity is ignored: a ready placement reports start and then
     * COMPLETED at once, unlike Unity Ads, which plays a video the user may skip.
     */
    public static void show(Activity activity, final String placementId) {
        if (!isInitialized()) {
            error(UnityAdsError.NOT_INITIALIZED, "Unity Ads is not initialized");
            return;
        }
        if (!isReady(placementId)) {
            error(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
            finish(placementId, FinishState.ERROR);
            return;
        }
        state().showing.add(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                for (IUnityAdsListener l : listeners()) {
                    l.onUnityAdsStart(placementId);
                }
            }
        });
        finish(placementId, FinishState.COMPLETED);
    }

    private static void finish(final String placementId, final FinishState finishState) {
        post(new Runnable() {
            @Override
            public void run() {
                boolean wasShowing = state().showing.remove(placementId);
                for (IUnityAdsListener l : listeners()) {
                    l.onUnityAdsFinish(placementId, finishState);
                }
                if (wasShowing) {
                    for (IUnityAdsListener l : listeners()) {
                        l.onUnityAdsReady(placementId);
                    }
                }
            }
        });
    }

    private static void error(final UnityAdsError error, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                for (IUnityAdsListener l : listeners()) {
                    l.onUnityAdsError(error, message);
                }
            }
        });
    }

    private static List<IUnityAdsListener> listeners() {
        List<IUnityAdsListener> all = new ArrayList<>();
        if (state().listener != null) {
            all.add(state().listener);
        }
        all.addAll(state().addedListeners);
        return all;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
