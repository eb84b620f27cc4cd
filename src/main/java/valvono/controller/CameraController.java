/*
 * Frames enter through cameraListener and are dropped until cameraReady is set and runWhenReady
 * has stored the resolutions. After that, the fragment's DocumentState, written under its
 * stateLock, decides what each frame is for. A torch-lit frame is handed once to the session
 * listener, and a frame in an analysing state becomes a capture once per captureRequested. Any
 * other frame may go to detection on the help thread. A capture passes through the fragment's
 * processCapture and onDocumentCaptured, with the torch turned off first where it was lit.
 */
package valvono.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.talbetro.bidicode.BidiCodeManager;
import com.talbetro.bidicode.dependencies.ResourceBidiCodePlacementsProvider;
import com.talbetro.bidicode.dependencies.VDLoggerBidiCodeLogger;
import com.talbetro.bidicode.dependencies.ZXingBidiCodeFinder;
import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.parameter.ParametersBuilder;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import valvono.capture.DocumentCaptureFragment2;
import valvono.capture.DocumentCaptureFragment2.DocumentState;

/**
 * The document capture session on the camera that the fragment opened: it receives the preview
 * frames through {@link #cameraListener}, knows the resolutions and the flash state, and runs the
 * session timer. While searching, each preview frame goes to the document analysis on the help
 * thread and to the 2-D code search; in an analysing state the next frame is captured and handed
 * to the fragment, and the flash frame goes to the session listener. When the configured seconds
 * pass without a capture the host is told.
 */
public class CameraController {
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

    /**
     * Set by the owner; while it is null, runWhenReady runs its task without reading resolutions,
     * and setFlashMode needs it set.
     */
    public Camera camera;
    /**
     * The only way frames come in: each preview picture's bytes go to onFrame on the thread the
     * camera delivers them on.
     */
    public final CameraListener cameraListener = new CameraAdapter() {
        @Override
        public void onPreviewReady(Camera camera, Picture picture) {
            onFrame(picture.data);
        }
    };
    /**
     * Built in the constructor with the configured seconds; when it fires, it sends the
     * time-without-capture broadcast.
     */
    public SessionTimer sessionTimer;
    /**
     * These stay null until setResolutions; until then onFrame drops every frame, so runWhenReady
     * must have run first.
     */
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
    /**
     * Counts only frames that passed onFrame's readiness check, in any state.
     */
    public int frameCount = 0;
    /**
     * Whether preview frames are analysed for the document.
     */
    public boolean detectionEnabled = false;
    /**
     * Follows the last mode requested through setFlashMode, not a value read back from the camera.
     */
    private boolean flashActive = false;
    /**
     * Upper bound, in millions of pixels, that setResolutions fits outputResolution into.
     */
    private final int megapixels;

    /**
     * Given the same frame, size and document list as the document analysis, on every analysed
     * frame.
     */
    public final BidiCodeManager codeScanner = new BidiCodeManager(
            new ZXingBidiCodeFinder(), new ResourceBidiCodePlacementsProvider(), new VDLoggerBidiCodeLogger());
    private final Context context;
    private final CameraSessionListener sessionListener;
    private final DocumentCaptureFragment2<?, ?> fragment;
    /**
     * Shared with the owner, which sets it; frames are dropped while it is false.
     */
    private final AtomicBoolean cameraReady;
    /**
     * Its helpHandler runs the document analysis; while that handler is null, no frame is
     * analysed.
     */
    private final WorkerThreads workerThreads;
    private final int secondsWithoutPicture;
    private final boolean showDocument;
    private final boolean reverseFlash;

    /**
     * The view model and the facing are the fragment's, which the session reads through the
     * fragment itself. useFlash is the reverse's flash choice.
     */
    public CameraController(Configuration configuration, FragmentActivity activity, CameraSessionListener sessionListener,
                            DocumentClassificationViewModel viewModel, DocumentCaptureFragment2<?, ?> fragment,
                            boolean frontFacing, AtomicBoolean cameraReady, boolean useFlash, WorkerThreads workerThreads) {
        // The configuration is read once here, so later changes to these keys don't reach this
        // session.
        this.megapixels = configuration.getInteger("megapixels");
        this.context = activity.getApplicationContext();
        this.sessionListener = sessionListener;
        this.fragment = fragment;
        this.cameraReady = cameraReady;
        this.workerThreads = workerThreads;
        this.secondsWithoutPicture = configuration.getInteger("secondsWithoutPicture");
        this.showDocument = configuration.getBoolean("showdocument");
        this.reverseFlash = useFlash;
        this.sessionTimer = new SessionTimer(secondsWithoutPicture, new Runnable() {
            @Override
            public void run() {
                sendTimeWithoutCapture();
            }
        });
    }

