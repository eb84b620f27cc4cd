/*
 * Runs one document capture session from start to finish inside a Robolectric test, acting as both
 * the device and the user. run() takes the ids, properties and image folder from system
 * properties, fakes the device and starts the capture. It then loops in fixed steps: it launches
 * any activity the session started, tears down one that is finishing, and otherwise lets play()
 * tap a waiting button or push a camera frame. Frames come from frame(), which turns the chosen
 * image into NV21 bytes and caches them per image and preview size. The byte-array delegate
 * callbacks go to report(), which saves each capture and sets obverseDone so later frames come
 * from the second image. VDDocumentCaptureFinished sets finished, which ends the loop.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.VDDocumentCapture;
import com.talbetro.vddocumentcapture.other.VDDocument;
import com.talbetro.vddocumentcapture.other.VDEnums.VDCaptureType;
import com.talbetro.vddocumentcapture.other.VDEnums.VDDocumentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * A host app that runs one capture session under Robolectric and plays the device and the user:
 * camera permission, autofocus, a back camera, the preview surface, preview frames made from the
 * images of a folder (the first by name is the obverse, the second the reverse) and a tap where
 * the flow waits for one. It prints every delegate callback and the result.
 * Run with: mvn -B -q -Pexample test [-Dexample.ids=ES_IDCard_2015] [-Dexample.images=example/images]
 * [-Dexample.properties=screenorientation=landscape,showdocument=true]
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = DocumentCaptureExample.OpenedCamera.class)
public class DocumentCaptureExample {
    /**
     * Upper bound on loop iterations: at STEP's 50 ms of main-looper time each, 1200 steps cover
     * 60 simulated seconds before run() gives up and calls stop.
     */
    private static final int MAX_STEPS = 1200;
    /**
     * Main-looper time advanced per iteration. Each iteration also sleeps 10 ms of real time, so a
     * run that hits the cap takes at least about 12 seconds of wall clock.
     */
    private static final Duration STEP = Duration.ofMillis(50);
    /**
     * Relative to the working directory. run() creates it before any capture is written.
     */
    private static final File OUTPUT = new File("target/example-output");

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * NV21 frames keyed by image path plus preview size, such as "a.png@640x480", so each image is
     * converted once per size. play() clones the cached array before pushing it, so the camera
     * never receives the cached buffer itself.
     */
    private final Map<String, byte[]> frames = new HashMap<>();
    /**
     * Holder callbacks already told surfaceCreated. createSurfaces walks the view tree on every
     * step, and this set makes each callback hear of its surface only once.
     */
    private final Set<SurfaceHolder.Callback> createdSurfaces = new HashSet<>();
    /**
     * Sorted by file path. Index 0 feeds the obverse and index 1 the reverse.
     */
    private List<File> images;
    /**
     * Written by whichever stream callback ran last and printed by report().
     */
    private List<VDDocumentType> lastDocumentTypes;
    /**
     * Becomes true once an obverse capture is reported, which switches play() to the second image.
     */
    private boolean obverseDone = false;
    /**
     * Set by VDDocumentCaptureFinished. The step loop in run() stops as soon as it is true.
     */
    private boolean finished = false;
    /**
     * Counts reported captures and numbers the output files.
     */
    private int received = 0;

    /**
     * The camera shadow, remembering the camera last opened so frames can be pushed into it. Its
     * back sensor shows the frames as the screen shows them: the sensor's orientation is the
     * display's rotation, so each capture comes out as upright as the images.
     */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Written by both open overloads and read by play() on every step. It is null until the
         * library opens a camera.
         */
        static Camera last;

        /**
         * Fills the info from ShadowCamera first. For a back camera it then overwrites orientation
         * with rotation × 90: display rotation 1 gives 90 and rotation 0 gives 0.
         */
        @Implementation
        protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
            ShadowCamera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
                cameraInfo.orientation = windowManager.getDefaultDisplay().getRotation() * 90;
            }
        }

        /**
         * Both open overloads delegate to ShadowCamera and remember the result, so play() finds
         * the camera whichever overload the library calls.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            last = ShadowCamera.open(cameraId);
            return last;
        }

        @Implementation
        protected static Camera open() {
            last = ShadowCamera.open();
            return last;
        }
    }

    /**
     * The stream callbacks only record the document types. The byte-array callbacks count, save
     * and print the image.
     */
    private final VDDocumentCapture.IVDDocumentCapture delegate = new VDDocumentCapture.IVDDocumentCapture() {
        @Override
        public void VDDocumentCaptureFinished(boolean successful) {
            print("VDDocumentCaptureFinished successful=" + successful);
            finished = true;
        }

        @Override
        public void VDDocumentCaptured(ByteArrayInputStream image, VDCaptureType captureType, List<VDDocumentType> documentTypes) {
            lastDocumentTypes = documentTypes;
        }

        @Override
        public void VDDocumentCaptured(byte[] image, VDCaptureType captureType, List<VDDocument> documents) {
            report("VDDocumentCaptured", image, captureType);
        }

        @Override
        public void VDDocumentCutCaptured(ByteArrayInputStream image, VDCaptureType captureType, List<VDDocumentType> documentTypes) {
            lastDocumentTypes = documentTypes;
        }

        @Override
        public void VDDocumentCutCaptured(byte[] image, VDCaptureType captureType, List<VDDocument> documents) {
            report("VDDocumentCutCaptured", image, captureType);
        }

        @Override
        public void VDTimeWithoutPhotoTaken(int seconds, VDCaptureType captureType) {
            print("VDTimeWithoutPhotoTaken seconds=" + seconds + " type=" + captureType);
        }
    };

    /**
     * Sets up the fake device, starts the capture and steps until the session finishes or
     * MAX_STEPS runs out.
     */
    @Test
    public void run() throws Exception {
        // Comma-separated; the default is a single id.
        List<String> ids = Arrays.asList(System.getProperty("example.ids", "ES_IDCard_2015").split(","));
        Map<String, String> properties = new HashMap<>();
        // Takes entries such as "screenorientation=landscape". The key is trimmed but the value is
        // not. An entry with no '=', or with '=' first, is skipped, so an empty property yields an
        // empty map.
        for (String property : System.getProperty("example.properties", "").split(",")) {
            int equals = property.indexOf('=');
            if (equals > 0) {
                properties.put(property.substring(0, equals).trim(), property.substring(equals + 1));
            }
        }
        File folder = new File(System.getProperty("example.images", "example/images"));
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("No image folder " + folder.getAbsolutePath());
        }
        images = new ArrayList<>();
        // Keeps only .png, .jpg and .jpeg names, in any letter case; other files are ignored.
        for (File file : folder.listFiles()) {
            if (file.getName().toLowerCase().matches(".*\\.(png|jpe?g)")) {
                images.add(file);
            }
        }
        // Natural File order, so with a.jpg and b.jpg the obverse frames come from a.jpg.
        images.sort(null);
        OUTPUT.mkdirs();

        // The device: camera permission granted, autofocus, one back camera (its orientation is
        // set as each camera opens, see OpenedCamera).
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, cameraInfo);

        print("start ids=" + ids + " properties=" + properties + " images=" + images);
        // An empty property map is passed as null, not as an empty map.
        VDDocumentCapture.startWithDocumentIDs(delegate, application, ids, properties.isEmpty() ? null : properties);

        // The one activity being driven. It is replaced whenever the session starts another.
        ActivityController<? extends Activity> screen = null;
        for (int step = 0; step < MAX_STEPS && !finished; step++) {
            // Each step picks up at most one newly started activity.
            Intent started = shadowOf(application).getNextStartedActivity();
            if (started != null) {
                screen = launch(started);
            }

            Activity activity = screen == null ? null : screen.get();
            // A finishing activity is taken through pause, stop and destroy so its own teardown
            // runs, and it gets no further play steps.
            if (activity != null && activity.isFinishing()) {
                screen.pause().stop().destroy();
                screen = null;
            } else if (activity != null) {
                play(activity);
            }

            // The camera's worker thread runs in real time; the main looper in steps.
            Thread.sleep(10);
            // Advancing the main looper by STEP lets the flow's posted and delayed callbacks run.
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
        }

        // On timeout the session is stopped explicitly, and the looper is drained so the stop's
        // callbacks run before the summary line.
        if (!finished) {
            print("no result after " + MAX_STEPS + " steps: stop");
            VDDocumentCapture.stop(application);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("received " + received + " images, written to " + OUTPUT);
    }

    /**
     * Starts the activity as the system would, in the orientation its manifest entry fixes.
     */
    private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // The manifest's screenOrientation decides the qualifiers. Any value other than landscape,
        // including unspecified or sensor, is treated as portrait.
        ActivityInfo info = application.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        boolean landscape = info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // Set before the activity is built, so its resources are created in that orientation.
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        print("screen " + intent.getComponent().getShortClassName() + (landscape ? " (landscape)" : " (portrait)"));

        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        // Set before setup(), so the activity's creation already sees the requested orientation.
        controller.get().setRequestedOrientation(info.screenOrientation);
        return controller.setup();
    }

    /**
     * One step of the user and the device: tap what waits for a tap, else create the preview
     * surface and push a frame.
     */
    private void play(Activity activity) throws IOException {
        // An open alert dialog comes first: its positive button is clicked and the step ends. A
        // dialog without a positive button falls through to the screen's own buttons.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            View positive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (positive != null) {
                print("tap: dialog button " + ((android.widget.TextView) positive).getText());
                positive.performClick();
                return;
            }
        }
        // Looked up by name at run time. getIdentifier returns 0 when no such id exists, and tap()
        // treats 0 as absent.
        int shutter = activity.getResources().getIdentifier("vd_document_camera_button_shutter", "id", activity.getPackageName());
        // Clicks the first visible, enabled button in this order, at most one per step. The camera
        // is fed only when none of them is available.
        if (tap(activity, R.id.vd_document_tutorial_button, "tutorial button")
                || tap(activity, R.id.vd_document_preview_accept, "accept the preview")
                || tap(activity, shutter, "shutter button")) {
            return;
        }

        // Runs on every step, so a surface view that appears later still gets its callbacks told.
        createSurfaces(activity.getWindow().getDecorView());
        Camera camera = OpenedCamera.last;
        if (camera != null && shadowOf(camera).isPreviewing() && !images.isEmpty()) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Index 0 before any obverse is reported and 1 after. With a single image, min keeps
            // the index at 0, so that image serves both sides.
            File image = images.get(Math.min(obverseDone ? 1 : 0, images.size() - 1));
            // The frame matches the camera's current preview size; 640x480, for example, gives a
            // 460800-byte array.
            shadowOf(camera).invokePreviewCallback(frame(image, size.width, size.height).clone());
        }
    }

    private boolean tap(Activity activity, int id, String what) {
        // Zero means the id was not found. A view that exists but is hidden or disabled is not
        // tapped.
        View view = id == 0 ? null : activity.findViewById(id);
        if (view != null && view.isShown() && view.isEnabled()) {
            print("tap: " + what);
            view.performClick();
            return true;
        }
        return false;
    }

    /**
     * The system's part of a SurfaceView: tells each new holder callback that the surface exists.
     */
    private void createSurfaces(View view) {
        // Depth-first from the decor view. The callback list is copied, so a callback that changes
        // the list inside surfaceCreated does not disturb the loop.
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (createdSurfaces.add(callback)) {
                    callback.surfaceCreated(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
    }

    /**
     * The image scaled to the preview size as an NV21 frame: luminance in the Y plane, neutral
     * chroma.
     */
    private byte[] frame(File image, int width, int height) throws IOException {
        String key = image + "@" + width + "x" + height;
        byte[] nv21 = frames.get(key);
        if (nv21 == null) {
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Stretches the image to the preview size without keeping its aspect ratio; bilinear
            // interpolation smooths the scaling.
            graphics.drawImage(ImageIO.read(image), 0, 0, width, height, null);
            graphics.dispose();
            // NV21 is a full-size Y plane followed by interleaved V and U at a quarter of the
            // pixels each, so a 4×2 frame takes 8 Y bytes plus 4 chroma bytes.
            nv21 = new byte[width * height * 3 / 2];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = scaled.getRGB(x, y);
                    // Luma from the weights 0.299, 0.587 and 0.114 in integer thousandths. Pure
                    // red (255,0,0) gives 299×255/1000 = 76, and white gives 255, stored as byte
                    // -1 and read back unsigned.
                    nv21[y * width + x] = (byte) ((299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000);
                }
            }
            // Every chroma byte is 128, meaning no colour, so the frame is grey.
            Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
            frames.put(key, nv21);
        }
        return nv21;
    }

    /**
     * A file such as "01-VDDocumentCaptured-<type>.jpg" is written per capture. A failed write is
     * printed, and the run continues.
     */
    private void report(String kind, byte[] image, VDCaptureType captureType) {
        received++;
        // Any capture type whose name starts with VD_OBVERSE counts, so from then on play() feeds
        // the second image.
        if (captureType.name().startsWith("VD_OBVERSE")) {
            obverseDone = true;
        }
        File file = new File(OUTPUT, String.format("%02d-%s-%s.jpg", received, kind, captureType));
        try {
            Files.write(file.toPath(), image);
        } catch (IOException e) {
            print("could not write " + file + ": " + e);
        }
        print(kind + " type=" + captureType + " documents=" + lastDocumentTypes + " bytes=" + image.length + " file=" + file);
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
