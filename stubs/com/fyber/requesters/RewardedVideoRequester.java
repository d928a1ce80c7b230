// Stand-in for the Fyber SDK: asks for a rewarded video. The answer is posted on the main looper:
// the intent that opens the ad, or a request error before Fyber is started. When the video is
// played to the end, the attached currency requester reports the coins earned.
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.EngagementActivity;
import com.fyber.utils.FyberLogger;

public class RewardedVideoRequester {

    private final RequestCallback callback;
    private VirtualCurrencyRequester virtualCurrencyRequester;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester withVirtualCurrencyRequester(VirtualCurrencyRequester requester) {
        this.virtualCurrencyRequester = requester;
        return this;
    }

    public void request(final Context context) {
        FyberLogger.d("RewardedVideoRequester", "request");
        final VirtualCurrencyRequester currency = virtualCurrencyRequester;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!Fyber.isStarted()) {
                    callback.onRequestError(new RequestError("Fyber has not been started"));
                    return;
                }
                callback.onAdAvailable(EngagementActivity.intentFor(context, new Runnable() {
                    @Override
                    public void run() {
                        VirtualCurrencyRequester.earn(VirtualCurrencyRequester.COINS_PER_VIDEO);
                        if (currency != null) {
                            currency.request();
                        }
                    }
                }));
            }
        });
    }
}
