/*
 * Stacks three children in a FrameLayout: the presenter's video view at the bottom, the control
 * layer over it, and the hidden info pop-up on top, each sized to the parent. A message overlay
 * added later by showOverlay lies above all of them. The remaining methods change that stack on
 * request: fade-ins through animateIn, placing the incent text under the skip text, sizing the
 * video by orientation or aspect ratio, and cleanUp and resetLayout to return it to a plain state.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tellalin.sdk.userinterface.presenter.VideoAdPresenter;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinFeedbackWebView;

/**
 * A player's layout, built in code: the video view given by the presenter, the screen layout
 * with the controls over it, and the info pop-up. It carries the tag "tellalin_tag_player_container_ad":
 * it is the player's container, whose touches the 360 player hands its renderer.
 */
public class TellalinVideoLayout extends FrameLayout {

    private final View tellalinVideoView;
    private final TellalinScreenLayout screenLayout;
    private final TellalinFeedbackWebView tellalinInfoPopupView;
    /**
     * Null until showOverlay runs and again after cleanUp; at most one overlay exists at a time.
     */
    private View overlayView;

    public TellalinVideoLayout(Context context, View videoView) {
        super(context);
        setTag("tellalin_tag_player_container_ad");
        setBackgroundColor(Color.BLACK);
        tellalinVideoView = videoView;
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        screenLayout = new TellalinScreenLayout(context);
        addView(screenLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tellalinInfoPopupView = new TellalinFeedbackWebView(context);
        tellalinInfoPopupView.setTag("tellalin_tag_info_pop_up");
        tellalinInfoPopupView.setVisibility(GONE);
        LayoutParams popupParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A 32dp margin on every side, for example 64px at density 2.
        int margin = (int) (32 * getResources().getDisplayMetrics().density);
        popupParams.setMargins(margin, margin, margin, margin);
        addView(tellalinInfoPopupView, popupParams);
    }

    public View getTellalinVideoView() {
        return tellalinVideoView;
    }

    public TellalinScreenLayout getScreenLayout() {
        return screenLayout;
    }

    public TellalinFeedbackWebView getTellalinInfoPopupView() {
        return tellalinInfoPopupView;
    }

    public View getOverlayView() {
        return overlayView;
    }

    /** Fades the view in over the given milliseconds. */
    public void animateIn(View view, int durationMs) {
        // Only opacity is animated; visibility is left as it is, so a GONE view stays hidden.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(durationMs);
        view.startAnimation(fadeIn);
    }

    public void revealText(TextView textView) {
        animateIn(textView, 300);
    }

    /** Shows the incent text, under the skip text while that shows. */
    public void showIncentText(TextView skipText, TextView incentText) {
        LayoutParams params = (LayoutParams) incentText.getLayoutParams();
        // getHeight() is 0 before the skip text has been laid out, so the incent text then sits at
        // the very top. For example, a visible skip text 42px high puts the incent text 42px
        // lower.
        params.topMargin = skipText.getVisibility() == VISIBLE ? skipText.getHeight() : 0;
        incentText.setLayoutParams(params);
        incentText.setVisibility(VISIBLE);
        revealText(incentText);
    }

    public void hideIncentText(TextView incentText) {
        // Stops any fade still running before the view is hidden.
        incentText.clearAnimation();
        incentText.setVisibility(GONE);
    }

    /** Lays a message over the video; a tap on it goes to the presenter. */
    public void showOverlay(String msg, String vastId, final VideoAdPresenter presenter) {
        if (overlayView != null) {
            // Replaces an earlier overlay rather than stacking a second one.
            removeView(overlayView);
        }
        TextView overlay = new TextView(getContext());
        overlay.setText(msg);
        // The VAST id becomes the tag of the view that onViewClicked receives.
        overlay.setTag(vastId);
        overlay.setTextColor(Color.WHITE);
        overlay.setBackgroundColor(0x80000000);
        overlay.setGravity(Gravity.CENTER);
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onViewClicked(v);
            }
        });
        overlayView = overlay;
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Stops the controls' animations and takes away the pop-up and the overlay. */
    public void cleanUp() {
        // Only the control layer's direct children are cleared; views nested inside them, such as
        // those in the extra-actions LinearLayout, keep their animations.
        for (int i = 0; i < screenLayout.getChildCount(); i++) {
            screenLayout.getChildAt(i).clearAnimation();
        }
        tellalinInfoPopupView.setVisibility(GONE);
        if (overlayView != null) {
            removeView(overlayView);
            overlayView = null;
        }
    }

    /**
     * A full-screen video fills the screen in landscape and the width in portrait; an out-stream
     * video always keeps to the width.
     */
    public void onOrientationChanged(int orientation, boolean isOutStream) {
        // For example, a full-screen ad in landscape gets MATCH_PARENT height; the same ad in
        // portrait, or any out-stream ad, gets WRAP_CONTENT.
        boolean fillHeight = !isOutStream && orientation == Configuration.ORIENTATION_LANDSCAPE;
        tellalinVideoView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                fillHeight ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public View getTellalinPlayerContainer() {
        return this;
    }

    /** The holder of the video view's surface (a SurfaceView: the TellalinVideoView or the 360 player's GLSurfaceView). */
    public SurfaceHolder getTellalinSurfaceholder() {
        // Throws ClassCastException if the view passed to the constructor is not a SurfaceView.
        return ((SurfaceView) tellalinVideoView).getHolder();
    }

    /**
     * A full-screen video fills the layout; an out-stream one keeps to the width at the video's
     * ratio (width / height), while the layout and the ratio are known.
     */
    public void adjustVideoSize(float videoRatio, boolean isOutStream) {
        int height = LayoutParams.MATCH_PARENT;
        // Before layout the width is 0, and a ratio that is zero, negative, NaN or infinite would
        // give a bad height; all of these keep MATCH_PARENT. For example, a 1080px-wide layout
        // with a 16:9 ratio (1.777…) gives 607.5, truncated to a height of 607px.
        if (isOutStream && getWidth() > 0 && videoRatio > 0 && !Float.isInfinite(videoRatio)) {
            height = (int) (getWidth() / videoRatio);
        }
        tellalinVideoView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.CENTER));
    }

    /** Shows the view, fading it in over the given milliseconds. */
    public void showWithAnimation(View view, int durationMs) {
        // Made visible before the animation starts, since a view that is not visible would not
        // show the fade.
        view.setVisibility(VISIBLE);
        animateIn(view, durationMs);
    }

    public void showSkipText(TextView skipText) {
        skipText.setVisibility(VISIBLE);
        revealText(skipText);
    }

    /** The layout as it is after a player's end: no animations, pop-up or overlay, no buffering. */
    public void resetLayout() {
        cleanUp();
        // cleanUp leaves the spinner as it was, so it is hidden separately here.
        screenLayout.getTellalinVideoBufferProgress().setVisibility(GONE);
    }
}
