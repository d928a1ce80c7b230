// Stand-in for the AerServ SDK's ad request: the placement, the listener that hears the ad's
// events and the settings the adapter makes. Events reach the listener on the main looper.
package com.aerserv.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;

public class AerServConfig {

    private final String placement;
    private AerServEventListener listener;
    boolean preload;

    public AerServConfig(Context context, String placement) {
        this.placement = placement;
    }

    /** No effect here: the stand-in serves no test ads apart from its plain ones. */
    public static void setTestMode(boolean testMode) {
    }

    /** No effect here: the stand-in never refreshes a banner. */
    public void setRefreshInterval(int seconds) {
    }

    /** No effect here: the stand-in writes no log. */
    public void setDebug(boolean debug) {
    }

    public void setEventListener(AerServEventListener listener) {
        this.listener = listener;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    /** A request fills unless it names no placement. */
    boolean fills() {
        return !TextUtils.isEmpty(placement);
    }

    void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    void fire(AerServEvent event, Object... args) {
        if (listener != null) {
            listener.onAerServEvent(event, Arrays.asList(args));
        }
    }

    void postEvent(final AerServEvent event, final Object... args) {
        post(new Runnable() {
            @Override
            public void run() {
                fire(event, args);
            }
        });
    }
}
