/*
 * An abstract Android fragment that runs a camera capture of one identity document, face by face,
 * and hands each saved picture to the host through package broadcasts. The base class drives it
 * through listeners added in the constructor. Configuration is loaded before creation,
 * onCreateView builds the dialogs, overlays and CameraController, and resume resets the document
 * lists, the DocumentState and the shutter timer. A captured picture goes from onDocumentCaptured
 * to the save worker thread, where ImageCaptureTask crops it, saves and broadcasts JPEGs and may
 * send the finish broadcast. The state field is shared across threads under stateLock; subclasses
 * supply initialization, preview setup, reference detection and image splitting.
 */
package valvono.capture;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraException;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.CameraQuery;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.display.DisplayUtils;
import com.talbetro.fragment.DasFragment;
import com.talbetro.fragment.FragmentExceptionListener;
import com.talbetro.fragment.FragmentLifecycleAdapter;
import com.talbetro.fragment.FragmentLifecycleListener;
import com.talbetro.fragment.permission.CapturePermissionAdapter;
import com.talbetro.fragment.permission.CapturePermissionDialogAdapter;
import com.talbetro.fragment.permission.CapturePermissionDialogListener;
import com.talbetro.fragment.permission.CapturePermissionListener;
import com.talbetro.fragment.requirement.HardwareRequirementAdapter;
import com.talbetro.fragment.requirement.HardwareRequirementListener;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;
import com.talbetro.metadata.ExifMetadataIO;
import com.talbetro.metadata.entities.ArtifactClass;
import com.talbetro.metadata.entities.IntegrityCalculation;
import com.talbetro.util.Util;
import com.talbetro.util.reference.GeometryUtils;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;
import com.talbetro.vddocumentcapture.other.TranslucentLayer;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.DocumentImage;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import valvono.controller.CameraController;
import valvono.controller.CaptureViewController;
import valvono.controller.CloseButtonController;
import valvono.controller.WorkerThreads;
import valvono.controller.ShowDocumentTextTask;
import valvono.controller.HideOverlayTask;
import valvono.controller.ShowDocumentTask;
import valvono.controller.ShowFirstHintTask;
import valvono.controller.ShowSecondHintTask;
import valvono.controller.FlipHintTask;
import valvono.controller.CaptureActionTask;
import valvono.controller.CloseButtonClickListener;
import valvono.overlay.DocumentOverlayHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the view, close-button and camera-session callbacks so those controllers call back
 * into this fragment. The type parameters C and V are not used by the base class it extends, which
 * is fixed to the document configuration and view model.
 */
public abstract class DocumentCaptureFragment2<C extends Configuration, V extends DasViewModel<C>> extends BaseCaptureFragment<VDDocumentConfiguration, DocumentClassificationViewModel> implements CaptureViewController.CaptureViewCallback, CloseButtonController.CloseButtonListener, CameraController.CameraSessionListener {
    /**
     * getCapturePermissions returns this array, so the camera is the only permission the base
     * class asks for.
     */
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    public static final String TAG = DocumentCaptureFragment.class.getSimpleName();

    public Button shutterButton;
    public TranslucentLayer translucentLayer;
    public View rootView;
    public CaptureViewController documentView;
    public String alertStyle;
    public String cameraErrorAlert;
    public String cameraErrorAlertTitle;
    public int brightsHelpCircleColor;
    public int documentVeryCloseColor;
    public int documentVeryFarColor;
    public String flashWaitingAlertStyle;
    public String flashWaitingAnimationImage;
    public String flashWaitingAlert;
    public boolean brightsDetectionEnabled;
    public boolean frontFacing;
    public boolean obverseFlash;
    public boolean onlyObverse;
    public boolean reverseFlash;
    public String infoAlert;
    public String infoAlertPass;
    public String infoAlertTitle;
    public String infoAlertTitlePass;
    public int megapixels;
    public boolean cutImage;
    public boolean cutScreen;
    public int obverseDetectionDelay;
    public String permissionRefused;
    public String permissionRefusedTitle;
    public String positiveButtonText;
    public String requirementsAlertMessage;
    public String requirementsAlertTitle;
    public int reverseDetectionDelay;
    public String reverseNotFoundText;
    public List<String> currentDocuments;
    public List<String> allDocuments;
    public List<String> possibleDocuments;
    public DocumentOverlayHelper overlayHelper;
    public String lastDocumentType = "";
    public boolean infoAlertShow;
    public boolean shutterButtonShow;
    public int secondsWithoutShutterObverse;
    public int secondsWithoutShutterReverse;
    public int shutterButtonBorderColor;
    public int shutterButtonBackgroundColor;
    public int secondsWithShutterButtonMessage;
    public int captureBackgroundColor;
    public CloseButtonController closeButtonController;
    public WorkerThreads workerThreads;
    /**
     * Holds the initial value until updateState writes a searching state during resumeCapture;
     * other threads read it through getState.
     */
    public DocumentState state = DocumentState.GENERIC_DOCUMENT_CALCULATING_AWAITING;
    /**
     * Every read and write of state locks this one object, not the state value it replaces.
     */
    public final Object stateLock = new Object();
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment; shutterTimeoutTask touches shutterButton through it, so construction has to
     * happen on the UI thread.
     */
    public final Handler mainHandler = new Handler();
    public VDConstantDefinition.TemplateProximity templateProximity = VDConstantDefinition.TemplateProximity.NOT_FOUND;
    public int detectionProgress = 0;
    /**
     * These three 8-second defaults apply only until onCreateView replaces them with the
     * configured seconds.
     */
    public int obverseAutoShutterSeconds = 8;
    public int reverseAutoShutterSeconds = 8;
    public int messageSeconds = 8;
    /**
     * Set to true by shutterTimeoutTask when the shutter button is revealed, and back to false
     * each time scheduleShutterTimeout restarts the timer.
     */
    public boolean shutterExpired = false;
    /**
     * showDocumentEmptyMessage checks this to hide the document text while a capture is running.
     */
    public boolean captureInProgress = false;
    /**
     * While true, capture keeps the narrowed currentDocuments, scheduleShutterTimeout does
     * nothing, and saved images report allDocuments; resetDocumentList sets it back to false for
     * the obverse.
     */
    public boolean reverseFace = false;
    /**
     * Screen rectangle where the document is framed, computed once in loadConfiguration from the
     * display sizes and the first document's proportion.
     */
    public Rect referenceRegion;
    public int marginPx = 0;
    /**
     * Passed to CameraController as the same object, so both see one flag; onDocumentCaptured
     * drops pictures while it is false.
     */
    public AtomicBoolean cameraReady = new AtomicBoolean(false);
    /**
     * Set by restartCamera and cleared by the ready action in onStarted, which skips
     * PreviewStartedTask for that one start.
     */
    public AtomicBoolean isRestart = new AtomicBoolean(false);
    public CameraController cameraSession;
    /**
     * Sent with every saved image; onCreateView sets it from the obverse or reverse flash setting
     * of the current face.
     */
    public boolean flashEnabled = false;

