/*
 * Stands in for the device and the system around the capture screens. It sets camera permission,
 * autofocus, and one camera's facing and orientation through Robolectric shadows, records package
 * broadcasts, and starts the activity the SDK requested. It also tells the preview surface that it
 * exists, builds NV21 preview frames and delivers them through the shadow camera. A test creates a
 * Device before starting a session, calls launch once the SDK has asked for a screen, then
 * alternates frame and idle. Time passes only through idle, which drains the capture's worker
 * loopers before advancing the main looper.
 */
package com.talbetro.vddocumentcapture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

import com.talbetro.camera.one.CameraOneCamera;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvono.capture.DocumentCaptureFragment;

/**
 * Plays the device and the system for the SDK's screens: camera permission, autofocus, one
 * camera, the preview surface, preview frames, and the looper time between them.
 */
public final class Device {
    /**
     * All shadow settings and broadcast registrations go through this application.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers from listen in arrival order; last and frameUntil search it.
     */
    public final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Screen from the latest launch: null before the first launch, and replaced, after the old
     * screen is torn down, on each later launch.
     */
    public ActivityController<? extends Activity> screen;

    public Device(boolean permission, boolean autofocus, int facing) {
        this(permission, autofocus, facing, 0);
    }

    /**
     * A device whose camera sensor is turned by the given degrees (a common phone's back sensor:
     * 90).
     */
    public Device(boolean permission, boolean autofocus, int facing, int orientation) {
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // Passing false reports a device without autofocus to any code that checks the feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, autofocus);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Camera id 0 gets this facing and orientation, e.g. 90 for a back sensor turned a
        // quarter, as on an upright phone.
        ShadowCamera.addCameraInfo(0, info);
    }

