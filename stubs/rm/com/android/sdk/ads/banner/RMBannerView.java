// Stand-in for the RevMob SDK's banner view: a plain View. show() makes it visible and reports it
// displayed; release() takes it off the screen.
package rm.com.android.sdk.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import rm.com.android.sdk.RmListener;

/**
 * A plain View here that draws nothing, unlike RevMob's banner, which shows an ad.
 */
public class RMBannerView extends View {

    private final RmListener.Get listener;

    public RMBannerView(Context context, RmListener.Get listener) {
        super(context);
        this.listener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRmAdDisplayed();
            }
        });
    }

    public void release() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