    /**
     * Only a CameraException is handled: the capture UI is reset, the info dialog closed and the
     * configured error alert shown on the UI thread. Any other throwable passes through without
     * action here.
     */
    public final FragmentExceptionListener exceptionListener = new FragmentExceptionListener() {
        @Override
        public void onException(DasFragment fragment, Throwable cause) {
            if (cause instanceof CameraException) {
                DocumentCaptureFragment2.this.resetCaptureUi();
                DocumentCaptureFragment2.this.dismissInfoDialog();
                DocumentCaptureFragment2.this.runOnUiThread(
                        new ExceptionAlertTask(
                                DocumentCaptureFragment2.this,
                                alertStyle,
                                cameraErrorAlert,
                                cameraErrorAlertTitle,
                                positiveButtonText));
            }
        }
    };
    /**
     * The base class calls these hooks at each fragment stage; the order of loadConfiguration,
     * initializeCapture and resumeCapture follows from them.
     */
    public final FragmentLifecycleListener lifecycleListener = new FragmentLifecycleAdapter() {
        @Override
        public void onCreated(DasFragment fragment, Bundle savedInstanceState) {
            // These two listeners are removed again in onDestroyed, so each registration is paired
            // with one removal.
            addHardwareRequirementListener(mHardwareRequirementListener);
            addCapturePermissionListener(mCapturePermissionListener);
        }

        @Override
        public void onBeforeCreated(DasFragment fragment, Bundle savedInstanceState) {
            loadConfiguration();
        }

        @Override
        public void onActivityCreated(DasFragment fragment) {
            // The returned instance is discarded; the call is made with the application context
            // just before initializeCapture runs.
            ValiDas.getInstance(getActivity().getApplicationContext());
            initializeCapture();
        }

        @Override
        public void onResumed(DasFragment fragment) {
            DocumentCaptureFragment2.resumeCapture(DocumentCaptureFragment2.this);
        }

        @Override
        public void onPaused(DasFragment fragment) {
            // Cleared first so that a picture delivered during the teardown below is dropped by
            // onDocumentCaptured.
            cameraReady.set(false);
            DocumentCaptureFragment2.this.dismissInfoDialog();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            DocumentCaptureFragment2.this.resetCaptureUi();

            documentView.updateRegion(-1, referenceRegion, getDisplaySize());
            documentView.hideOverlay();

            // The camera is null when onStarted never ran, so the listener is only detached from a
            // started camera; the session timer is stopped only if it runs.
            CameraController controller = cameraSession;
            Camera camera = controller.camera;
            if (camera != null) {
                camera.removeCameraListener(controller.cameraListener);
            }
            if (controller.sessionTimer.isRunning()) {
                controller.sessionTimer.stop();
            }
        }

        @Override
        public void onDestroyed(DasFragment fragment) {
            DocumentCaptureFragment2.this.removeCapturePermissionListener(mCapturePermissionListener);
            DocumentCaptureFragment2.this.removeHardwareRequirementListener(mHardwareRequirementListener);

            // Each worker thread is quit and then joined so it has finished before its fields are
            // nulled. An interrupted join is logged and the cleanup goes on. With saveImageHandler
            // null, a later onDocumentCaptured posts nothing.
            WorkerThreads threads = DocumentCaptureFragment2.this.workerThreads;
            HandlerThread helpThread = threads.helpThread;
            threads.helpHandler.removeCallbacks(null);
            helpThread.quit();
            try {
                helpThread.join();
            } catch (InterruptedException ex) {
                Log.e(WorkerThreads.TAG, ex.getMessage(), ex);
            }
            threads.helpThread = null;
            threads.helpHandler = null;

            HandlerThread saveImageThread = threads.saveImageThread;
            threads.saveImageHandler.removeCallbacks(null);
            saveImageThread.quit();
            try {
                saveImageThread.join();
            } catch (InterruptedException ex) {
                Log.e(WorkerThreads.TAG, ex.getMessage(), ex);
            }
            threads.saveImageThread = null;
            threads.saveImageHandler = null;

            if (overlayHelper != null && overlayHelper.isShowing()) {
                overlayHelper.dismiss();
            }
        }
    };
    /**
     * Both outcomes are only logged here; the base class reacts to the permission result itself.
     */
    public final CapturePermissionListener mCapturePermissionListener = new CapturePermissionAdapter() {
        @Override
        public void onCapturePermissionsGranted(Object capturePermissionController) {
            VDLogger.logTag("CAMERA_PERMISSION", "true");
        }

        @Override
        public void onCapturePermissionsDenied(Object capturePermissionController) {
            VDLogger.logTag("CAMERA_PERMISSION", "onRequestPermissionsResult false");
        }
    };
    public final HardwareRequirementListener mHardwareRequirementListener = new HardwareRequirementAdapter() {
        @Override
        public void onHardwareRequirementsFailed(Object hardwareRequirementsController) {
            // The only button cancels the dialog and reports an unsuccessful finish; the dialog is
            // not cancelable, so this is the only way out.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    sendFinishBroadcast(false);
                }
            };

