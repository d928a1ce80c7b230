/*
 * Draws a pause sign or a play triangle chosen by its state, and forwards each tap with that state
 * to the PlaybackControl. The button never changes its own state on a tap, so the control must
 * call setState, which triggers a redraw.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * The player's play button. Its state is what a tap does: 1 while playing (shows pause), 2 while
 * paused (shows play), 3 before the first start (shows a large play). A tap hands the state to the
 * PlaybackControl, which acts and sets the next state.
 */
public class TellalinCustomPlayButton extends View {

    public interface PlaybackControl {
        void onPlaybackAction(int state);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private PlaybackControl playbackControl;
    /**
     * Starts at 3, the large play shown before the first start.
     */
    private int state = 3;

    public TellalinCustomPlayButton(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackControl != null) {
                    // With no control set, taps do nothing.
                    playbackControl.onPlaybackAction(state);
                }
            }
        });
    }

    public void setPlaybackControl(PlaybackControl playbackControl) {
        this.playbackControl = playbackControl;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Two bars from 20% to 80% of the height, at 25%–42% and at 58%–75% of the width.
        if (state == 1) {
            canvas.drawRect(w * 0.25f, h * 0.2f, w * 0.42f, h * 0.8f, paint);
            canvas.drawRect(w * 0.58f, h * 0.2f, w * 0.75f, h * 0.8f, paint);
        } else {
            // Every state other than 1 draws a triangle. With inset 0.1 (state 3) its corners are
            // (0.2w, 0.1h), (0.9w, 0.5h), (0.2w, 0.9h); with 0.2 they are (0.3w, 0.2h), (0.8w,
            // 0.5h), (0.3w, 0.8h).
            float inset = state == 3 ? 0.1f : 0.2f;
            // The one Path is reused across draws, so it is cleared before each new triangle.
            path.reset();
            path.moveTo(w * (inset + 0.1f), h * inset);
            path.lineTo(w * (1 - inset), h * 0.5f);
            path.lineTo(w * (inset + 0.1f), h * (1 - inset));
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
