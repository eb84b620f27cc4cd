/*
 * Wraps one opened android.hardware.Camera device and turns its callbacks into CameraListener
 * events. It caches the preview size, preview format and picture size from the device parameters
 * and refreshes them whenever setParameters applies new ones, so each Picture it builds carries a
 * matching size and format. reorient keeps the display orientation and the rotation reported for
 * frames and pictures in step. start begins the preview, restartPreview cycles it and stop
 * releases the device; each tells its listeners first and runs its CameraAction with true last.
 */
package com.talbetro.camera.one;

import android.graphics.ImageFormat;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.view.SurfaceView;
import android.view.TextureView;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraProperties;
import com.talbetro.camera.NoPreviewSurfaceAvailableException;
import com.talbetro.camera.parameter.ParametersBuilder;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.log.Log;

import java.io.IOException;

/**
 * A camera over android.hardware.Camera, opened by {@link CameraOneCameraQuery}. Preview frames
 * and pictures arrive on the looper of the thread that opened the camera (the main looper when
 * that thread has none).
 */
public class CameraOneCamera extends Camera {

    /**
     * The device under this camera, e.g. for a test that plays it (ShadowCamera).
     */
    public final android.hardware.Camera device;
    /**
     * The index passed to android.hardware.Camera.open; getId returns it as a string.
     */
    private final int id;
    /**
     * Facing and sensor orientation, read once when the camera was opened; reorient bases every
     * rotation on them.
     */
    private final CameraInfo info;

    /**
     * Cached so frame and picture callbacks need not read the parameters each time; readParameters
     * keeps these three current.
     */
    private Resolution previewResolution;
    private int previewFormat;
    private Resolution pictureResolution;
    /**
     * Starts at the sensor orientation, which is the rotation for a display at 0 degrees; reorient
     * replaces it.
     */
    private int imageRotation;

    /**
     * Built once so startPreview registers the same callback each time; each frame is paired with
     * the preview size and format cached when it arrives.
     */
    private final android.hardware.Camera.PreviewCallback previewCallback = (data, camera) ->
            notifyListeners(listener -> listener.onPreviewReady(this, new Picture(data, previewResolution, previewFormat)));

    CameraOneCamera(int id, android.hardware.Camera device, CameraInfo info) {
        this.id = id;
        this.device = device;
        this.info = info;
        this.imageRotation = info.orientation;

        // Fills the cache before any frame or picture can arrive, so Pictures made before any
        // setParameters still carry a size.
        readParameters(device.getParameters());
        // Registered here so device errors reach listeners for the camera's whole life, as
        // Camera.Error values.
        device.setErrorCallback((error, camera) -> notifyListeners(listener -> listener.onError(this, toError(error))));
    }

    /**
     * Eviction and server death keep their meaning; any other device code becomes UNKNOWN.
     */
    private static Error toError(int error) {
        switch (error) {
            case android.hardware.Camera.CAMERA_ERROR_EVICTED:
                return Error.EVICTED;
            case android.hardware.Camera.CAMERA_ERROR_SERVER_DIED:
                return Error.SERVER_DIED;
            default:
                return Error.UNKNOWN;
        }
    }

    /**
     * Lets callers pass null when nothing needs to run after the call.
     */
    private static void run(CameraAction action, boolean success) {
        if (action != null) {
            action.execute(success);
        }
    }

    /**
     * Reads the Parameters object passed in rather than the device, so setParameters caches
     * exactly the values it just set.
     */
    private void readParameters(Parameters parameters) {
        previewResolution = Resolution.from(parameters.getPreviewSize());
        previewFormat = parameters.getPreviewFormat();
        pictureResolution = Resolution.from(parameters.getPictureSize());
    }

    /**
     * The callback is set before the device starts so the first frame is delivered; listeners are
     * told only after the device call returns.
     */
    private void startPreview() {
        device.setPreviewCallback(previewCallback);
        device.startPreview();
        notifyListeners(listener -> listener.onPreviewStarted(this));
    }

    /**
     * Clearing the callback first means no frame is delivered after listeners hear that the
     * preview stopped.
     */
    private void stopPreview() {
        device.setPreviewCallback(null);
        device.stopPreview();
        notifyListeners(listener -> listener.onPreviewStopped(this));
    }

    /**
     * The parameters to edit; {@link #setParameters} makes the edits take effect.
     */
    Parameters getParameters() {
        return device.getParameters();
    }

    /**
     * Pushes the edits to the device, then refreshes the cached sizes and format and tells
     * listeners; later frames and pictures use the new sizes.
     */
    void setParameters(Parameters parameters) {
        device.setParameters(parameters);
        readParameters(parameters);
        notifyListeners(listener -> listener.onParametersChanged(this));
    }

