/*
 * Plays a GIF resource as a loop that is scaled to fit the view and centred in it.
 * setMovieResource decodes the resource and resets the start time. Each onDraw then picks the
 * frame from the time elapsed since the first draw, and asks for another draw while the view is
 * visible, so drawing itself drives the loop.
 */
package com.brirovik.diwalifireworks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A View that plays the GIF resource given to setMovieResource, looping, scaled to fit.
 */
public class GifMovieView extends View {
    private int movieResourceId;
    private Movie movie;
    private long movieStart;
    public GifMovieView(Context context) {
        super(context);
        init();
    }
    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    private void init() {
        // Movie draws only on a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    /**
     * Takes the GIF to play. Where no decoder reads it, decodeStream gives null and the view stays
     * empty.
     */
    public void setMovieResource(int movieResId) {
        movieResourceId = movieResId;
        movie = Movie.decodeStream(getResources().openRawResource(movieResourceId));
        movieStart = 0;
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Zero stands for "not started", so the first draw after a resource is set fixes the
        // loop's start.
        if (movieStart == 0) {
            movieStart = now;
        }
        // A GIF that reports no duration gets 1000 ms, which also keeps the modulo below from
        // dividing by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        // The smaller ratio keeps the whole frame inside the view. For example, a 100x50 GIF in a
        // 400x400 view scales by min(4, 8) = 4, and the offsets in scaled space are (100-100)/2 =
        // 0 and (100-50)/2 = 25.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, (getWidth() / scale - movie.width()) / 2f, (getHeight() / scale - movie.height()) / 2f);
        canvas.restore();
        if (getVisibility() == View.VISIBLE) {
            invalidate();
        }
    }
}
