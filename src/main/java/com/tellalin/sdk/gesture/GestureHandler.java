/*
 * Turns the campaign's gesture on the player view into a playback request to the listener. The
 * caller must call attachTo before init, because init installs a GestureDetector on the attached
 * view and returns early without one. setListener may come before or after init, since the
 * listener is read only when the gesture is made. Gestures other than "tap" and "double_tap" leave
 * the view's touch handling unchanged.
 */
package com.tellalin.sdk.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tellalin.sdk.debugging.Logger;

/**
 * Watches the player's screen for the campaign's gesture ("tap" or "double_tap") and asks the
 * listener for playback when it is made. A campaign without a gesture leaves touches alone.
 */
public class GestureHandler {

    public interface GestureListener {
        void onPlayRequested();
    }

    private View view;
    private GestureListener listener;
    private GestureDetector detector;
    private String gestureInfo;
    private String offerId;

    public void attachTo(View view) {
        this.view = view;
    }

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    public void init(Context context, String gestureInfo, String offerId) {
        this.gestureInfo = gestureInfo;
        this.offerId = offerId;
        // An empty or unknown gesture, or no attached view, installs no touch listener.
        if (view == null || !("tap".equals(gestureInfo) || "double_tap".equals(gestureInfo))) {
            return;
        }
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returns true for every down event, so the view consumes the down and the
                // detector receives the rest of the touch stream, which it needs to recognise
                // taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap is confirmed only after the double-tap timeout passes with no
                // second tap, so with "tap" a quick double tap fires nothing.
                return "tap".equals(GestureHandler.this.gestureInfo) && requestPlay();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return "double_tap".equals(GestureHandler.this.gestureInfo) && requestPlay();
            }
        });
        // Replaces any touch listener the view already had.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    private boolean requestPlay() {
        Logger.d("gesture " + gestureInfo + " on offer " + offerId + ": play requested");
        if (listener != null) {
            listener.onPlayRequested();
        }
        // Reports the gesture as handled even when no listener is set.
        return true;
    }
}