            // The dialog is built once and reused on later failures with the same texts, read as
            // HTML.
            if (alertDialog == null) {
                alertDialog = new AlertDialog.Builder(getActivity(), R.style.VeridasDialog)
                        .setMessage(HtmlCompat.fromHtml(requirementsAlertMessage, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setTitle(HtmlCompat.fromHtml(requirementsAlertTitle, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setCancelable(false)
                        .setPositiveButton(positiveButtonText, onClickListener)
                        .create();
                alertDialog.setOnShowListener(new RequirementsDialogShowListener(DocumentCaptureFragment2.this));
            } else if (!alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog.show();
        }
    };

    /**
     * Registering both listeners here means every callback above is in place before the base class
     * runs any lifecycle step.
     */
    public DocumentCaptureFragment2() {
        addExceptionListener(this.exceptionListener);
        addLifecycleListener(this.lifecycleListener);
    }

    /**
     * The order matters: the lists are rebuilt before showDocumentHint counts them and before
     * updateState reads the first document, and updateState runs before scheduleShutterTimeout
     * reads the state. Detection stays off, and cameraReady is set last so pictures are accepted
     * only once everything is reset.
     */
    public static void resumeCapture(DocumentCaptureFragment2 fragment) {
        DocumentFace face = ((DocumentClassificationViewModel) fragment.viewModel).getDocumentFace();
        fragment.resetDocumentList(face);
        fragment.showDocumentHint(face);
        fragment.updateState(face);
        fragment.cameraSession.detectionEnabled = false;
        fragment.scheduleShutterTimeout();
        fragment.resetCaptureState();
        fragment.cameraReady.set(true);
    }

    public static boolean checkReady(DocumentCaptureFragment2 fragment) {
        return fragment.isReady();
    }

    /**
     * Runs on the thread that delivers the picture. The reference rect is detected there before
     * posting, then the save thread resets the frame count, logs, and posts ImageCaptureTask to
     * the same handler, so it runs after any work already queued there.
     */
    public void onDocumentCaptured(final byte[] data, final VDEnums.VDCaptureType type) {
        if (!this.cameraReady.get()) {
            return;
        }
        final Handler saveImageHandler = this.workerThreads.saveImageHandler;
        if (saveImageHandler != null) {
            final Rect documentRect = detectReferenceRect(data, type);
            saveImageHandler.post(new Runnable() {
                @Override
                public void run() {
                    DocumentCaptureFragment2.this.cameraSession.frameCount = 0;
                    // Picks the same list that ImageCaptureTask reports, allDocuments on the
                    // reverse face and possibleDocuments otherwise.
                    String documents = (reverseFace ? allDocuments : possibleDocuments).toString();
                    VDLogger.logTag("DOCUMENT_CAPTURED",
                            "capture_face : " + type.name() + ", possible_documents : " + documents + ", bidiCodeInfoList: "
                                    + DocumentCaptureFragment2.this.cameraSession.codeScanner.getFoundCodes().toString());
                    saveImageHandler.post(new ImageCaptureTask(data, type, documentRect));
                }
            });
        }
    }

    /**
     * Copies each configuration key into a field. All reads share one try block, so a missing key
     * or a bad colour logs the error and leaves that field and every later one at its Java default
     * of false, 0 or null.
     */
    public void loadConfiguration() {
        dialogButtonColor = getActivity().getResources().getColor(R.color.vd_document_dialog_button);
        Configuration configuration = getConfiguration();
        try {
            alertStyle = configuration.getString("alertstyle");
            brightsHelpCircleColor = configuration.getColor("brightshelpcirclecolor");
            cameraErrorAlert = configuration.getString("cameraerroralert");
            cameraErrorAlertTitle = configuration.getString("cameraerroralerttitle");
            documentVeryCloseColor = configuration.getColor("documentdetectedveryclosecolor");
            documentVeryFarColor = configuration.getColor("documentdetectedveryfarcolor");
            flashWaitingAnimationImage = configuration.getString("flashwaitingalertanimationimage");
            flashWaitingAlertStyle = configuration.getString("flashwaitingalertstyle");
            flashWaitingAlert = configuration.getString("flashwaitingalert");
            brightsDetectionEnabled = configuration.getBoolean("capturebrightsdetectionenabled");
            obverseFlash = configuration.getBoolean("obverseflash");
            onlyObverse = configuration.getBoolean("onlyobverse");
            reverseFlash = configuration.getBoolean("reverseflash");
            infoAlert = configuration.getString("infoalert");
            infoAlertPass = configuration.getString("infoalertpass");
            infoAlertTitle = configuration.getString("infoalerttitle");
            infoAlertTitlePass = configuration.getString("infoalerttitlepass");
            // Compared without case, so "FRONT" also selects the front camera; any other value
            // gives the back camera.
            frontFacing = configuration.getString("facing").equalsIgnoreCase("front");
            megapixels = configuration.getInteger("megapixels");
            cutImage = configuration.getBoolean("cutimage");
            cutScreen = configuration.getBoolean("cut_screen");
            obverseDetectionDelay = configuration.getInteger("obversedetectiondelay");
            permissionRefused = configuration.getString("permissionrefused");
            permissionRefusedTitle = configuration.getString("permissionrefusedtitle");
            positiveButtonText = configuration.getString("positivebuttontext");
            requirementsAlertMessage = configuration.getString("requirementsalertmessage");
            requirementsAlertTitle = configuration.getString("requirementsalerttitle");
            reverseDetectionDelay = configuration.getInteger("reversedetectiondelay");
            reverseNotFoundText = configuration.getString("reversenotfoundtext");
            secondsWithoutShutterObverse = configuration.getInteger("secondswithoutshutterbuttonobverse");
            secondsWithoutShutterReverse = configuration.getInteger("secondswithoutshutterbuttonreverse");
            infoAlertShow = configuration.getBoolean("infoalertshow");
            shutterButtonShow = configuration.getBoolean("shutterbuttonshow");
            shutterButtonBackgroundColor = configuration.getColor("shutterbuttonbackgroundcolor");
            shutterButtonBorderColor = configuration.getColor("shutterbuttonbordercolor");
            secondsWithShutterButtonMessage = configuration.getInteger("secondswithshutterbuttonmessage");
            captureBackgroundColor = configuration.getColor("capturebackgroundcolor");
        } catch (IllegalColorValueException | PropertyNameNotFoundException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        marginPx = ValiDas.getSizeInPixels(getActivity().getApplicationContext(), 10.00005f);

        // Each HandlerThread is started before a Handler is made from its looper, because
        // getLooper needs a running thread; the help thread runs at maximum priority.
        this.workerThreads = new WorkerThreads();

        if (this.workerThreads.saveImageThread == null) {
            this.workerThreads.saveImageThread = new HandlerThread("SaveImage");
            this.workerThreads.saveImageThread.start();
        }
        if (this.workerThreads.saveImageHandler == null) {
            this.workerThreads.saveImageHandler = new Handler(this.workerThreads.saveImageThread.getLooper());
        }
        if (this.workerThreads.helpThread == null) {
            this.workerThreads.helpThread = new HandlerThread("helpThread");
            this.workerThreads.helpThread.setPriority(Thread.MAX_PRIORITY);
            this.workerThreads.helpThread.start();
        }
        if (this.workerThreads.helpHandler == null) {
            this.workerThreads.helpHandler = new Handler(this.workerThreads.helpThread.getLooper());
        }

        // currentDocuments is a new list so capture() can clear and refill it; allDocuments keeps
        // what getDocuments returns.
        this.currentDocuments = new ArrayList<>(this.viewModel.getDocuments());
        this.allDocuments = this.viewModel.getDocuments();

        // Needs at least one document id: get(0) on an empty list throws
        // IndexOutOfBoundsException.
        ValiDasDocument document = VDDocumentsDB.getDocumentWithId(getActivity().getApplicationContext(), this.currentDocuments.get(0));
        this.referenceRegion = DisplayUtils.getReferenceImageRegion(getDisplaySize(), getCorrectedDisplaySize(), document.getProportion(), ValiDas.getRectangleScale());
    }

    /**
     * Closes the info dialog only when it exists and is showing, so it can be called at any time.
     */
    public void dismissInfoDialog() {
        if (this.infoDialog != null && this.infoDialog.isShowing()) {
            this.infoDialog.dismiss();
        }
    }

    /**
     * Posts HideAlertTask to the UI thread, so callers on worker threads can use it.
     */
    public void resetCaptureUi() {
        runOnUiThread(new HideAlertTask(this));
    }

    /**
     * Maps the on-screen reference region into preview coordinates after resizing it by -20.0. In
     * portrait the display axes are swapped first, so a 1080x2340 display is treated as 2340x1080,
     * and the region's axes with them (left with top, right with bottom).
     */
    public Rect getScaledReferenceRect() {
        Resolution previewResolution = cameraSession.previewResolution;
        Point displaySize = getCorrectedDisplaySize();
        boolean portrait = ValiDas.getDisplayOrientation() == DisplayOrientation.PORTRAIT;
        Point orientedSize = portrait ?
                new Point(displaySize.y, displaySize.x) :
                displaySize;
        Rect region = this.referenceRegion;
        Rect orientedRegion = portrait ? new Rect(region.top, region.left, region.bottom, region.right) : region;

        Rect reducedReferenceRegion = GeometryUtils.resizeRect(orientedRegion, -20.0);
        return GeometryUtils.rescaleRect(reducedReferenceRegion, orientedSize, previewResolution.toPoint());
    }

    /**
     * Does nothing unless the shutter button is enabled and the obverse face is active. Earlier
     * timeouts are removed so one is pending at most. The three obverse-searching states use the
     * obverse seconds and any other state the reverse ones: 5 seconds posts the task 5000 ms
     * later.
     */
    public void scheduleShutterTimeout() {
        if (this.shutterButtonShow) {
            if (!this.reverseFace) {
                this.shutterExpired = false;
                this.resetCaptureState();
                this.mainHandler.removeCallbacks(this.shutterTimeoutTask);
                DocumentState documentState = getState();
                int seconds;
                if (documentState == DocumentState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH ||
                        documentState == DocumentState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH ||
                        documentState == DocumentState.GENERIC_DOCUMENT_CALCULATING_FPS) {
                    seconds = this.obverseAutoShutterSeconds;
                } else {
                    seconds = this.reverseAutoShutterSeconds;
                }

                this.mainHandler.postDelayed(this.shutterTimeoutTask, seconds * 1000);
            }
        }
    }

    /**
     * The text is shown only while searching, not capturing, and when it differs, ignoring case,
     * from the empty-document string; otherwise ShowDocumentTextTask receives null.
     */
    public void showDocumentEmptyMessage() {
        if (this.isSearching() && !this.captureInProgress
                && !documentView.documentText.equalsIgnoreCase(getString(R.string.vd_document_document_empty))) {
            documentView.activity.runOnUiThread(new ShowDocumentTextTask(documentView, documentView.documentText));
        } else {
            documentView.activity.runOnUiThread(new ShowDocumentTextTask(documentView, null));
        }
    }

    /**
     * Runs on mainHandler when the timeout ends, making the shutter button visible and clickable.
     */
    public Runnable shutterTimeoutTask = new Runnable() {
        @Override
        public void run() {
            DocumentCaptureFragment2.this.shutterExpired = true;
            shutterButton.setVisibility(View.VISIBLE);
            shutterButton.setClickable(true);
        }
    };

    /**
     * For the obverse or reverse searching states, or a passport, the overlay is hidden and the
     * ready hint shown on the calling thread. In every case HideOverlayTask is also posted to the
     * UI thread and the next detection round is scheduled.
     */
    public void handleNoDocumentFound() {
        boolean isPassport = ValiDasDocument.isOfPassportType(this.currentDocuments.get(0));
        DocumentState documentState = getState();
        if (documentState == DocumentState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH ||
                documentState == DocumentState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH ||
                isPassport) {
            documentView.hideOverlay();
            documentView.showReadyHint();
        }

        documentView.activity.runOnUiThread(new HideOverlayTask(documentView));
        scheduleNextCapture();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The overlay is rebuilt on the UI thread after rotation or another configuration change.
        runOnUiThread(new ResetOverlayTask(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Depends on loadConfiguration having filled currentDocuments; this runs before any view
        // exists.
        boolean isPassport = ValiDasDocument.isOfPassportType(this.currentDocuments.get(0));
        FragmentActivity activity = getActivity();

        DocumentState documentState = getState();
        rootView = inflater.inflate(R.layout.fragment_document, container, false);
        shutterButton = rootView.findViewById(R.id.vd_document_camera_button_shutter);

        overlayHelper = new DocumentOverlayHelper(getActivity(), getConfiguration());

        // Posted to the current looper, so PostCreateTask runs after onCreateView has returned the
        // view.
        new Handler().post(new PostCreateTask(this));
        translucentLayer = rootView.findViewById(R.id.vd_document_document_translucent_layer);

        // possibleDocuments starts as a copy of every configured document and is the source
        // capture() refills currentDocuments from.
        this.possibleDocuments = new ArrayList<>(this.currentDocuments);

        this.obverseAutoShutterSeconds = this.secondsWithoutShutterObverse;
        this.reverseAutoShutterSeconds = this.secondsWithoutShutterReverse;
        this.messageSeconds = this.secondsWithShutterButtonMessage;

        String dialogStyle = this.alertStyle;
        String title;
        String content;
        // The plain info texts are used only for a non-passport with obverse flash; passports and
        // no-flash captures get the pass texts.
        if (!isPassport && this.obverseFlash) {
            title = this.infoAlertTitle;
            content = this.infoAlert;
        } else {
            title = this.infoAlertTitlePass;
            content = this.infoAlertPass;
        }

        DialogInterface.OnClickListener onClickListener = new PositiveClickListener(this);

        AlertDialog.Builder builder = this.createAlertBuilder(dialogStyle);
        builder.setTitle(title);
        builder.setMessage(HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY));
        builder.setCancelable(false);
        builder.setPositiveButton(this.positiveButtonText, onClickListener);

        // Any info dialog from an earlier view is closed before the field is replaced, so it is
        // not left on screen.
        this.dismissInfoDialog();
        this.infoDialog = builder.create();

        // The show listener is set only above API 20 and when the style is not "white", compared
        // without case.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !dialogStyle.equalsIgnoreCase("white")) {
            this.infoDialog.setOnShowListener(new DialogShowListener(this));
        }

        boolean useFlash;
        // Passports and the two obverse-analyzing states take the obverse flash setting. Any other
        // state takes the reverse setting: a non-passport still in CALCULATING_AWAITING uses
        // reverseFlash.
        if (!isPassport
                && documentState != DocumentState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH
                && documentState != DocumentState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH) {
            useFlash = reverseFlash;
        } else {
            useFlash = obverseFlash;
        }
        // Whether the face being captured uses flash; CaptureCameraAction sets it for the reverse.
        this.flashEnabled = !isPassport && (viewModel.getDocumentFace() == DocumentFace.OBVERSE ? obverseFlash : reverseFlash);

        Configuration configuration = getConfiguration();

        // The fragment is passed twice, for two callback roles, and cameraReady is shared so both
        // sides read the same flag.
        this.cameraSession = new CameraController(
                configuration,
                activity,
                this,
                viewModel,
                this,
                frontFacing,
                cameraReady,
                useFlash,
                this.workerThreads
        );

        this.closeButtonController = new CloseButtonController(configuration, this);

        boolean showFront = viewModel.getDocumentFace() == DocumentFace.OBVERSE;

        this.documentView = new CaptureViewController(configuration, this.rootView, activity, this, workerThreads);
        String documentId = this.currentDocuments.get(0);
        this.documentView.activity.runOnUiThread(new ShowDocumentTask(this.documentView, documentId, showFront));
        // The first hint is posted when documentView reports the front not shown, otherwise the
        // second hint.
        if (!this.documentView.frontShown) {
            this.documentView.activity.runOnUiThread(new ShowFirstHintTask(this.documentView));
        } else {
            this.documentView.activity.runOnUiThread(new ShowSecondHintTask(this.documentView));
        }

        this.documentView.shutterButtonBorderPaint.setColor(brightsHelpCircleColor);

        // With a defined flash-waiting style above API 20, the dialog uses the style resource of
        // that name; otherwise a non-white alert style gets the default progress style, else no
        // style.
        String style = this.flashWaitingAlertStyle;
        String image = this.flashWaitingAnimationImage;
        boolean undefinedStyle = style.equalsIgnoreCase("undefined");
        Resources resources = activity.getResources();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !undefinedStyle) {
            int resId = resources.getIdentifier(style, "style", activity.getPackageName());
            this.progressDialog = new ProgressDialog(activity, resId);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !dialogStyle.equalsIgnoreCase("white")) {
            this.progressDialog = new ProgressDialog(activity, R.style.VeridasProgressDialog);
        } else {
            this.progressDialog = new ProgressDialog(activity);
        }

        // The animation drawable is set whenever the style is defined, also on API 20 and below
        // where the style itself is not applied. An unknown name yields id 0, which getDrawable
        // rejects with Resources.NotFoundException.
        if (!undefinedStyle) {
            int resId = resources.getIdentifier(image, "drawable", activity.getPackageName());
            this.progressDialog.setIndeterminateDrawable(resources.getDrawable(resId));
        }

        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);

        // The bitmap is scaled into a square of buttonSize and placed 0.2 of that size from the
        // top-left corner: a 120 px button sits 24 px from each edge.
        CloseButtonController closeButtonController = this.closeButtonController;
        if (closeButtonController.enabled) {
            int buttonSize = ValiDas.getSizeInPixels(activity, 40.0f);
            Bitmap bitmap;
            if (closeButtonController.customImage) {
                int resId = activity.getResources().getIdentifier(
                        closeButtonController.customImageName,
                        "drawable",
                        activity.getPackageName()
                );
                bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
            } else {
                bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.vd_document_closebutton);
            }

            float bitmapWidth = bitmap.getWidth();
            float bitmapHeight = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(buttonSize / bitmapWidth, buttonSize / bitmapHeight);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            closeButtonController.button = new ImageButton(activity);
            closeButtonController.button.setLayoutParams(new FrameLayout.LayoutParams(buttonSize, buttonSize));
            closeButtonController.button.setBackgroundColor(Color.TRANSPARENT);
            closeButtonController.button.setImageBitmap(scaledBitmap);
            closeButtonController.button.setX(0.2f * buttonSize);
            closeButtonController.button.setY(0.2f * buttonSize);
            closeButtonController.button.setOnClickListener(new CloseButtonClickListener(closeButtonController));
            ((RelativeLayout) this.rootView).addView(closeButtonController.button);
        }

        // Runs last, once cameraSession, documentView and the dialogs exist, so the subclass can
        // use them.
        this.setupPreview();
        return this.rootView;
    }

    /**
     * Detection is turned off straight away and back on after the delay. The reverse states use
     * the reverse delay and show the flip hint once per view model. A delay of 3 gives 3000 ms,
     * and 0 or less runs at the next loop pass.
     */
    public final void scheduleNextCapture() {
        int detectionDelaySeconds = this.obverseDetectionDelay;
        DocumentState documentState = this.getState();
        this.cameraSession.detectionEnabled = false;

        if (documentState == DocumentState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH ||
                documentState == DocumentState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH ||
                documentState == DocumentState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH) {
            detectionDelaySeconds = this.reverseDetectionDelay;
            if (!this.viewModel.getAlreadyFlipped()) {
                documentView.activity.runOnUiThread(new FlipHintTask(documentView));
                this.viewModel.setAlreadyFlipped(true);
            }
        }

        int delayMillis = detectionDelaySeconds > 0 ? detectionDelaySeconds * 1000 : 0;
        // new Handler() binds to the calling thread's looper, so this needs a looper thread; the
        // runnable then restarts the shutter timer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DocumentCaptureFragment2.this.cameraSession.detectionEnabled = true;
                DocumentCaptureFragment2.this.scheduleShutterTimeout();
            }
        }, delayMillis);
    }

    /**
     * A picture above the megapixel limit is scaled down, otherwise decoded as is. bitmapToJpeg
     * turns it by the picture rotation and encodes it, and writeMetadata adds the class hash and
     * metadata.
     */
    public byte[] processCapture(byte[] data, VDEnums.VDCaptureType type) {
        ArtifactClass artifactClass = this.artifactClassOf(type);
        Bitmap resizedBitmap = this.resizeIfTooLarge(data);

        byte[] jpegBytes;
        if (resizedBitmap != null) {
            jpegBytes = this.bitmapToJpeg(resizedBitmap, true);
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            jpegBytes = this.bitmapToJpeg(bitmap, true);
        }

        return this.writeMetadata(jpegBytes, artifactClass);
    }

    /**
     * Called from onActivityCreated, after ValiDas has been set up.
     */
    public abstract void initializeCapture();

    @Override
    public void onPreviewFrameReady() {
    }

    /**
     * Always false here, so the capture is never reported as locked.
     */
    @Override
    public boolean isCaptureLocked() {
        return false;
    }

    /**
     * True for the three searching states and CALCULATING_FPS.
     */
    public boolean isSearching() {
        DocumentState state = this.getState();
        return state == DocumentState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH || state == DocumentState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH || state == DocumentState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH || state == DocumentState.GENERIC_DOCUMENT_CALCULATING_FPS;
    }

    /**
     * Called from resumeCapture and from every scheduleShutterTimeout that passes its guards.
     */
    public abstract void resetCaptureState();

    public abstract void setupPreview();

    /**
     * The visibility change is posted to the UI thread, so capture may be called from another
     * thread.
     */
    public void showPreviewSurface() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DocumentCaptureFragment2.this.documentView.previewSurface.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * On the obverse, currentDocuments is refilled from possibleDocuments, and when both
     * AT_IDCard_2002 and AT_IDCard_2010 remain only AT_IDCard_2010 stays. When another face may
     * follow, the flash is turned OFF before onFlashOff runs through CaptureCameraAction;
     * otherwise onFlashOff gets true at once.
     */
    public void capture(final CameraAction onFlashOff) {
        DocumentCaptureFragment2.this.showPreviewSurface();

        if (!this.reverseFace) {
            this.currentDocuments.clear();
            this.currentDocuments.addAll(possibleDocuments);

            if (this.currentDocuments.contains("AT_IDCard_2002") && this.currentDocuments.contains("AT_IDCard_2010")) {
                this.currentDocuments.remove("AT_IDCard_2002");
            }
        }

        if (this.shouldUseFlash()) {
            this.cameraSession.setFlashMode(
                    Parameter.FlashMode.OFF,
                    new CaptureCameraAction(this, onFlashOff)
            );
        } else {
            onFlashOff.execute(true);
        }
    }

    /**
     * False when only one document is configured and it has no reverse, or when onlyObverse is
     * set. The database lookup runs only when the list has exactly one entry, because && stops
     * early.
     */
    public final boolean shouldUseFlash() {
        boolean singleFaceDocument = allDocuments.size() == 1 && !VDDocumentsDB.getDocumentWithId(getActivity().getApplicationContext(), allDocuments.get(0)).hasReverse();
        return !singleFaceDocument && !this.onlyObverse;
    }

    @Override
    public void restartCamera(CameraAction onSuccess) {
        // The flag is set before the base restart so the next onStarted sees it and skips
        // PreviewStartedTask.
        this.isRestart.set(true);
        super.restartCamera(onSuccess);
    }

    @Override
    public void setCameraQueryArguments(CameraQuery query) {
        // Prefers autofocus and picks the lens from the facing setting read in loadConfiguration.
        query.preferAutoFocus(true)
                .facing(this.frontFacing ? Camera.Facing.FRONT : Camera.Facing.BACK);
    }

    /**
     * Called on the thread that delivers the picture, before the save work is posted; the result
     * becomes ImageCaptureTask.cropRect and may be null.
     */
    public abstract Rect detectReferenceRect(byte[] data, VDEnums.VDCaptureType type);

    /**
     * ImageCaptureTask reads index 0 as the full image and index 1 as the cut, so the list needs
     * at least two entries.
     */
    public abstract List<byte[]> splitDocumentImage(byte[] bytes, Rect reference, boolean findDocument);

    /**
     * A passport, judged by the first current document, wins over the face; each write holds
     * stateLock.
     */
    public final void updateState(DocumentFace face) {
        if (ValiDasDocument.isOfPassportType(this.currentDocuments.get(0))) {
            synchronized (this.stateLock) {
                this.state = DocumentState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH;
            }
        } else if (face == DocumentFace.OBVERSE) {
            synchronized (this.stateLock) {
                this.state = DocumentState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH;
            }
        } else {
            synchronized (this.stateLock) {
                this.state = DocumentState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH;
            }
        }
    }

    public final void resetDocumentList(DocumentFace face) {
        // lastDocumentType is always cleared, but the document lists are rebuilt only for the
        // obverse. On the reverse face the narrowed lists are kept.
        this.lastDocumentType = "";
        if (face == DocumentFace.OBVERSE) {
            this.reverseFace = false;
            this.possibleDocuments = new ArrayList<>(this.allDocuments);
            this.currentDocuments = new ArrayList<>(this.allDocuments);
        }
    }

    /**
     * With one document its own overlay is shown for either face. With several, the generic
     * overlay (null id) appears only on the obverse, and nothing is shown on the reverse.
     */
    public final void showDocumentHint(DocumentFace face) {
        if (this.currentDocuments.size() == 1) {
            this.documentView.showDocumentOverlay(this.currentDocuments.get(0), face, this.referenceRegion);
        } else if (face == DocumentFace.OBVERSE) {
            this.documentView.showDocumentOverlay(null, face, this.referenceRegion);
        }
    }

    @Override
    public String[] getCapturePermissions() {
        return CAMERA_PERMISSIONS;
    }

    @Override
    public CapturePermissionDialogListener createCapturePermissionDialogListener() {
        // Accepting needs no action, denying finishes with false, and on show both buttons take
        // the dialog button colour.
        return new CapturePermissionDialogAdapter() {
            @Override
            public void onClickCapturePermissionsAccepted(AlertDialog dialog) {
            }

            @Override
            public void onClickCapturePermissionsDenied(AlertDialog dialog) {
                sendFinishBroadcast(false);
            }

            @Override
            public void onCapturePermissionsShow(AlertDialog dialog) {
                int color = DocumentCaptureFragment2.this.getResources().getColor(R.color.vd_document_dialog_button);
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(color);
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(color);
            }
        };
    }

    @Override
    public int getCapturePermissionRequestCode() {
        // The permission request always uses code 1.
        return 1;
    }

    @Override
    public String getCapturePermissionDialogPositiveButtonText() {
        return this.positiveButtonText;
    }

    @Override
    public String getCapturePermissionDialogNegativeButtonText() {
        // The negative button uses the platform's own cancel text.
        return getActivity().getResources().getString(android.R.string.cancel);
    }

    /**
     * Reads under stateLock, pairing with the locked writes in updateState.
     */
    public DocumentState getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }

    @Override
    public AlertDialog.Builder createPermissionDialogBuilder() {
        // Message and title are read as HTML, like the other dialogs here.
        return (new AlertDialog.Builder(getActivity(), R.style.VeridasDialog)).setMessage(HtmlCompat.fromHtml(this.permissionRefused, HtmlCompat.FROM_HTML_MODE_LEGACY)).setTitle(HtmlCompat.fromHtml(this.permissionRefusedTitle, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public String[] getHardwareRequirements() {
        // Only the camera autofocus feature is required; a failure leads to
        // onHardwareRequirementsFailed.
        return new String[]{PackageManager.FEATURE_CAMERA_AUTOFOCUS};
    }

    @Override
    public View getPreviewSurface() {
        return this.rootView.findViewById(R.id.vd_document_surface_view_camera);
    }

    /**
     * Runs on the save worker thread with one picture, its capture type and the detected crop
     * rect; it saves one or two JPEGs and may end the session.
     */
    public class ImageCaptureTask implements Runnable {
        public final byte[] imageData;
        public final VDEnums.VDCaptureType captureType;
        public final Rect cropRect;

        /**
         * Returns false when brights detection is off. Otherwise the bytes are wrapped with the
         * preview width, height and sensor rotation, and the whole frame is checked.
         */
        public final boolean hasBrightsInRegion(byte[] imageData) {
            if (DocumentCaptureFragment2.this.brightsDetectionEnabled) {
                CameraController controller = DocumentCaptureFragment2.this.cameraSession;
                Resolution previewResolution = controller.previewResolution;
                int sensorRotation = controller.camera.getSensorRotation();
                DocumentImage image = new DocumentImage(imageData, previewResolution.width, previewResolution.height, sensorRotation);
                Rect fullFrameRect = new Rect(0, 0, previewResolution.width, previewResolution.height);
                return image.hasBrightInTheRegion(fullFrameRect);
            } else {
                return false;
            }
        }

        @Override
        public void run() {
            DocumentCaptureFragment2<C, V> fragment = DocumentCaptureFragment2.this;
            // Three paths: with no cutting one image is saved with cut false; otherwise a full and
            // a cut image are saved, through the non-passport branch or the passport branch.
            if (!fragment.cutImage && !fragment.cutScreen) {
                List<String> documentsList = fragment.reverseFace ? fragment.allDocuments : fragment.possibleDocuments;
                this.saveAndBroadcast(
                        this.imageData,
                        this.captureType,
                        documentsList,
                        fragment.flashEnabled,
                        this.hasBrightsInRegion(this.imageData),
                        false
                );
            } else {
                if (this.captureType != VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH) {
                    boolean hasBrights = this.hasBrightsInRegion(this.imageData);
                    Bitmap bitmapImage = BitmapFactory.decodeByteArray(this.imageData, 0, this.imageData.length);

                    List<byte[]> splitImages = new ArrayList<>();
                    // In screen mode both entries come from the bitmap: the whole image first,
                    // then the part that matched the screen.
                    if (fragment.cutScreen) {
                        // Crop the picture to the part that was visible on the screen
                        Point screenDimensions = this.getScreenSize(fragment.requireActivity());
                        Point imageDimensions = new Point(bitmapImage.getWidth(), bitmapImage.getHeight());
                        // For example, with a 1080x2400 image and a 1080x2340 screen the ratio is
                        // 1.0 and the adjusted height is 2340. The crop then keeps rows 30 to
                        // 2370. An image wider for its height than the screen keeps a band of
                        // columns instead: 480x640 on a 320x470 screen keeps columns 22 to 457.
                        float widthRatio = Math.min((float) imageDimensions.x / (float) screenDimensions.x, (float) imageDimensions.y / (float) screenDimensions.y);
                        float adjustedHeight = (float) screenDimensions.y * widthRatio;
                        float heightDifference = ((float) imageDimensions.y - adjustedHeight) / 2.0F;
                        float adjustedWidth = (float) screenDimensions.x * widthRatio;
                        Bitmap croppedBitmap = Bitmap.createBitmap(bitmapImage, (int) (((float) imageDimensions.x - adjustedWidth) / 2.0F), (int) heightDifference, (int) adjustedWidth, (int) adjustedHeight);
                        byte[] fullImageBytes = fragment.bitmapToJpeg(bitmapImage, false);
                        byte[] croppedImageBytes = fragment.bitmapToJpeg(croppedBitmap, false);
                        splitImages.add(fullImageBytes);
                        splitImages.add(croppedImageBytes);
                    } else {
                        // findDocument is passed as true, and the subclass returns the full and
                        // cut images.
                        splitImages.addAll(fragment.splitDocumentImage(
                                fragment.bitmapToJpeg(bitmapImage, false),
                                this.cropRect,
                                true
                        ));
                    }

                    byte[] imageBytes = splitImages.get(0);
                    byte[] cutImage = splitImages.get(1);
                    // The non-passport branch reports allDocuments on the reverse face and
                    // possibleDocuments otherwise, as onDocumentCaptured logs.
                    List<String> documentsList = fragment.reverseFace ? fragment.allDocuments : fragment.possibleDocuments;
                    this.saveAndBroadcast(
                            imageBytes,
                            this.captureType,
                            documentsList,
                            fragment.flashEnabled,
                            hasBrights,
                            false
                    );
                    this.saveAndBroadcast(
                            cutImage,
                            this.captureType,
                            documentsList,
                            fragment.flashEnabled,
                            hasBrights,
                            true
                    );
                } else {
                    // Passports always report possibleDocuments, whichever face is set.
                    VDEnums.VDCaptureType passportType = VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH;
                    boolean hasBrights = this.hasBrightsInRegion(this.imageData);
                    Bitmap bitmapImage = BitmapFactory.decodeByteArray(this.imageData, 0, this.imageData.length);

                    // The image is already upright (processCapture turned it), so it is encoded
                    // as it is.
                    byte[] fullImage = fragment.bitmapToJpeg(bitmapImage, false);
                    byte[] cutImageData;

                    if (fragment.cutScreen) {
                        Point screenDimensions = this.getScreenSize(fragment.requireActivity());
                        Point imageDimensions = new Point(bitmapImage.getWidth(), bitmapImage.getHeight());
                        float widthRatio = Math.min((float) imageDimensions.x / (float) screenDimensions.x, (float) imageDimensions.y / (float) screenDimensions.y);
                        float adjustedHeight = (float) screenDimensions.y * widthRatio;
                        float heightDifference = ((float) imageDimensions.y - adjustedHeight) / 2.0F;
                        float adjustedWidth = (float) screenDimensions.x * widthRatio;

                        Bitmap croppedBitmap = Bitmap.createBitmap(bitmapImage, (int) (((float) imageDimensions.x - adjustedWidth) / 2.0F), (int) heightDifference, (int) adjustedWidth, (int) adjustedHeight);
                        cutImageData = fragment.bitmapToJpeg(croppedBitmap, false);
                    } else {
                        // The margin is 5% of the preview height: 1080 gives 54. With cropRect
                        // (100,30) sized 800x500 in a 1920x1080 image, x is 46 and y is clamped to
                        // 0, so the margin adds 108 to the width and 54 to the height: a 908x554
                        // cut. Sizes that would pass the edge are cut to the image width or height
                        // minus x or y.
                        byte[] tempCutImage = null;
                        if (cropRect != null) {
                            Bitmap resizedBitmap = fragment.resizeIfTooLarge(this.imageData);
                            Bitmap sourceBitmap = resizedBitmap != null ? resizedBitmap
                                    : BitmapFactory.decodeByteArray(this.imageData, 0, this.imageData.length);
                            // The image and the crop rect are upright already: no turn.
                            Matrix matrix = new Matrix();
                            CameraController controller = fragment.cameraSession;
                            int margin = (int) ((double) controller.previewResolution.height * 0.05);

                            int x = cropRect.left - margin;
                            if (x < 0) {
                                x = 0;
                            }
                            int y = cropRect.top - margin;
                            if (y < 0) {
                                y = 0;
                            }

                            // The margin is added on both sides unless the crop touches the image border
                            int horizontalMultiplier = x != 0 ? 2 : 1;
                            int verticalMultiplier = y != 0 ? 2 : 1;
                            // The crop stays within the image it is taken from.
                            Resolution outputResolution = new Resolution(sourceBitmap.getWidth(), sourceBitmap.getHeight());

                            int sizeX = horizontalMultiplier * margin;
                            int sizeY = margin * verticalMultiplier;
                            int cutWidth = cropRect.width() + x + sizeX > outputResolution.width ? outputResolution.width - x : cropRect.width() + sizeX;
                            int cutHeight = cropRect.height() + y + sizeY > outputResolution.height ? outputResolution.height - y : cropRect.height() + sizeY;
                            Bitmap result = Bitmap.createBitmap(sourceBitmap, x, y, cutWidth, cutHeight, matrix, true);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Encoded at quality 50, like bitmapToJpeg.
                            result.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                            tempCutImage = baos.toByteArray();
                        }

                        // Without a crop rect, the full image is used as the cut.
                        if (tempCutImage == null) {
                            tempCutImage = fragment.bitmapToJpeg(bitmapImage, false);
                        }

                        cutImageData = tempCutImage;
                    }

                    this.saveAndBroadcast(
                            fullImage,
                            passportType,
                            fragment.possibleDocuments,
                            fragment.flashEnabled,
                            hasBrights,
                            false
                    );
                    this.saveAndBroadcast(
                            cutImageData,
                            passportType,
                            fragment.possibleDocuments,
                            fragment.flashEnabled,
                            hasBrights,
                            true
                    );
                }
            }

            // Finish when no further capture of this document is expected
            VDEnums.VDCaptureType type = this.captureType;
            // Finish cases: any reverse with flash; a reverse without flash when reverse flash is
            // off; a passport; an obverse without flash when obverse flash is off and no other
            // face follows; an obverse with flash when no other face follows. Even then, the
            // finish broadcast is sent only when the camera session is not busy.
            if (type == VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH ||
                    (type == VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH &&
                            !fragment.reverseFlash) ||
                    type == VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH ||
                    (type == VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH &&
                            !fragment.obverseFlash &&
                            !fragment.shouldUseFlash()) ||
                    (type == VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH &&
                            !fragment.shouldUseFlash())) {

                if (!fragment.cameraSession.isBusy()) {
                    fragment.sendFinishBroadcast(true);
                }
            }
        }

        /**
         * Saves the JPEG under a suffix made from the capture type name, with "_cut" added when
         * cut is true, and broadcasts its path. The flashOn value is sent under the blurry key.
         * An image that can't be saved ends the session unsuccessful. An IllegalStateException is
         * only logged, and nothing is broadcast.
         */
        public final void saveAndBroadcast(
                byte[] imageData,
                VDEnums.VDCaptureType captureType,
                List<String> documentIds,
                boolean flashOn,
                boolean hasBrights,
                boolean cut
        ) {
            try {
                String suffix = cut ? captureType.name() + "_cut" : captureType.name();
                // requireActivity throws IllegalStateException when the fragment is detached,
                // which lands in the second catch.
                String path = Util.saveJpgInPrivateLocation(requireActivity(), imageData, suffix);
                Intent intent = new Intent("com.veridas.documentCapture.documentFragment.imageCaptured");
                intent.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.path", path);
                intent.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.type", captureType);
                intent.putStringArrayListExtra(
                        "com.veridas.documentCapture.documentFragment.imageCaptured.documents",
                        new ArrayList<>(documentIds)
                );
                intent.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.blurry", flashOn);
                intent.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.hasBrights", hasBrights);
                intent.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.cut", cut);
                FragmentActivity activity = getActivity();
                // A detached fragment has no activity, so the broadcast is skipped although the
                // image was saved.
                if (activity != null) {
                    VeridasPackageBroadcastHelper.INSTANCE.send(activity, intent);
                }
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                sendFinishBroadcast(false);
            } catch (IllegalStateException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

        public ImageCaptureTask(byte[] imageData, VDEnums.VDCaptureType captureType, Rect cropRect) {
            this.imageData = imageData;
            this.captureType = captureType;
            this.cropRect = cropRect;
        }

        /**
         * From API 17 the real size counts the system bars, so the screen crop matches the whole
         * display; older versions use the app area.
         */
        public final Point getScreenSize(Activity activity) {
            Point screenSize = new Point();
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(screenSize);
            } else {
                display.getSize(screenSize);
            }
            return screenSize;
        }
    }

    /**
     * true reports a completed capture, false a failure, a denied permission or failed hardware;
     * with no activity nothing is sent.
     */
    public final void sendFinishBroadcast(boolean finished) {
        final String action = "com.veridas.documentCapture.documentFragment.finishFragment";
        Intent intent = new Intent(action);
        intent.putExtra("com.veridas.documentCapture.documentFragment.finishFragment", finished);
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            VeridasPackageBroadcastHelper.INSTANCE.send(activity, intent);
        }
    }

    @Override
    public CameraListener getCameraListener() {
        return new CameraAdapter() {
            @Override
            public void onParametersChanged(Camera camera) {
                // A parameter change rebuilds the overlay on the UI thread, as after a
                // configuration change.
                runOnUiThread(new ResetOverlayTask(DocumentCaptureFragment2.this));
            }

            @Override
            public void onStarted(final Camera camera) {
                // The camera is stored on the controller and its listener attached here; onPaused
                // detaches it again.
                CameraController cameraController = DocumentCaptureFragment2.this.cameraSession;
                cameraController.camera = camera;
                camera.addCameraListener(cameraController.cameraListener);

                CameraAction onCameraReady = new CameraAction() {
                    @Override
                    public void execute(boolean success) {
                        // On a restart the flag is only cleared and the preview tasks are not
                        // repeated; any other start posts PreviewStartedTask with the display
                        // size.
                        if (!DocumentCaptureFragment2.this.isRestart.get()) {
                            Point displaySize = getDisplaySize();
                            runOnUiThread(new PreviewStartedTask(DocumentCaptureFragment2.this, displaySize));
                        } else {
                            DocumentCaptureFragment2.this.isRestart.set(false);
                        }
                    }
                };
                // Started only when not running, so a restart does not reset the running timer.
                if (!cameraController.sessionTimer.isRunning()) {
                    cameraController.sessionTimer.start();
                }
                cameraController.runWhenReady(new CaptureActionTask(cameraController, onCameraReady));
            }
        };
    }

    /**
     * Resizes only when the preview exceeds the megapixel setting by more than 0.5 and its aspect
     * ratio is within 0.005 of the picture's. A 1920x1080 preview is 2.07 Mpx, above 1.5 for a
     * setting of 1, so the picture is scaled to outputResolution. Otherwise null is returned and
     * callers decode the original bytes.
     */
    public final Bitmap resizeIfTooLarge(byte[] imageBytes) {
        CameraController controller = this.cameraSession;
        Resolution previewRes = controller.previewResolution;
        Resolution pictureRes = controller.pictureResolution;
        int previewPixels = previewRes.width * previewRes.height;
        double previewMpx = (double) previewPixels / 1000000.0;
        if (previewMpx > (double) this.megapixels + 0.5) {
            float previewAspectRatio = (float) previewRes.width / (float) previewRes.height;
            boolean sameAspectRatio = Math.abs(previewAspectRatio - pictureRes.aspectRatio) < 0.005f;
            if (sameAspectRatio) {
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                Resolution outputRes = this.cameraSession.outputResolution;
                Bitmap bitmap = Bitmap.createScaledBitmap(imageBitmap, outputRes.width, outputRes.height, false);
                VDLogger.logTag("CAPTURE_RESIZED", "true");
                return bitmap;
            }
        }
        return null;
    }

    /**
     * With imageCapture true the bitmap is turned by the camera's picture rotation first; either
     * way a new bitmap is encoded as JPEG at quality 50.
     */
    public final byte[] bitmapToJpeg(Bitmap bitmap, boolean imageCapture) {
        Matrix matrix = new Matrix();
        if (imageCapture) {
            matrix.postRotate(this.cameraSession.camera.getPictureRotation());
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        return stream.toByteArray();
    }

    public final void executeAction(CameraAction action, boolean value) {
        // A null action is skipped, so callers need not check it.
        if (action != null) {
            action.execute(value);
        }
    }

    /**
     * The two obverse types and the passport type map to the obverse class; any other type,
     * including null, maps to the reverse class.
     */
    public final ArtifactClass artifactClassOf(VDEnums.VDCaptureType type) {
        if (type != VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH && type != VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH && type != VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH) {
            return ArtifactClass.DOCUMENT_REVERSE;
        } else {
            return ArtifactClass.DOCUMENT_OBVERSE;
        }
    }

    public final byte[] writeMetadata(byte[] imageBytes, ArtifactClass artifactClass) {
        try {
            // getBytes uses the platform default charset; the SHA-256 hash of the class name is
            // appended after the JPEG bytes before the metadata is written.
            byte[] classNameBytes = artifactClass.getClassName().getBytes();
            byte[] classHash = IntegrityCalculation.Companion.hashString(classNameBytes, "SHA-256");
            // The image bytes are followed by the hash of the artifact class
            byte[] signedBytes = new byte[imageBytes.length + classHash.length];
            System.arraycopy(imageBytes, 0, signedBytes, 0, imageBytes.length);
            System.arraycopy(classHash, 0, signedBytes, imageBytes.length, classHash.length);
            return ExifMetadataIO.writeDocumentCaptureMetadata(this.requireContext(), "4.8.0", signedBytes, this.cameraSession.codeScanner.getFoundCodes(), artifactClass);
        } catch (IllegalStateException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return imageBytes;
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes) {
    }

    /**
     * updateState writes only the three searching values; this class compares the others but does
     * not assign them.
     */
    public enum DocumentState {
        GENERIC_DOCUMENT_CALCULATING_AWAITING,
        GENERIC_DOCUMENT_CALCULATING_FPS,
        GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH,
        GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH,
        GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH,
        GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH,
        GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH,
        GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH,
        GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH,
        GENERIC_DOCUMENT_SAVING_FRAME_WITH_FLASH,
        GENERIC_DOCUMENT_FRAME_SAVED
    }
}
