/*
 * Opens a camera for capture only after three conditions hold: the required hardware features are
 * present, the capture permissions are granted, and a preview surface exists. Lifecycle callbacks
 * drive the sequence. On resume the hardware is checked, a met result checks permissions, a
 * granted result tries to start the camera, and each surface callback also tries to start it.
 * startCameraWhenReady serializes starts, opens the camera through a query, forwards its events to
 * the subclass listener, attaches the preview and starts it. Pausing stops the camera and resets
 * the flags, and stopping detaches the surface and internal listeners.
 */
package com.talbetro.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraException;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.CameraProperties;
import com.talbetro.camera.CameraQuery;
import com.talbetro.camera.CameraQueryFactory;
import com.talbetro.camera.CameraSystemFactory;
import com.talbetro.camera.NoPreviewSurfaceAvailableException;
import com.talbetro.camera.one.CameraOneCameraSystemFactory;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.display.DisplayUtils;
import com.talbetro.fragment.permission.CapturePermissionAdapter;
import com.talbetro.fragment.permission.CapturePermissionDialogListener;
import com.talbetro.fragment.permission.CapturePermissionListener;
import com.talbetro.fragment.requirement.HardwareRequirementAdapter;
import com.talbetro.fragment.requirement.HardwareRequirementListener;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.log.Log;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.view.surface.DualExecuteSurfaceTextureListener;
import com.talbetro.view.surface.SurfaceHolderAdapter;
import com.talbetro.view.surface.SurfaceTextureAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the permissions, request code, dialog builder and texts, camera listener and
 * query arguments. They also override getPreviewSurface with a SurfaceView or TextureView, because
 * the default null preview makes every open attempt fail.
 */
public abstract class DasCaptureFragment<C extends Configuration, V extends DasViewModel<C>> extends DasFragment<C, V> {

    private static final String LOG_TAG = DasCaptureFragment.class.getSimpleName();

    /**
     * Logged whenever the preview view is neither a SurfaceView nor a TextureView.
     */
    private static final String NO_PREVIEW_SURFACE_AVAILABLE = "No preview surface available for camera, the camera will not work.";

    ///// Fields /////

    protected Camera camera;

    /**
     * Stays null until the first onParametersChanged event from an opened camera runs
     * updateCorrectedDisplaySizes.
     */
    private Point correctedDisplaySize;

    private Point correctedDisplaySizeWithoutBar;

    /**
     * This is one of the three readiness flags that startCameraWhenReady checks, along with the
     * hardware and surface flags. Callbacks set them from different places, so they are atomic.
     */
    private final AtomicBoolean permissionsGranted = new AtomicBoolean(false);

    private final AtomicBoolean hardwareRequirementsMet = new AtomicBoolean(false);

    /**
     * Set by the preview surface callbacks and cleared in onStopped, so a restart after onStart
     * waits for a fresh surface callback.
     */
    private final AtomicBoolean surfaceAvailable = new AtomicBoolean(false);

    private SurfaceHolder.Callback surfaceCallbackListener;

    /**
     * Only one of this and surfaceCallbackListener is non-null at a time, depending on the preview
     * view type. destroyPreviewSurfaceListeners clears whichever was set.
     */
    private DualExecuteSurfaceTextureListener dualExecuteSurfaceTextureListener;

    private final List<CapturePermissionListener> capturePermissionListenerList = new ArrayList<>();

    private final List<HardwareRequirementListener> hardwareRequirementListenerList = new ArrayList<>();

    /**
     * Held for the whole of startCameraWhenReady, so concurrent triggers from surface and
     * permission callbacks cannot both see no camera and open two.
     */
    private final Object cameraInitializationMonitor = new Object();

    ///// Dialogs /////

    private AlertDialog permissionDialog = null;

    ///// Behavior /////

