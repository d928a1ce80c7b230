// Stand-in for the Tapjoy SDK: connect posts its success on the main looper (its failure for an
// empty key); placements come from getPlacement. Each completed video earns the user one coin;
// a balance query posts the balance and tells the earned-currency listener what was earned since
// the last query.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Hashtable;

public final class Tapjoy {

    private static final String TAG = "Tapjoy";
    private static final String CURRENCY = "coins";

    private static boolean debugEnabled;
    private static boolean connected;
    private static TJEarnedCurrencyListener earnedCurrencyListener;
    private static TJVideoListener videoListener;
    /**
     * This balance lives only in this process and starts at zero each run, whereas the real SDK
     * keeps the user's balance on Tapjoy's servers.
     */
    private static int balance;
    private static int reportedBalance;

    private Tapjoy() {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /** The stand-in shows its content without an activity of its own. */
    public static void setActivity(Activity activity) {
    }

    /**
     * The context and flags are ignored, no server is contacted, and only an empty key fails; the
     * real connect sends the SDK key to Tapjoy's servers, which decide the outcome.
     */
    public static void connect(Context context, final String sdkKey, Hashtable<String, Object> flags,
                               final TJConnectListener listener) {
        connected = false;
        log("connect");
        post(new Runnable() {
            @Override
            public void run() {
                connected = !TextUtils.isEmpty(sdkKey);
                if (connected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    public static void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }

    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onGetCurrencyBalanceResponseFailure("Not connected");
                    return;
                }
                int earned = balance - reportedBalance;
                reportedBalance = balance;
                listener.onGetCurrencyBalanceResponse(CURRENCY, balance);
                if (earned > 0 && earnedCurrencyListener != null) {
                    earnedCurrencyListener.onEarnedCurrency(CURRENCY, earned);
                }
            }
        });
    }

    /** The stand-in keeps no session to start or stop with the activity. */
    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    static void videoStarted() {
        if (videoListener != null) {
            videoListener.onVideoStart();
        }
    }

    static void videoCompleted() {
        balance++;
        if (videoListener != null) {
            videoListener.onVideoComplete();
        }
    }

    static void log(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
