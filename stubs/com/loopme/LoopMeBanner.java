// Stand-in for the LoopMe SDK's banner for an app key, shown in the LoopMeBannerView it is bound
// to. load() fills it on the main looper (a load fails for an empty app key); show() makes the
// bound view visible; destroy() takes the view off the screen and ends the banner.
package com.loopme;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.loopme.common.LoopMeError;

public class LoopMeBanner {

    public interface Listener {
        void onLoopMeBannerLoadSuccess(LoopMeBanner banner);

        void onLoopMeBannerLoadFail(LoopMeBanner banner, LoopMeError error);

        void onLoopMeBannerShow(LoopMeBanner banner);

        void onLoopMeBannerHide(LoopMeBanner banner);

        void onLoopMeBannerClicked(LoopMeBanner banner);

        void onLoopMeBannerLeaveApp(LoopMeBanner banner);

        void onLoopMeBannerVideoDidReachEnd(LoopMeBanner banner);

        void onLoopMeBannerExpired(LoopMeBanner banner);
    }

    private final String appKey;
    private final AdController adController = new AdController();
    private Listener listener;
    private LoopMeBannerView view;
    private boolean loaded;
    private boolean destroyed;

    private LoopMeBanner(String appKey) {
        this.appKey = appKey;
    }

    public static LoopMeBanner getInstance(String appKey, Activity activity) {
        return new LoopMeBanner(appKey);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void bindView(LoopMeBannerView view) {
        this.view = view;
    }

    public boolean isViewBinded() {
        return view != null;
    }

    public void load() {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appKey)) {
                    listener.onLoopMeBannerLoadFail(LoopMeBanner.this, new LoopMeError("No app key"));
                } else {
                    loaded = true;
                    listener.onLoopMeBannerLoadSuccess(LoopMeBanner.this);
                }
            }
        });
    }

    public void show() {
        if (loaded && view != null) {
            view.setVisibility(View.VISIBLE);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoopMeBannerShow(LoopMeBanner.this);
                }
            });
        }
    }

    /** No effect here: the stand-in's banner has nothing running to hold. */
    public void pause() {
    }

    /** No effect here, as for pause(). */
    public void resume() {
    }

    public AdController getAdController() {
        return adController;
    }

    public void destroy() {
        destroyed = true;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    private void post(final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    event.run();
                }
            }
        });
    }
}
