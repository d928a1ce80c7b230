/*
 * Builds every control once in the constructor through add(), which tags the view and adds it to
 * this FrameLayout with its size and gravity. Children draw in the order they are added, so later
 * controls such as the replay image, the video progress bar and the 360 mark lie over earlier
 * ones. Sizes given in dp are turned into pixels by dp(), and afterwards the players show, hide
 * and fill the controls.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * The controls laid over the player's video, built in code. Each view carries the tag by which
 * the presenters name it (e.g. "tellalin_tag_skip_button"); the players reach them through the
 * getters.
 */
public class TellalinScreenLayout extends FrameLayout {

    private final LinearLayout tellalinVideoAction;
    private final TextView tellalinClickThroughView;
    private final TextView tellalinBrandingButton;
    private final ProgressBar tellalinVideoBufferProgress;
    private final TextView tellalinIdleText;
    private final ImageButton imgBtnTriggerInfoPopUp;
    private final ProgressBar tellalinVideoProgressBar;
    private final TextView tellalinSkipButton;
    private final TextView tellalinSkipText;
    private final TextView tellalinIncentText;
    private final ToggleButton tellalinAudioStateButton;
    private final TellalinCustomPlayButton osPlayButton;
    private final ImageView imgViewReplay;
    private final ImageView imgIcon360;

    public TellalinScreenLayout(Context context) {
        super(context);
        // Buffering spinner, 48dp square in the centre; it is visible from the start.
        tellalinVideoBufferProgress = add(new ProgressBar(context), "tellalin_tag_buffer_progress_bar",
                dp(48), dp(48), Gravity.CENTER);
        // Hidden until a player shows it.
        tellalinIdleText = add(text(context, null), "tellalin_tag_device_idle", Gravity.CENTER);
        tellalinIdleText.setVisibility(GONE);
        tellalinBrandingButton = add(text(context, null), "tellalin_tag_branding_button", Gravity.TOP | Gravity.START);
        // Info button: a white dot on a transparent background, 32dp square in the bottom end
        // corner.
        imgBtnTriggerInfoPopUp = add(new ImageButton(context), "tellalin_tag_trigger_info_button",
                dp(32), dp(32), Gravity.BOTTOM | Gravity.END);
        imgBtnTriggerInfoPopUp.setImageDrawable(dot(Color.WHITE));
        imgBtnTriggerInfoPopUp.setBackgroundColor(Color.TRANSPARENT);
        // The skip button, skip text and incent text all share the top end corner;
        // TellalinVideoLayout.showIncentText moves the incent text down by the skip text's height
        // so the two do not overlap.
        tellalinSkipButton = add(text(context, "Skip"), "tellalin_tag_skip_button", Gravity.TOP | Gravity.END);
        tellalinSkipText = add(text(context, null), "tellalin_tag_skip_text", Gravity.TOP | Gravity.END);
        tellalinIncentText = add(text(context, null), "tellalin_tag_incent_text", Gravity.TOP | Gravity.END);
        tellalinVideoAction = add(new LinearLayout(context), "tellalin_tag_extra_actions",
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tellalinClickThroughView = add(text(context, "Learn more"), "tellalin_tag_clickthrough_button",
                Gravity.CENTER_VERTICAL | Gravity.END);
        // Play button, 40dp square in the bottom start corner.
        osPlayButton = add(new TellalinCustomPlayButton(context), "tellalin_tag_os_play_image",
                dp(40), dp(40), Gravity.BOTTOM | Gravity.START);
        tellalinAudioStateButton = add(new ToggleButton(context), "tellalin_tag_mute_button",
                Gravity.BOTTOM | Gravity.START);
        ((LayoutParams) tellalinAudioStateButton.getLayoutParams()).leftMargin = dp(48);
        tellalinAudioStateButton.setTextOn("Sound on");
        tellalinAudioStateButton.setTextOff("Muted");
        // Starts checked, so the toggle first reads "Sound on".
        tellalinAudioStateButton.setChecked(true);
        // The replay image gets a null tag, so it is reached only through getImgViewReplay(); it
        // starts hidden.
        imgViewReplay = add(new ImageView(context), null, dp(64), dp(64), Gravity.CENTER);
        imgViewReplay.setImageDrawable(dot(Color.LTGRAY));
        imgViewReplay.setVisibility(GONE);
        // Thin horizontal bar across the whole bottom edge, 4dp high.
        tellalinVideoProgressBar = add(new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal),
                "tellalin_tag_video_progress_bar", LayoutParams.MATCH_PARENT, dp(4), Gravity.BOTTOM);
        // Progress set on this bar is out of 100, so a caller sets 50 for half.
        tellalinVideoProgressBar.setMax(100);
        // The mark of a 360 video, shown by the 360 player.
        imgIcon360 = add(new ImageView(context), "tellalin_tag_360_icon", dp(24), dp(24), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        imgIcon360.setImageDrawable(dot(Color.CYAN));
        imgIcon360.setVisibility(GONE);
    }

    private <V extends View> V add(V view, String tag, int gravity) {
        // Wrap-content overload for controls that size themselves.
        return add(view, tag, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
    }

    private <V extends View> V add(V view, String tag, int width, int height, int gravity) {
        // The tag is how the presenters find the view; a null tag leaves the view untagged.
        view.setTag(tag);
        addView(view, new LayoutParams(width, height, gravity));
        return view;
    }

    private static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        // A null text leaves the view empty until a player fills it.
        view.setText(text);
        return view;
    }

    private static ShapeDrawable dot(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }

    private int dp(int dp) {
        // The cast truncates toward zero: 48dp at density 2.625 gives 126px, while 33dp gives
        // 86.625 and so 86px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public LinearLayout getTellalinVideoAction() {
        return tellalinVideoAction;
    }

    public TextView getTellalinClickThroughView() {
        return tellalinClickThroughView;
    }

    public TextView getTellalinBrandingButton() {
        return tellalinBrandingButton;
    }

    public ProgressBar getTellalinVideoBufferProgress() {
        return tellalinVideoBufferProgress;
    }

    public TextView getTellalinIdleText() {
        return tellalinIdleText;
    }

    public ImageButton getImgBtnTriggerInfoPopUp() {
        return imgBtnTriggerInfoPopUp;
    }

    public ProgressBar getTellalinVideoProgressBar() {
        return tellalinVideoProgressBar;
    }

    public TextView getTellalinSkipButton() {
        return tellalinSkipButton;
    }

    public TextView getTellalinSkipText() {
        return tellalinSkipText;
    }

    public TextView getTellalinIncentText() {
        return tellalinIncentText;
    }

    public ToggleButton getTellalinAudioStateButton() {
        return tellalinAudioStateButton;
    }

    public TellalinCustomPlayButton getOSPlayButton() {
        return osPlayButton;
    }

    public ImageView getImgViewReplay() {
        return imgViewReplay;
    }

    public ImageView getImgIcon360() {
        return imgIcon360;
    }
}
