// Stand-in for the Fyber SDK: reports the coins the user has earned since the last report (one
// coin for each rewarded video played to the end), posted on the main looper; an error before
// Fyber is started. The stand-in never notifies the user itself.
package com.fyber.requesters;

import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public class VirtualCurrencyRequester {

    static final double COINS_PER_VIDEO = 1;
    private static double unreportedCoins;

    private final VirtualCurrencyCallback callback;

    private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
        this.callback = callback;
    }

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        return new VirtualCurrencyRequester(callback);
    }

    public VirtualCurrencyRequester notifyUserOnReward(boolean notify) {
        return this;
    }

    static synchronized void earn(double coins) {
        unreportedCoins += coins;
    }

    void request() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!Fyber.isStarted()) {
                    callback.onError(new VirtualCurrencyErrorResponse("Fyber has not been started"));
                    return;
                }
                double delta;
                synchronized (VirtualCurrencyRequester.class) {
                    delta = unreportedCoins;
                    unreportedCoins = 0;
                }
                callback.onSuccess(new VirtualCurrencyResponse(delta));
            }
        });
    }
}
