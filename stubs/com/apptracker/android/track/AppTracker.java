// Stand-in for the Leadbolt (AppTracker) SDK (no network): a session starts with a non-empty API
// key (with ENABLE_AUTO_CACHE it then caches the "inapp" module by itself), caching a module type
// fills it, and loading a cached module shows it to the end and closes it (it fails with a
// finishing activity). Listener calls are posted on the main looper.
package com.apptracker.android.track;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.listener.AppModuleListener;

import java.util.HashSet;
import java.util.Set;

public final class AppTracker {

    public static final int ENABLE_AUTO_CACHE = 1;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Set<String> READY = new HashSet<>();
    private static AppModuleListener listener;
    private static boolean session;

    private AppTracker() {
    }

    public static void startSession(Context context, String apiKey, int flags) {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("An API key is needed");
        }
        session = true;
        READY.clear();
        if (flags == ENABLE_AUTO_CACHE) {
            loadModuleToCache(context, "inapp");
        }
    }

    public static void setModuleListener(AppModuleListener moduleListener) {
        listener = moduleListener;
    }

    public static boolean isAdReady(String type) {
        return READY.contains(type);
    }

    public static void loadModuleToCache(Context context, final String type) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (session) {
                    // Any cache request made while a session is on fills here, whereas Leadbolt
                    // fetches the module from its servers and can fail.
                    READY.add(type);
                    listener.onModuleCached(type);
                } else {
                    listener.onModuleFailed(type, "No session", true);
                }
            }
        });
    }

    public static void loadModule(Context context, final String type) {
        final boolean ready = READY.remove(type) && !(context instanceof Activity && ((Activity) context).isFinishing());
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    // The module is loaded and closed as completed at once, whereas Leadbolt keeps
                    // it on screen until the user closes it.
                    listener.onModuleLoaded(type);
                    listener.onModuleClosed(type, true);
                } else {
                    listener.onModuleFailed(type, "No ad cached", false);
                }
            }
        });
    }
}
