/*
 * Runs a repeating tick on the main looper that collects ad sessions through ViewRegistry, builds
 * a JSON snapshot of the on-screen view tree and hands visible and hidden session ids to a
 * BatchDispatcher. start queues one tick at once, plus a RepeatRunnable that queues another every
 * 200 ms until stop nulls the static handler. Each tick collects, sends hidden ids, walks the tree
 * through a JsonBuilder given this tracker as its ImpressionSink, then clears the registry.
 * Listeners receive the tracked-view count and the tick's duration.
 */
package com.galmetix.sdk.library.core.tracking;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.galmetix.sdk.library.core.builder.BuilderFactory;
import com.galmetix.sdk.library.core.builder.JsonBuilder;
import com.galmetix.sdk.library.core.builder.JsonBuilder.ImpressionSink;
import com.galmetix.sdk.library.core.tracking.tasks.ReportSink;
import com.galmetix.sdk.library.core.utils.JsonUtils;
import com.galmetix.sdk.library.core.utils.TimeUtils;
import com.galmetix.sdk.library.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ImpressionTracker implements ImpressionSink {
    /**
     * Non-null exactly while ticking; RepeatRunnable stops re-posting once stopTimer nulls it.
     */
    private static Handler handler;
    private int viewCount;
    private BuilderFactory builderFactory;
    private ViewRegistry viewRegistry;
    private List<TickListener> listeners;
    private BatchDispatcher dispatcher;
    private double tickStart;
    private static ImpressionTracker instance = new ImpressionTracker();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Runnable tickRunnable = new TickRunnable();
    private static final Runnable repeatRunnable = new RepeatRunnable();


    ImpressionTracker() {
        listeners = new ArrayList<>();
        viewRegistry = new ViewRegistry();
        builderFactory = new BuilderFactory();
        dispatcher = new BatchDispatcher(new ReportSink());
    }

    public static ImpressionTracker getInstance() {
        return instance;
    }


    private void notifyListeners(long elapsed) {
        if (listeners.size() > 0) {
            Iterator<TickListener> iterator = listeners.iterator();

            while (iterator.hasNext()) {
                ImpressionTracker.TickListener listener = iterator.next();
                listener.onTick(viewCount, elapsed);
            }
        }

    }


    private void buildChildren(View rootView, JsonBuilder builder, JSONObject canvas, ViewState rootViewState) {
        // Children are flagged as possibly obstructed only under a PARENT_VIEW, that is, an ad
        // view or one of its ancestors.
        boolean currentViewMightBeObstructed = rootViewState == ViewState.PARENT_VIEW;
        builder.build(rootView, canvas, this, currentViewMightBeObstructed);
    }


    private boolean addRootId(View rootView, JSONObject data) {
        // takeId removes the entry, so each ad view's id is written once per tick. Finding one
        // sets obstructed, so from then on views off the root chain count as OBSTRUCTION_VIEW
        // instead of being skipped.
        String adSessionId = viewRegistry.takeId(rootView);
        boolean foundID = false;
        if (adSessionId != null) {
            JsonUtils.putString(data, adSessionId);
            viewRegistry.setObstructed();
            foundID = true;
        }

        return foundID;
    }


    private void addSessionIds(View rootView, JSONObject data) {
        ArrayList<String> list = viewRegistry.takeLists(rootView);
        if (list != null) {
            JsonUtils.putList(data, list);
        }

    }

    private void runTick() {
        beginTick();
        processViews();
        endTick();
    }


    private void beginTick() {
        viewCount = 0;
        tickStart = TimeUtils.now();
    }

    private void endTick() {
        long elapsed = (long) (TimeUtils.now() - tickStart);
        notifyListeners(elapsed);
    }

    /**
     * The null check keeps repeated start calls from running two tick chains.
     */
    private void startTimer() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            handler.post(tickRunnable);
            handler.postDelayed(repeatRunnable, 200L);
        }
    }


    /**
     * stopTimer removes only this runnable, so a tick it has already queued may still run once.
     */
    private static final class RepeatRunnable implements Runnable {
        @Override
        public void run() {
            if (ImpressionTracker.handler != null) {
                ImpressionTracker.handler.post(ImpressionTracker.tickRunnable);
                ImpressionTracker.handler.postDelayed(this, 200L);
            }

        }
    }

    private static final class TickRunnable implements Runnable {
        @Override
        public void run() {
            ImpressionTracker.getInstance().runTick();
        }
    }

    public void start() {
        startTimer();
    }


    private void stopTimer() {
        if (handler != null) {
            handler.removeCallbacks(repeatRunnable);
            handler = null;
        }

    }

    @Override
    public void trackView(View view, JsonBuilder builder, JSONObject data) {
        if (ViewUtils.isVisible(view)) {
            ViewState viewState = viewRegistry.getViewState(view);
            // UNDERLYING_VIEW, a view off the root chain before any ad view is met this tick, is
            // skipped. An ad view gets its id and its subtree is not walked; any other tracked
            // view gets its session ids and its children. viewCount counts both kinds.
            if (viewState != ViewState.UNDERLYING_VIEW) {

                JSONObject canvas = builder.build(view);
                JsonUtils.merge(data, canvas);
                if (!addRootId(view, canvas)) {
                    addSessionIds(view, canvas);
                    buildChildren(view, builder, canvas, viewState);
                }

                ++viewCount;
            }
        }

    }

    public void reset() {
        stop();
        listeners.clear();

        // The flush is queued on the main looper, so it runs after any tick already queued there.
        mainHandler.post(new Runnable() {
            public void run() {

                ImpressionTracker.this.dispatcher.flush();

            }
        });


    }

    public void stop() {
        stopTimer();
    }


    @VisibleForTesting
    void processViews() {
        viewRegistry.collect();
        double now = TimeUtils.now();

        JsonBuilder builder = builderFactory.createBuilder();
        // Send hidden first
        if (viewRegistry.getHiddenIds().size() > 0) {
            JSONObject canvas = builder.build(null);
            dispatcher.sendHidden(canvas, viewRegistry.getHiddenIds(), now);
        }

        if (viewRegistry.getVisibleIds().size() > 0) {
            JSONObject canvas = builder.build(null);
            // Building from the root as PARENT_VIEW lets top-level children be treated as possible
            // obstructions.
            buildChildren(null, builder, canvas, ViewState.PARENT_VIEW);
            JsonUtils.wrapUp(canvas);
            dispatcher.sendVisible(canvas, viewRegistry.getVisibleIds(), now);
        } else {
            dispatcher.flush();

        }

        // Clearing also resets obstructed, so every tick starts with no ad view met.
        viewRegistry.clear();
    }

    public interface TickListener {
        void onTick(int count, long elapsed);
    }
}