    public Device() {
        // Defaults: permission granted, autofocus present, back camera, orientation 0.
        this(true, true, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Records the package broadcasts of these actions in {@link #broadcasts}.
     */
    public void listen(String... actions) {
        // Each call adds a separate receiver, so an action listed in two calls is recorded twice.
        VeridasPackageBroadcastHelper.INSTANCE.register(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, Arrays.asList(actions));
    }

    public Intent last(String action) {
        Intent found = null;
        // Walks the whole list and keeps overwriting the match, so the latest matching broadcast
        // wins; returns null if none arrived.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Starts the activity that the SDK asked the system for, and the preview surface in it.
     */
    public Activity launch() throws Exception {
        // The next start request recorded by the shadow application; if nothing was requested it
        // is null and getComponent throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Ends a still-live previous screen's lifecycle before the new one is built, as when one
        // screen replaces another.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        // Loads the class the intent names; asSubclass throws ClassCastException if it is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, using the intent the SDK
        // sent.
        screen = Robolectric.buildActivity(type, intent).setup();
        // Runs what resuming posted, so the fragment and its surface view exist before
        // createSurface looks them up; the second idle runs what the surface callbacks posted.
        idle(0);
        createSurface();
        idle(0);
        return screen.get();
    }

    /**
     * The capture fragment on the screen, or null.
     */
    public DocumentCaptureFragment fragment() {
        Object fragment = ((FragmentActivity) screen.get()).getSupportFragmentManager()
                .findFragmentById(R.id.vd_document_document_fragment);
        // Anything else in that container, or an empty container, gives null.
        return fragment instanceof DocumentCaptureFragment ? (DocumentCaptureFragment) fragment : null;
    }

    /**
     * The system's part of the SurfaceView: tells its callbacks that the surface exists.
     */
    public void createSurface() {
        SurfaceView view = screen.get().findViewById(R.id.vd_document_surface_view_camera);
        // Screens without the camera surface skip this step, so launch works for any activity.
        if (view != null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            // Iterates over a copy, so a callback can add or remove callbacks without breaking the
            // loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
    }

    /**
     * Lets the given time pass on the main looper, after the capture's worker threads are idle.
     */
    public void idle(long millis) {
        // Worker loopers are looked up only while a screen is live and not finishing; otherwise
        // only the main looper advances.
        DocumentCaptureFragment fragment = screen == null || screen.get().isFinishing() ? null : fragment();
        if (fragment != null && fragment.workerThreads != null && fragment.workerThreads.helpThread != null) {
            // Draining the help and save-image loopers first lets their results post to the main
            // looper before its time passes.
            shadowOf(fragment.workerThreads.helpThread.getLooper()).idle();
            shadowOf(fragment.workerThreads.saveImageThread.getLooper()).idle();
        }
        // With 0 this runs only tasks already due; larger values also fire delayed tasks such as
        // timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A frame of the preview size: a dark background with a light card of the given proportion,
     * centred on the guide with its long side along the guide's, whose short side is the guide's
     * times scale (0 for no card).
     */
    public byte[] documentFrame(double scale, double proportion) {
        DocumentCaptureFragment fragment = fragment();
        // Frames take the camera session's preview resolution, so their size matches what the
        // camera was set to.
        int width = fragment.cameraSession.previewResolution.width;
        int height = fragment.cameraSession.previewResolution.height;
        Rect guide = fragment.getScaledReferenceRect();
        // A guide taller than it is wide means a portrait guide, so the card's long side runs
        // vertically.
        boolean tall = guide.height() > guide.width();
        // Example: a 400x250 guide with scale 1 and proportion 1.585 is not tall, so shortSide is
        // 250, cardHeight 250 and cardWidth (int) 396.25 = 396.
        int shortSide = (int) (Math.min(guide.width(), guide.height()) * scale);
        int cardHeight = tall ? (int) (shortSide * proportion) : shortSide;
        int cardWidth = tall ? shortSide : (int) (shortSide * proportion);
        // Halving with integer division loses a pixel on odd sizes: 396 gives ±198, but 397 would
        // also give a 396-wide card.
        Rect card = new Rect(guide.centerX() - cardWidth / 2, guide.centerY() - cardHeight / 2,
                guide.centerX() + cardWidth / 2, guide.centerY() + cardHeight / 2);
        // NV21 holds a full luma plane plus an interleaved VU plane of half that size: 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Sets the VU plane after the luma to 128, the neutral chroma, so the frame is grey.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma 200 inside the card and 40 outside give the light-on-dark card that tests
                // measure against thresholds of 150 and 80; Rect.contains excludes the right and
                // bottom edges.
                nv21[y * width + x] = (byte) (card.contains(x, y) ? 200 : 40);
            }
        }
        return nv21;
    }

    /**
     * Delivers one preview frame and lets 100 ms pass (some of it real, for the 2-D code search's
     * own thread).
     */
    public void frame(byte[] nv21) throws InterruptedException {
        // Reaches the android.hardware.Camera behind the session; the cast throws if the session's
        // camera is not a CameraOneCamera.
        Camera camera = ((CameraOneCamera) fragment().cameraSession.camera).device;
        // Passes a copy, so whatever the SDK does with the buffer leaves the caller's array intact
        // for reuse, as frameUntil repeats it.
        shadowOf(camera).invokePreviewCallback(nv21.clone());
        Thread.sleep(10);
        idle(100);
    }

    /**
     * Shows the same frame until a broadcast of the action arrives, at most the given count.
     */
    public Intent frameUntil(byte[] nv21, String action, int frames) throws InterruptedException {
        // Only broadcasts that arrive after this point count; earlier ones with the same action
        // are ignored.
        int seen = broadcasts.size();
        // Stops early when the screen is finishing and returns null when the count runs out;
        // frames 0 returns null without showing anything.
        for (int i = 0; i < frames && !screen.get().isFinishing(); i++) {
            frame(nv21);
            for (Intent intent : broadcasts.subList(seen, broadcasts.size())) {
                if (intent.getAction().equals(action)) {
                    return intent;
                }
            }
        }
        return null;
    }
}