    private final FragmentLifecycleListener lifecycleListener = new FragmentLifecycleAdapter() {

        // stopCamera runs before the flags are reset because stopCameraWithAction only stops when
        // the permission flag is still true. Resetting first would leave the camera running.
        // Clearing both flags makes the next resume repeat the hardware and permission checks.
        @Override
        public void onAfterPaused(final DasFragment fragment) {
            stopCamera();

            hardwareRequirementsMet.set(false);
            permissionsGranted.set(false);
        }

        // This starts the chain checkHardwareRequirements -> onHardwareRequirementsMet ->
        // assertPermissions -> onCapturePermissionsGranted -> tryStartCamera.
        @Override
        public void onBeforeResumed(final DasFragment fragment) {
            checkHardwareRequirements();
        }

        @Override
        public void onDestroyed(final DasFragment fragment) {
            dismissPermissionDialog();
        }

        @Override
        public void onStarted(final DasFragment fragment) {
            // The internal listeners are registered before the surface listeners are attached, so
            // a surface callback arriving right away finds the chain in place.
            addCapturePermissionListener(capturePermissionListener);
            addHardwareRequirementListener(hardwareRequirementListener);

            try {
                initializePreviewSurfaceListeners();
            } catch (CameraException exception) {
                // Failure is reported rather than rethrown, so the fragment still starts, but no
                // surface flag can ever become true.
                Log.e(LOG_TAG, exception.getMessage(), exception);

                notifyException(exception);
            }
        }

        @Override
        public void onStopped(final DasFragment fragment) {
            // The dialog is only hidden and cancelled here, and the reference is kept. The
            // reference is released in onDestroyed.
            hidePermissionDialog();

            destroyPreviewSurfaceListeners();
            // The surface flag is cleared explicitly because detaching the listeners means no
            // destroy callback will arrive to clear it.
            markSurfaceUnavailable();

            removeHardwareRequirementListener(hardwareRequirementListener);
            removeCapturePermissionListener(capturePermissionListener);
        }
    };

    private CapturePermissionListener capturePermissionListener = new CapturePermissionAdapter() {

        @Override
        public void onCapturePermissionsDenied(final Object source) {
            // This only records the denial and does not stop an open camera.
            permissionsGranted.set(false);
        }

        @Override
        public void onCapturePermissionsGranted(final Object source) {
            // The flag is set before tryStartCamera because startCameraWhenReady reads it under
            // the monitor.
            permissionsGranted.set(true);

            tryStartCamera();
        }
    };

    HardwareRequirementListener hardwareRequirementListener = new HardwareRequirementAdapter() {

        @Override
        public void onHardwareRequirementsMet(final Object object) {
            // The flag stays true until the next pause, and checkHardwareRequirements skips its
            // feature loop while it is true.
            hardwareRequirementsMet.set(true);

            assertPermissions();
        }
    };

    ///// Initialization /////

    public DasCaptureFragment() {
        // Registered at construction so the lifecycle callbacks are in place before the fragment
        // starts.
        addLifecycleListener(lifecycleListener);
    }

    ///// Methods /////

    private void applyPreviewSurface(final Camera camera) throws NoPreviewSurfaceAvailableException {
        // Called from openCamera, where the NullPointerException from a null view is caught as a
        // RuntimeException and wrapped in a CameraException.
        final View previewSurface = getPreviewSurface();

        Objects.requireNonNull(previewSurface, "Preview surface cannot be null.");

        if (previewSurface instanceof SurfaceView) {
            camera.setPreviewSurface((SurfaceView) previewSurface);
        } else if (previewSurface instanceof TextureView) {
            camera.setPreviewSurface((TextureView) previewSurface);
        } else {
            Log.e(LOG_TAG, NO_PREVIEW_SURFACE_AVAILABLE);

            throw new NoPreviewSurfaceAvailableException(camera.getId());
        }
    }

    /**
     * Both branches notify listeners. A full grant reaches capturePermissionListener and starts
     * the camera. A denial clears the flag first, then shows the rationale dialog if the system
     * asks for one; otherwise it requests the permissions directly.
     */
    private void assertPermissions() {
        if (permissionsGranted()) {
            notifyCapturePermissionsGranted(this);
        } else {
            notifyCapturePermissionsDenied(this);

            final String[] permissions = getCapturePermissions();

            if (shouldShowPermissionRationale(permissions)) {
                showPermissionDialog();
            } else {
                requestPermissions(permissions, getCapturePermissionRequestCode());
            }
        }
    }

