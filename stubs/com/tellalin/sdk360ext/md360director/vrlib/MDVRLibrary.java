// Stand-in for the 360-video renderer's library: it draws nothing. It hands the player a Surface to
// play into, keeps the hotspots added, and passes a tap on the player to the hotspot under it.
package com.tellalin.sdk360ext.md360director.vrlib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;

import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.IMDHotspot;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.MDHotspotPlugin;
import com.tellalin.sdk360ext.md360director.vrlib.texture.MD360BitmapTexture;

import java.util.ArrayList;
import java.util.List;

public class MDVRLibrary {

    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    public interface INotSupportCallback {
        void onNotSupport(int mode);
    }

    public interface IBitmapProvider {
        void onProvideBitmap(MD360BitmapTexture.Callback callback);
    }

    public interface ITouchPickListener {
        void onHotspotHit(IMDHotspot hitHotspot, MDRay ray);
    }

    /** Interactive modes 1 (motion) and 3 (motion with touch) turn the view with the device's rotation sensor. */
    private static final int MOTION = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GLSurfaceView glSurfaceView;
    private final IOnSurfaceReadyCallback surfaceReadyCallback;
    private final MD360Director director;
    private final List<MDHotspotPlugin> hotspots = new ArrayList<>();
    private Surface surface;
    private int textureWidth;
    private int textureHeight;
    private boolean destroyed;

    private MDVRLibrary(Builder builder, GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        surfaceReadyCallback = builder.surfaceReadyCallback;
        director = builder.directorFactory != null
                ? builder.directorFactory.createDirector(0) : MD360Director.builder().build();
        SensorManager sensors = (SensorManager) builder.context.getSystemService(Context.SENSOR_SERVICE);
        if ((builder.interactiveMode & MOTION) != 0 && builder.notSupportCallback != null
                && (sensors == null || sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null)) {
            builder.notSupportCallback.onNotSupport(builder.interactiveMode);
        }
        // The video's surface is ready once the view is up, after the caller has its player.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && surfaceReadyCallback != null) {
                    surface = new Surface(new SurfaceTexture(0));
                    surfaceReadyCallback.onSurfaceReady(surface);
                }
            }
        });
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** The player behind the surface has changed: it is handed the surface again. */
    public void notifyPlayerChanged() {
        if (surface != null && !destroyed) {
            surfaceReadyCallback.onSurfaceReady(surface);
        }
    }

    public void onTextureResize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
    }

    public void addPlugin(MDHotspotPlugin plugin) {
        hotspots.add(plugin);
    }

    /** A tap (its ACTION_UP) reaches the hotspot under it, the last added first. */
    public void forceTouchEvent(MotionEvent event) {
        if (destroyed || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return;
        }
        MDRay ray = new MDRay(event.getX(), event.getY());
        float density = glSurfaceView.getResources().getDisplayMetrics().density;
        for (int i = hotspots.size() - 1; i >= 0; i--) {
            MDHotspotPlugin hotspot = hotspots.get(i);
            if (hotspot.hit(ray, density)) {
                if (hotspot.getClickListener() != null) {
                    hotspot.getClickListener().onHotspotHit(hotspot, ray);
                }
                return;
            }
        }
    }

    // Nothing is drawn and no sensor is listened to, so pausing, resuming and turning have nothing to do.

    public void onPause(Context context) {
    }

    public void onResume(Context context) {
    }

    public void onOrientationChanged(Context context) {
    }

    public void onDestroy() {
        destroyed = true;
        hotspots.clear();
        if (surface != null) {
            surface.release();
        }
    }

    public static class Builder {

        private final Context context;
        private int displayMode;
        private int interactiveMode;
        private IOnSurfaceReadyCallback surfaceReadyCallback;
        private INotSupportCallback notSupportCallback;
        private MD360DirectorFactory directorFactory;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder displayMode(int displayMode) {
            this.displayMode = displayMode;
            return this;
        }

        public Builder interactiveMode(int interactiveMode) {
            this.interactiveMode = interactiveMode;
            return this;
        }

        public Builder asVideo(IOnSurfaceReadyCallback callback) {
            surfaceReadyCallback = callback;
            return this;
        }

        public Builder ifNotSupport(INotSupportCallback callback) {
            notSupportCallback = callback;
            return this;
        }

        public Builder directorFactory(MD360DirectorFactory factory) {
            directorFactory = factory;
            return this;
        }

        public MDVRLibrary build(GLSurfaceView glSurfaceView) {
            return new MDVRLibrary(this, glSurfaceView);
        }
    }
}