    /**
     * The action runs only if setParameters returned, and then always with true.
     */
    void setParametersAndRun(Parameters parameters, CameraAction action) {
        setParameters(parameters);
        run(action, true);
    }

    @Override
    public String getId() {
        // The index as a decimal string, e.g. "0" for the first camera.
        return String.valueOf(id);
    }

    @Override
    public void setPreviewSurface(SurfaceView view) throws NoPreviewSurfaceAvailableException {
        // An IOException from the device is logged and becomes the checked
        // NoPreviewSurfaceAvailableException naming this camera.
        try {
            device.setPreviewDisplay(view.getHolder());
        } catch (IOException exception) {
            Log.e(LOG_TAG, exception.getMessage(), exception);
            throw new NoPreviewSurfaceAvailableException(getId());
        }
    }

    @Override
    public void setPreviewSurface(TextureView view) throws NoPreviewSurfaceAvailableException {
        // Same handling as for a SurfaceView, with the view's SurfaceTexture as the target.
        try {
            device.setPreviewTexture(view.getSurfaceTexture());
        } catch (IOException exception) {
            Log.e(LOG_TAG, exception.getMessage(), exception);
            throw new NoPreviewSurfaceAvailableException(getId());
        }
    }

    /**
     * The display orientation follows Camera.setDisplayOrientation's formula: the front camera's
     * preview is mirrored, so it turns the other way. For example, a back sensor at 90 degrees
     * gives 90 on a display at 0 and 0 on a display at 90; a front sensor at 270 gives 90 and 0.
     */
    @Override
    public void reorient(int degrees) {
        int displayOrientation;

        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // Front sensor: the display degrees are added. E.g. sensor 270 on a display at 90
            // gives (270 + 90) % 360 = 0, and the display orientation (360 - 0) % 360 = 0.
            imageRotation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - imageRotation) % 360;
        } else {
            // Back sensor: adding 360 keeps the result non-negative while degrees is at most the
            // sensor orientation plus 360. E.g. sensor 90 on a display at 180 gives (90 - 180 +
            // 360) % 360 = 270.
            imageRotation = (info.orientation - degrees + 360) % 360;
            displayOrientation = imageRotation;
        }

        // Only the preview on screen is turned; frames and pictures keep the sensor orientation,
        // and callers rotate them by imageRotation.
        device.setDisplayOrientation(displayOrientation);
        notifyListeners(listener -> listener.onReoriented(this));
    }

    /**
     * The same as the picture rotation: the camera sets no rotation on its pictures, so frames and
     * pictures come in the sensor's orientation. E.g. 90 for a back sensor at 90 on a display at 0.
     */
    @Override
    public int getSensorRotation() {
        return imageRotation;
    }

    @Override
    public int getPictureRotation() {
        return imageRotation;
    }

    @Override
    public void start(CameraAction action) {
        // The preview starts first, so listeners get onPreviewStarted before onStarted.
        startPreview();
        notifyListeners(listener -> listener.onStarted(this));
        run(action, true);
    }

    @Override
    public void stop(CameraAction action) {
        // The preview and its frame callback are stopped before release, because the device cannot
        // be used after it; listeners then hear onStopped, then onReleased, and the action runs
        // last.
        stopPreview();
        device.release();
        notifyListeners(listener -> listener.onStopped(this));
        notifyListeners(listener -> listener.onReleased(this));
        run(action, true);
    }

    @Override
    public void restartPreview(CameraAction action) {
        // Stopping clears the frame callback and reports onPreviewStopped; starting registers it
        // again and reports onPreviewStarted.
        stopPreview();
        startPreview();
        run(action, true);
    }

    /**
     * The JPEG arrives through onPictureReady. The device stops the preview for the picture;
     * restartPreview starts it again.
     */
    @Override
    public void takePicture() {
        // Only the JPEG callback is given; shutter and raw callbacks are null. The bytes are
        // paired with the picture size cached when they arrive.
        device.takePicture(null, null, (data, camera) -> notifyListeners(
                listener -> listener.onPictureReady(this, new Picture(data, pictureResolution, ImageFormat.JPEG))));
    }

    /**
     * This library records no video.
     */
    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public void stopMediaRecorder() {
    }

    @Override
    public CameraProperties getProperties() {
        // Built from the cached preview size, i.e. the last one set through setParameters or read
        // at opening.
        return new CameraProperties(previewResolution);
    }

    @Override
    public ParametersBuilder createParametersBuilder() {
        // Each call gives a new builder bound to this camera.
        return new CameraOneParametersBuilder(this);
    }
}