    /**
     * Reads the camera's resolutions, the first time, and runs the task.
     */
    public void runWhenReady(final Runnable task) {
        // A stored previewResolution means the parameters were already read, so later calls skip
        // the camera round trip.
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
                // The task runs inside the camera's callback whatever the success flag says.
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
        // Example with megapixels 2: 1920x1080 has 2,073,600 pixels, over the 2,000,000 limit.
        // Both sides are scaled by sqrt(2,000,000 / 2,073,600), about 0.982, and truncated to
        // 1885x1060. 1280x720 is under the limit and keeps its size.
        double limit = megapixels * 1000000.0;
        double pixels = (double) picture.width * picture.height;
        double scale = pixels > limit ? Math.sqrt(limit / pixels) : 1.0;
        outputResolution = new Resolution((int) (picture.width * scale), (int) (picture.height * scale));
    }

    /**
     * Sets the flash mode and then runs the action, if any.
     */
    public void setFlashMode(Parameter.FlashMode mode, CameraAction action) {
        // Recorded before apply, so isFlashActive reports the new mode while the camera is still
        // applying it; TORCH and ON both count as on.
        flashActive = mode == Parameter.FlashMode.TORCH || mode == Parameter.FlashMode.ON;
        ParametersBuilder builder = camera.createParametersBuilder().setFlashMode(mode).build();
        // With an action, apply runs it once the camera has applied the change, which is how a
        // capture waits for the torch to go off.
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

    private void onFrame(byte[] frame) {
        if (!cameraReady.get() || previewResolution == null) {
            return;
        }
        frameCount++;
        DocumentState state = fragment.getState();
        switch (state) {
            case GENERIC_DOCUMENT_SAVING_FRAME_WITH_FLASH:
                // The frame lit by the torch is handed on once; a retry sets the saving state again.
                setState(DocumentState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH);
                sessionListener.onPreviewFrame(toJpeg(frame));
                break;
            case GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH:
            case GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH:
            case GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH:
                // getAndSet consumes the request atomically, so one request yields at most one
                // capture. A request met while captures are locked is still consumed, so another
                // one is needed.
                if (captureRequested.getAndSet(false) && !sessionListener.isCaptureLocked()) {
                    capture(frame, state);
                }
                break;
            default:
                // Searching and any other state: the frame is analysed only while detection is on
                // and the fragment reports that it is searching.
                if (detectionEnabled && fragment.isSearching()) {
                    analyse(frame, isReverse(state));
                }
        }
    }

    private void analyse(final byte[] frame, boolean reverse) {
        // One frame at a time: while one is queued or being analysed, later frames are dropped,
        // and the code search is skipped for them too.
        if (fragment.frameAnalysisPending || workerThreads.helpHandler == null) {
            return;
        }
        fragment.frameAnalysisPending = true;
        // Copies are taken on this thread, so the worker sees the documents, guide and size as
        // they were when the frame arrived.
        final List<String> documents = new ArrayList<>(fragment.currentDocuments);
        final Rect guide = fragment.getScaledReferenceRect();
        final VDDocumentsDB.CaptureSide side = reverse ? VDDocumentsDB.CaptureSide.REVERSE : VDDocumentsDB.CaptureSide.OBVERSE;
        final int width = previewResolution.width;
        final int height = previewResolution.height;
        workerThreads.helpHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ValiDas.analyzeFrame(context, frame, width, height, documents, side, guide);
                } finally {
                    // The finally clears the flag even when analysis throws; otherwise every later
                    // frame would be dropped.
                    fragment.frameAnalysisPending = false;
                }
            }
        });
        // Called on the frame's thread, right after the analysis is posted, not on the help
        // thread.
        codeScanner.searchBidiCodesInFrame(context, frame, width, height,
                reverse ? BidiCodeManager.REVERSE : BidiCodeManager.OBVERSE, documents);
    }

    /**
     * Encodes the frame, processes it as the capture of the state's type and hands it to the
     * fragment. A plain obverse goes on to the next face through the fragment's capture, unless
     * the flash capture of the obverse follows; a plain reverse is followed by its flash capture
     * when the reverse uses flash.
     */
    private void capture(byte[] frame, DocumentState state) {
        // Reverse types follow the state directly; on the obverse, only the first current document
        // decides between passport and plain obverse.
        final VDEnums.VDCaptureType type;
        if (state == DocumentState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH) {
            type = VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH;
        } else if (state == DocumentState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH) {
            type = VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH;
        } else if (ValiDasDocument.isOfPassportType(fragment.currentDocuments.get(0))) {
            type = VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH;
        } else {
            type = VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH;
        }
        final byte[] image;
        // Counted around processCapture so isBusy sees this capture while it runs; the finally
        // restores the count if it throws.
        activeRequests++;
        try {
            image = fragment.processCapture(toJpeg(frame), type);
        } finally {
            activeRequests--;
        }
        // Stopped on every capture; only the plain obverse branch below starts it again, for the
        // next face.
        sessionTimer.stop();
        CameraAction save = new CameraAction() {
            @Override
            public void execute(boolean success) {
                fragment.onDocumentCaptured(image, type);
            }
        };
        // A plain obverse with flashEnabled false goes through fragment.capture. With flash
        // enabled, and for a passport obverse or a plain reverse, the capture is saved at once in
        // the last branch.
        if (type == VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH && !fragment.flashEnabled) {
            fragment.capture(save);
            sessionTimer.start();
        } else if (type == VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH) {
            // The torch is switched off first, and the capture is handed on only once that change
            // has been applied.
            setFlashMode(Parameter.FlashMode.OFF, save);
        } else {
            save.execute(true);
            // The flash capture of the reverse follows only when flash was chosen for the reverse
            // and there is no preview step.
            if (type == VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH && reverseFlash && !showDocument) {
                captureReverseWithFlash();
            }
        }
    }

    /**
     * Lights the torch and, after giving it 0.5 s as FlashTorchAction does, captures the next frame
     * as the reverse with flash; the torch goes off before that capture is handed on. With the
     * preview step the plain reverse opens the preview instead.
     */
    private void captureReverseWithFlash() {
        // The state changes first so coming frames take the analysing path, but captureRequested
        // stays false until the torch has had its 500 ms, so frames in between are skipped.
        setState(DocumentState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH);
        setFlashMode(Parameter.FlashMode.TORCH, null);
        // new Handler() binds to this thread's Looper, so the calling thread must have one; the
        // request is set on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                captureRequested.set(true);
            }
        }, 500L);
    }

    /**
     * Busy while a capture is being made. With the preview step the session also stays busy after
     * the last capture: it ends when the user accepts the preview.
     */
    public boolean isBusy() {
        return activeRequests > 0 || showDocument;
    }

    private void sendTimeWithoutCapture() {
        DocumentState state = fragment.getState();
        VDEnums.VDCaptureType type;
        // Both reverse analysing states report the plain reverse type; the saving-with-flash state
        // counts as obverse.
        if (isReverse(state)) {
            type = VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH;
        } else if (ValiDasDocument.isOfPassportType(fragment.currentDocuments.get(0))) {
            type = VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH;
        } else {
            type = VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH;
        }
        Intent intent = new Intent("com.veridas.documentCapture.documentFragment.timeWithoutCapture");
        // The host gets the configured seconds and the face type; the type enum travels as a
        // Serializable extra.
        intent.putExtra("com.veridas.documentCapture.documentFragment.timeWithoutCapture.seconds", secondsWithoutPicture);
        intent.putExtra("com.veridas.documentCapture.documentFragment.timeWithoutCapture.type", type);
        VeridasPackageBroadcastHelper.INSTANCE.send(context, intent);
    }

    private static boolean isReverse(DocumentState state) {
        return state == DocumentState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH
                || state == DocumentState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH
                || state == DocumentState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH;
    }

    private void setState(DocumentState newState) {
        // The same lock ScheduleCaptureRunnable holds when it writes the state.
        synchronized (fragment.stateLock) {
            fragment.state = newState;
        }
    }

    /**
     * NV21 preview frame to JPEG, through ARGB pixels.
     */
    private byte[] toJpeg(byte[] nv21) {
        int width = previewResolution.width;
        int height = previewResolution.height;
        // One opaque ARGB int per pixel; the input holds width*height luma bytes followed by half
        // as many interleaved chroma bytes.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                // Each 2x2 block shares one chroma pair: x & ~1 rounds x down to even and y >> 1
                // halves the row. With width 4 and height 2, pixel (3, 1) reads index 8 + 0 + 2 =
                // 10.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                // NV21 stores V before U in each pair, and both are centred on 128.
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                // With luma 100 and u = v = 0, all three channels are 100; v = 100 raises red to
                // 100 + 140.2, rounded to 240.
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90, the form that processCapture and onPreviewFrame receive.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static int clamp(double value) {
        // Rounds, then clamps to a byte: 240.2 gives 240, 300 gives 255 and -12 gives 0.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
