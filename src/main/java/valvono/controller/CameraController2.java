package valvono.controller;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.parameter.ParametersBuilder;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A capture session on the camera that the fragment opened: it receives the preview frames
 * through {@link #cameraListener}, knows the resolutions and the flash state, and runs the session
 * timer. What happens to each frame is the subclass's.
 */
public abstract class CameraController2 {
    /**
     * Callbacks of the session's owner.
     */
    public interface CameraSessionListener {
        /**
         * The frame taken with flash, as a JPEG.
         */
        void onPreviewFrame(byte[] frame);

        /**
         * Asks the owner to show that the flash frame can't be used.
         */
        void onPreviewFrameReady();

        /**
         * While true no capture is made.
         */
        boolean isCaptureLocked();
    }

    public Camera camera;
    public final CameraListener cameraListener = new CameraAdapter() {
        @Override
        public void onPreviewReady(Camera camera, Picture picture) {
            onFrame(picture.data);
        }
    };
    public SessionTimer sessionTimer;
    public Resolution previewResolution;
    public Resolution pictureResolution;
    public Resolution highResPictureResolution;
    public Resolution outputResolution;
    /**
     * Set when the next suitable frame is to be captured; cleared when it is.
     */
    public final AtomicBoolean captureRequested = new AtomicBoolean(false);
    /**
     * Captures being made; the session is busy while there is one.
     */
    public int activeRequests = 0;
    public int frameCount = 0;
    /**
     * Whether preview frames are analysed for the document.
     */
    public boolean detectionEnabled = false;
    private boolean flashActive = false;
    private final int megapixels;

    protected CameraController2(int megapixels) {
        this.megapixels = megapixels;
    }

    protected abstract void onFrame(byte[] frame);

    /**
     * Reads the camera's resolutions, the first time, and runs the task.
     */
    public void runWhenReady(final Runnable task) {
        if (camera == null || previewResolution != null) {
            task.run();
            return;
        }
        // Applying the camera's parameters once reports them, so the screen learns its sizes.
        camera.createParametersBuilder().build().apply(new CameraAction() {
            @Override
            public void execute(boolean success) {
                Resolution preview = camera.getProperties().getPreviewResolution();
                setResolutions(preview, preview);
                task.run();
            }
        });
    }

    /**
     * Captures are made from preview frames, so the picture resolution is normally the preview's.
     * The output resolution is the picture scaled down to the megapixel limit.
     */
    public void setResolutions(Resolution preview, Resolution picture) {
        previewResolution = preview;
        pictureResolution = picture;
        highResPictureResolution = picture;
        double limit = megapixels * 1000000.0;
        double pixels = (double) picture.width * picture.height;
        double scale = pixels > limit ? Math.sqrt(limit / pixels) : 1.0;
        outputResolution = new Resolution((int) (picture.width * scale), (int) (picture.height * scale));
    }

    /**
     * Sets the flash mode and then runs the action, if any.
     */
    public void setFlashMode(Parameter.FlashMode mode, CameraAction action) {
        flashActive = mode == Parameter.FlashMode.TORCH || mode == Parameter.FlashMode.ON;
        ParametersBuilder builder = camera.createParametersBuilder().setFlashMode(mode).build();
        if (action != null) {
            builder.apply(action);
        } else {
            builder.apply();
        }
    }

    public boolean isFlashActive() {
        return flashActive;
    }

    /**
     * Lets the next suitable frame through as a capture.
     */
    public void resumePreview() {
        captureRequested.set(true);
    }

    public boolean isBusy() {
        return activeRequests > 0;
    }
}
