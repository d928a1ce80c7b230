// Stand-in for the Tapjoy SDK: a named placement. requestContent posts on the main looper
// onRequestSuccess with its content available, then onContentReady; before connect or with an
// empty name it posts onRequestFailure. showContent of ready content posts the show and the
// video's start, then its completion (one coin earned), then the dismiss; content plays once.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private boolean contentAvailable;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /**
     * Any named placement always gets content here without a network request; the real
     * requestContent asks Tapjoy's servers, and onRequestSuccess can arrive with
     * isContentAvailable false when none is served.
     */
    public void requestContent() {
        Tapjoy.log("requestContent " + name);
        post(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.isConnected() || TextUtils.isEmpty(name)) {
                    listener.onRequestFailure(TJPlacement.this, new TJError("Not connected or no placement name"));
                    return;
                }
                contentAvailable = true;
                listener.onRequestSuccess(TJPlacement.this);
                post(new Runnable() {
                    @Override
                    public void run() {
                        contentReady = true;
                        listener.onContentReady(TJPlacement.this);
                    }
                });
            }
        });
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentAvailable = false;
        contentReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onContentShow(TJPlacement.this);
                Tapjoy.videoStarted();
                post(new Runnable() {
                    @Override
                    public void run() {
                        Tapjoy.videoCompleted();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onContentDismiss(TJPlacement.this);
                            }
                        });
                    }
                });
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
