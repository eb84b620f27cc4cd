/*
 * Base class for open cameras that holds the listener registry its implementations report through.
 * Implementations call notifyListeners for each event. A client registers a listener, sets a
 * preview surface, calls start, and later calls stop. The two rotation getters depend on the
 * degrees passed to the last reorient call.
 */
package com.talbetro.camera;

import android.view.SurfaceView;
import android.view.TextureView;

import com.talbetro.camera.parameter.ParametersBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * An open camera. Every call completes before it returns: listeners hear of it on the calling
 * thread, and then the given action runs. Frames and pictures reach the listeners on the thread on
 * which the camera system delivers them.
 */
public abstract class Camera {

    public static final String LOG_TAG = "Camera";

    public enum Facing {
        FRONT,
        BACK
    }

    /**
     * Why a camera stopped working, as reported to {@link CameraListener#onError}.
     */
    public enum Error {
        /** Another client took the camera. */
        EVICTED,
        /** The camera service died; the camera must be opened again. */
        SERVER_DIED,
        /**
         * Any failure that is neither an eviction nor a dead service.
         */
        UNKNOWN
    }

    /**
     * Copied on write, so that a listener may add or remove listeners while it is being notified.
     */
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Listeners are notified in registration order. Adding the same listener twice gets it
     * notified twice, and remove drops only the first copy.
     */
    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        listeners.remove(listener);
    }

    /**
     * Iterates over the array current when the loop begins, so a listener added during an event
     * hears only later ones. An exception from one listener stops the rest from being notified.
     */
    protected void notifyListeners(Consumer<CameraListener> event) {
        for (CameraListener listener : listeners) {
            event.accept(listener);
        }
    }

    public abstract String getId();

    public abstract void setPreviewSurface(SurfaceView view) throws NoPreviewSurfaceAvailableException;

    public abstract void setPreviewSurface(TextureView view) throws NoPreviewSurfaceAvailableException;

    /**
     * Turns the preview to the display's rotation.
     *
     * @param degrees The display rotation: 0, 90, 180 or 270.
     */
    public abstract void reorient(int degrees);

    /**
     * Clockwise degrees that turn a preview frame upright on the display (as last reoriented).
     */
    public abstract int getSensorRotation();

    /**
     * Clockwise degrees that turn a picture upright on the display (as last reoriented).
     */
    public abstract int getPictureRotation();

    /**
     * Starts the preview on the surface set before and reports onStarted, then runs the action
     * (which may be null).
     */
    public abstract void start(CameraAction action);

    /**
     * Stops the preview and releases the camera, then runs the action (which may be null).
     */
    public abstract void stop(CameraAction action);

    /**
     * Stops and starts the preview again, then runs the action (which may be null).
     */
    public abstract void restartPreview(CameraAction action);

    /**
     * Takes a picture and reports it through onPictureReady.
     */
    public abstract void takePicture();

    public abstract boolean isRecording();

    public abstract void stopMediaRecorder();

    public abstract CameraProperties getProperties();

    /**
     * A builder over this camera's current parameters; its apply() sets them on this camera.
     */
    public abstract ParametersBuilder createParametersBuilder();
}