    /**
     * This mirrors initializePreviewSurfaceListeners: it uses the same view type test to decide
     * which listener to detach and null.
     */
    private void destroyPreviewSurfaceListeners() {
        final View previewSurface = getPreviewSurface();

        if (previewSurface instanceof SurfaceView) {
            ((SurfaceView) previewSurface).getHolder().removeCallback(surfaceCallbackListener);
            surfaceCallbackListener = null;
        } else if (previewSurface instanceof TextureView) {
            // The fragment's inner listener is cleared before the view's listener is removed, so
            // no late texture callback reaches markSurfaceAvailable.
            dualExecuteSurfaceTextureListener.setFragmentSurfaceTextureListener(null);
            ((TextureView) previewSurface).setSurfaceTextureListener(null);
            dualExecuteSurfaceTextureListener = null;
        }
    }

    /**
     * Each view type gets callbacks that set or clear the surface flag. Every "available" or
     * "changed" event also calls tryStartCamera, which opens the camera the first time and only
     * reorients it once it is open.
     */
    private void initializePreviewSurfaceListeners() throws NoPreviewSurfaceAvailableException {
        final View previewSurface = getPreviewSurface();

        Objects.requireNonNull(previewSurface, "Preview surface cannot be null.");

        if (previewSurface instanceof SurfaceView) {
            surfaceCallbackListener = new SurfaceHolderAdapter() {

                @Override
                public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
                    markSurfaceAvailable();
                }

                @Override
                public void surfaceCreated(final SurfaceHolder holder) {
                    markSurfaceAvailable();
                }

                @Override
                public void surfaceDestroyed(final SurfaceHolder holder) {
                    markSurfaceUnavailable();
                }
            };

            ((SurfaceView) previewSurface).getHolder().addCallback(surfaceCallbackListener);
        } else if (previewSurface instanceof TextureView) {
            // The dual listener holds the fragment's callbacks as one of its targets, and the dual
            // listener is what gets attached to the TextureView.
            dualExecuteSurfaceTextureListener = new DualExecuteSurfaceTextureListener();
            dualExecuteSurfaceTextureListener.setFragmentSurfaceTextureListener(new SurfaceTextureAdapter() {

                @Override
                public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
                    markSurfaceAvailable();
                }

                @Override
                public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
                    markSurfaceUnavailable();

                    // Returning true tells the TextureView to release the SurfaceTexture itself
                    // after this callback.
                    return true;
                }

                @Override
                public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
                    markSurfaceAvailable();
                }
            });

            ((TextureView) previewSurface).setSurfaceTextureListener(dualExecuteSurfaceTextureListener);
        } else {
            Log.e(LOG_TAG, NO_PREVIEW_SURFACE_AVAILABLE);

            // No camera is open yet when the fragment starts.
            throw new NoPreviewSurfaceAvailableException(camera != null ? camera.getId() : null);
        }
    }

    /**
     * Checks permissions in order and stops at the first denied one, notifying per permission
     * along the way. For example, with [A, B] where B is denied, A gets a granted notice, B gets a
     * denied notice, and the result is false.
     */
    private boolean permissionsGranted() {
        final FragmentActivity activity = getActivity();
        final String[] permissions = getCapturePermissions();

        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                notifyCapturePermissionDenied(this, permission);

                return false;
            }

            notifyCapturePermissionGranted(this, permission);
        }

        return true;
    }

    private void reorientCamera(final Camera camera) {
        // The rotation is read before the null check, so it is computed even when no camera is
        // open.
        final int degrees = getDisplayRotationDegrees();

        if (hasCamera(camera)) {
            camera.reorient(degrees);
        }
    }

    ///// API /////

    protected void checkHardwareRequirements() {
        // A null feature list, or a flag already set since the last pause, skips the loop and
        // reports all requirements met.
        final String[] features = getHardwareRequirements();

        if (!hardwareRequirementsMet.get() && features != null) {
            final PackageManager manager = getActivity().getPackageManager();
            boolean allRequirementsMet = true;

            // Every feature is checked and reported individually, even after one fails. For
            // example, with two features where the first is missing, both get a notice before the
            // aggregate failure.
            for (final String feature : features) {
                final boolean supported = manager.hasSystemFeature(feature);

                if (supported) {
                    notifyHardwareRequirementMet(this, feature);
                } else {
                    notifyHardwareRequirementFailed(this, feature);

                    allRequirementsMet = false;
                }
            }

            if (!allRequirementsMet) {
                notifyHardwareRequirementsFailed(this);

                // The early return means a failed check never sends the aggregate met notice, so
                // the permission and camera chain does not start.
                return;
            }
        }

        notifyHardwareRequirementsMet(this);
    }

    protected void clearCameraReference() {
        // Uses the fragment's own lock, as openCamera does when assigning the camera, and not
        // cameraInitializationMonitor.
        synchronized (this) {
            camera = null;
        }
    }

    protected void hidePermissionDialog() {
        // This is a no-op until showPermissionDialog has built a dialog.
        if (permissionDialog == null) {
            return;
        }

        if (permissionDialog.isShowing()) {
            permissionDialog.hide();
        }

        permissionDialog.cancel();
    }

    protected void createPermissionDialog() {
        // The listener is created once per dialog and captured by the button and show callbacks
        // below.
        final CapturePermissionDialogListener listener = createCapturePermissionDialogListener();
        final AlertDialog.Builder builder = createPermissionDialogBuilder();

        // Setting the dialog as not cancelable forces the user to pick a button. Positive
        // re-requests the permissions, and the result arrives in onRequestPermissionsResult.
        // Negative passes the refusal to the subclass's dialog listener.
        permissionDialog = builder.setCancelable(false)
            .setPositiveButton(getCapturePermissionDialogPositiveButtonText(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    permissionDialog.hide();
                    permissionDialog.dismiss();

                    requestPermissions(getCapturePermissions(), getCapturePermissionRequestCode());
                }
            }).setNegativeButton(getCapturePermissionDialogNegativeButtonText(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                permissionDialog.hide();
                permissionDialog.dismiss();

                listener.onClickCapturePermissionsDenied(permissionDialog);
            }
        }).create();

        permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                listener.onCapturePermissionsShow(permissionDialog);
            }
        });
    }

    protected void stopCamera() {
        stopCameraWithAction(null);
    }

    protected void stopCameraWithAction(final CameraAction action) {
        // The wrapped action runs only after the camera reports its stop. If no camera is open or
        // the permission flag is false, nothing is stopped and the action is not called.
        final boolean hasCamera = isCameraOpen();

        if (permissionsGranted.get() && hasCamera) {
            // Recording is stopped before the camera so the media recorder is not left using a
            // stopped camera.
            if (camera.isRecording()) {
                camera.stopMediaRecorder();
            }

            camera.stop(new CameraAction() {

                @Override
                public void execute(final boolean success) {
                    // The reference is cleared before the caller's action runs, so an action that
                    // restarts sees no camera and opens a new one.
                    clearCameraReference();

                    if (action != null) {
                        action.execute(success);
                    }
                }
            });
        }
    }

    protected void dismissPermissionDialog() {
        if (permissionDialog != null) {
            // Unlike hidePermissionDialog, this also drops the reference, so the next show builds
            // a new dialog.
            permissionDialog.dismiss();

            permissionDialog = null;
        }
    }

    protected void notifyHardwareRequirementFailed(final Object source, final String feature) {
        // Every notify method posts its loop through runOnUiThread, so listeners run on the UI
        // thread after the caller returns, not inline.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (final HardwareRequirementListener listener : hardwareRequirementListenerList) {
                    listener.onHardwareRequirementFailed(source, feature);
                }
            }
        });
    }

    protected void notifyHardwareRequirementMet(final Object source, final String feature) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (final HardwareRequirementListener listener : hardwareRequirementListenerList) {
                    listener.onHardwareRequirementMet(source, feature);
                }
            }
        });
    }

    protected void notifyHardwareRequirementsFailed(final Object source) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (final HardwareRequirementListener listener : hardwareRequirementListenerList) {
                    listener.onHardwareRequirementsFailed(source);
                }
            }
        });
    }

    protected void notifyHardwareRequirementsMet(final Object source) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (final HardwareRequirementListener listener : hardwareRequirementListenerList) {
                    // capturePermissionListener is not notified here; the fragment's own
                    // hardwareRequirementListener reacts by setting its flag and asserting
                    // permissions.
                    listener.onHardwareRequirementsMet(source);
                }
            }
        });
    }

    protected void notifyCapturePermissionDenied(final Object source, final String feature) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (final CapturePermissionListener listener : capturePermissionListenerList) {
                    listener.onCapturePermissionDenied(source, feature);
                }
            }
        });
    }

    protected void notifyCapturePermissionGranted(final Object source, final String feature) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (final CapturePermissionListener listener : capturePermissionListenerList) {
                    listener.onCapturePermissionGranted(source, feature);
                }
            }
        });
    }

    protected void notifyCapturePermissionsDenied(final Object source) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (final CapturePermissionListener listener : capturePermissionListenerList) {
                    listener.onCapturePermissionsDenied(source);
                }
            }
        });
    }

    protected void notifyCapturePermissionsGranted(final Object source) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (final CapturePermissionListener listener : capturePermissionListenerList) {
                    listener.onCapturePermissionsGranted(source);
                }
            }
        });
    }

    protected void notifyCapturePermissionsIncomplete(final Object source) {
        // Sent when a permission result has a different number of grant results than permissions.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (final CapturePermissionListener listener : capturePermissionListenerList) {
                    listener.onCapturePermissionsIncomplete(source);
                }
            }
        });
    }

    /**
     * Requires an open camera, because it reads the camera's preview resolution. It is called only
     * from the onParametersChanged forwarding in openCamera.
     */
    protected void updateCorrectedDisplaySizes() {
        final Context context = getContext();

        final CameraProperties properties = camera.getProperties();

        final Display display = DisplayUtils.getDefaultDisplay(context);
        final DisplayOrientation orientation = ValiDas.getDisplayOrientation();
        final Resolution previewResolution = properties.getPreviewResolution();
        final Point previewResolutionPoint = previewResolution.toPoint();

        // Both sizes are derived from the same display, orientation and preview resolution; one
        // variant excludes the bar.
        correctedDisplaySize = DisplayUtils.getCorrectedSize(display, orientation, previewResolutionPoint);
        correctedDisplaySizeWithoutBar = DisplayUtils.getCorrectedSizeWithoutBar(display, orientation, previewResolutionPoint);
    }

    protected CameraSystemFactory createCameraSystemFactory() {
        // Default camera backend; subclasses override this to open cameras through another system
        // factory.
        return new CameraOneCameraSystemFactory();
    }

    protected boolean openCamera() {
        // The subclass listener is fetched before the query, and each camera event below is
        // forwarded to it unchanged, except onParametersChanged.
        final CameraListener fragmentCameraListener = getCameraListener();
        final CameraSystemFactory systemFactory = createCameraSystemFactory();
        final CameraQueryFactory queryFactory = systemFactory.createCameraQueryFactory();

        try {
            final CameraQuery query = queryFactory.create();

            setCameraQueryArguments(query);

            final Camera camera = query.execute();

            // The camera is stored before the listener is added, so updateCorrectedDisplaySizes
            // can read this.camera when onParametersChanged fires.
            synchronized (this) {
                this.camera = camera;
            }

            camera.addCameraListener(new CameraListener() {

                @Override
                public void onAvailable(final Camera camera) {
                    fragmentCameraListener.onAvailable(camera);
                }

                @Override
                public void onError(final Camera camera, final Camera.Error error) {
                    fragmentCameraListener.onError(camera, error);
                }

                @Override
                public void onFocusFinished(final Camera camera, final boolean isSuccess) {
                    fragmentCameraListener.onFocusFinished(camera, isSuccess);
                }

                @Override
                public void onFocusStarted(final Camera camera) {
                    fragmentCameraListener.onFocusStarted(camera);
                }

                @Override
                public void onLocked(final Camera camera) {
                    fragmentCameraListener.onLocked(camera);
                }

                @Override
                public void onMediaRecorderInitialized(final Camera camera, final MediaRecorder recorder) {
                    fragmentCameraListener.onMediaRecorderInitialized(camera, recorder);
                }

                @Override
                public void onMediaRecorderStarted(final Camera camera, final MediaRecorder recorder) {
                    fragmentCameraListener.onMediaRecorderStarted(camera, recorder);
                }

                @Override
                public void onMediaRecorderStopped(final Camera camera, final MediaRecorder recorder) {
                    fragmentCameraListener.onMediaRecorderStopped(camera, recorder);
                }

                @Override
                public void onParametersChanged(final Camera camera) {
                    // The corrected sizes are refreshed before the subclass is told, so its
                    // listener can read the new values through the getters.
                    updateCorrectedDisplaySizes();

                    fragmentCameraListener.onParametersChanged(camera);
                }

                @Override
                public void onPictureReady(final Camera camera, final Picture picture) {
                    fragmentCameraListener.onPictureReady(camera, picture);
                }

                @Override
                public void onPreviewReady(final Camera camera, final Picture picture) {
                    fragmentCameraListener.onPreviewReady(camera, picture);
                }

                @Override
                public void onPreviewStarted(final Camera camera) {
                    fragmentCameraListener.onPreviewStarted(camera);
                }

                @Override
                public void onPreviewStopped(final Camera camera) {
                    fragmentCameraListener.onPreviewStopped(camera);
                }

                @Override
                public void onPreviewSurfaceChanged(final Camera camera, final Resolution previewResolution) {
                    fragmentCameraListener.onPreviewSurfaceChanged(camera, previewResolution);
                }

                @Override
                public void onReconnected(final Camera camera) {
                    fragmentCameraListener.onReconnected(camera);
                }

                @Override
                public void onReleased(final Camera camera) {
                    fragmentCameraListener.onReleased(camera);
                }

                @Override
                public void onReoriented(final Camera camera) {
                    fragmentCameraListener.onReoriented(camera);
                }

                @Override
                public void onStarted(final Camera camera) {
                    fragmentCameraListener.onStarted(camera);
                }

                @Override
                public void onStopped(final Camera camera) {
                    fragmentCameraListener.onStopped(camera);
                }

                @Override
                public void onUnlocked(final Camera camera) {
                    fragmentCameraListener.onUnlocked(camera);
                }
            });

            // The preview is attached and oriented before startCameraWhenReady calls start on the
            // camera.
            applyPreviewSurface(camera);
            reorientCamera(camera);

            return true;
        } catch (CameraException exception) {
            Log.e(LOG_TAG, exception.getMessage(), exception);

            notifyException(exception);
        } catch (RuntimeException exception) {
            Log.e(LOG_TAG, exception.getMessage(), exception);

            notifyException(new CameraException(exception));
        }

        // Reached only after an exception has been logged and notified; startCameraWhenReady then
        // skips start.
        return false;
    }

    protected boolean isCameraOpen() {
        return hasCamera(camera);
    }

    protected boolean hasCamera(Camera camera) {
        return camera != null;
    }

    protected void markSurfaceAvailable() {
        // The flag is set before tryStartCamera so the readiness check sees it.
        surfaceAvailable.set(true);

        tryStartCamera();
    }

    protected void markSurfaceUnavailable() {
        surfaceAvailable.set(false);
    }

    public void addCapturePermissionListener(final CapturePermissionListener listener) {
        capturePermissionListenerList.add(listener);
    }

    public void addHardwareRequirementListener(final HardwareRequirementListener listener) {
        hardwareRequirementListenerList.add(listener);
    }

    /**
     * Returns true if the system wants a rationale for any one of the permissions. An empty array
     * returns false.
     */
    protected boolean shouldShowPermissionRationale(final String[] permissions) {
        for (final String permission : permissions) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }

        return false;
    }

    protected void showPermissionDialog() {
        // Any existing dialog is dismissed and replaced, so a repeated show never stacks two
        // dialogs.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        createPermissionDialog();

        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    protected abstract CapturePermissionDialogListener createCapturePermissionDialogListener();

    protected abstract AlertDialog.Builder createPermissionDialogBuilder();

    protected void tryStartCamera() {
        startCameraWhenReady(null);
    }

    /**
     * Checks run in this order: hardware, permissions, surface. Any unmet flag returns silently,
     * and a later callback for that flag retries.
     */
    protected void startCameraWhenReady(final CameraAction action) {
        synchronized (cameraInitializationMonitor) {
            final boolean hasCamera = isCameraOpen();
            final boolean hardwareRequirementsMet = this.hardwareRequirementsMet.get();

            if (!hardwareRequirementsMet) {
                return;
            }

            final boolean permissionsGranted = this.permissionsGranted.get();

            if (!permissionsGranted) {
                return;
            }

            final boolean surfaceAvailable = this.surfaceAvailable.get();

            if (!surfaceAvailable) {
                return;
            }

            // An open camera is reoriented instead of being reopened. This is what surface size
            // changes and repeated available events lead to.
            if (hasCamera) {
                reorientCamera(camera);

                return;
            }

            // A failed open has already been reported by openCamera, so start is skipped without
            // further notice.
            final boolean success = openCamera();

            if (success) {
                camera.start(action);
            }
        }
    }

    protected abstract CameraListener getCameraListener();

    protected abstract String getCapturePermissionDialogNegativeButtonText();

    protected abstract String getCapturePermissionDialogPositiveButtonText();

    protected abstract int getCapturePermissionRequestCode();

    protected abstract String[] getCapturePermissions();

    public Point getCorrectedDisplaySize() {
        return correctedDisplaySize;
    }

    public Point getCorrectedDisplaySizeWithoutBar() {
        return correctedDisplaySizeWithoutBar;
    }

    protected String[] getHardwareRequirements() {
        // Returning null means no features are checked and the requirements count as met.
        return null;
    }

    protected View getPreviewSurface() {
        return null;
    }

    ///// Lifecycle methods /////

    @Override
    public void onConfigurationChanged(final android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation changes that keep the fragment alive reorient an open camera in place.
        if (hasCamera(camera)) {
            reorientCamera(camera);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty permissions array ends the method without notifying anything.
        if (permissions.length == 0) {
            return;
        }

        if (requestCode == getCapturePermissionRequestCode()) {
            final int count = grantResults.length;

            // If the counts match, each permission is reported on its own, and denied ones are
            // gathered to decide on the rationale dialog. No aggregate granted or denied notice is
            // sent here. For example, if [A, B] comes back granted and denied, A is reported
            // granted, B is reported denied, and the dialog is shown only if B needs a rationale.
            if (count == permissions.length) {
                final List<String> adjustedPermissions = new LinkedList<>();

                for (int i = 0; i < count; i++) {
                    final int grantResult = grantResults[i];
                    final String permission = permissions[i];

                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        notifyCapturePermissionGranted(this, permission);
                    } else {
                        notifyCapturePermissionDenied(this, permission);

                        adjustedPermissions.add(permission);
                    }
                }

                if (!adjustedPermissions.isEmpty()) {
                    if (shouldShowPermissionRationale(adjustedPermissions.toArray(new String[adjustedPermissions.size()]))) {
                        showPermissionDialog();
                    }
                }
            } else {
                notifyCapturePermissionsIncomplete(this);
            }
        }
    }

    public void removeCapturePermissionListener(final CapturePermissionListener listener) {
        capturePermissionListenerList.remove(listener);
    }

    public void removeHardwareRequirementListener(final HardwareRequirementListener listener) {
        hardwareRequirementListenerList.remove(listener);
    }

    protected void restartCamera(final CameraAction cameraAction) {
        // The start runs only after a successful stop, and a failed stop reports false to the
        // caller. If no camera was open, stopCameraWithAction does nothing, so this action never
        // runs.
        stopCameraWithAction(new CameraAction() {

            @Override
            public void execute(final boolean success) {
                if (success) {
                    startCameraWhenReady(cameraAction);
                } else if (cameraAction != null) {
                    cameraAction.execute(false);
                }
            }
        });
    }

    /**
     * Called on each new query in openCamera before the query executes, to select which camera is
     * opened.
     */
    protected abstract void setCameraQueryArguments(CameraQuery query);

}
