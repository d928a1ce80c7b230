// Stand-in for the Fyber SDK: asks for an interstitial. The answer is posted on the main looper:
// the intent that opens the ad, or a request error before Fyber is started.
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.EngagementActivity;
import com.fyber.utils.FyberLogger;

public class InterstitialRequester {

    private final RequestCallback callback;

    private InterstitialRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static InterstitialRequester create(RequestCallback callback) {
        return new InterstitialRequester(callback);
    }

    public void request(final Context context) {
        FyberLogger.d("InterstitialRequester", "request");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Fyber.isStarted()) {
                    callback.onAdAvailable(EngagementActivity.intentFor(context, null));
                } else {
                    callback.onRequestError(new RequestError("Fyber has not been started"));
                }
            }
        });
    }
}
