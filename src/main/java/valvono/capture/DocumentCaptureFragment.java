/*
 * Captures a generic document by acting as the ValiDas delegate and turning its callbacks into
 * state changes under stateLock and updates to documentView. The callbacks cover document type,
 * detection progress, template proximity, bright spots and FPS. Configuration is read once when
 * the fragment is created. Each preview frame taken with flash is checked for exposure and flash
 * position. A poorly exposed frame switches to the torch through FlashTorchAction, while a
 * front-facing landscape frame whose flash misses the reference area opens a dialog that can
 * restart the preview without flash once, through restartWithoutFlash and RestartPreviewAction.
 */
package valvono.capture;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.talbetro.camera.parameter.ParametersBuilder;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.fragment.DasFragment;
import com.talbetro.fragment.FragmentLifecycleAdapter;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;
import com.talbetro.util.reference.GeometryUtils;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.DocumentImage;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;
import valvono.camera.resolution.PreviewResolutionStrategy;
import valvono.controller.CaptureViewController;
import valvono.controller.CountdownRunnable;
import valvono.controller.DocumentDetectedRunnable;
import valvono.controller.SearchingOverlayRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that captures a generic document: first the frontside, and then the backside of the
 * document, if necessary.
 */

public class DocumentCaptureFragment
        extends DocumentCaptureFragment2<VDDocumentConfiguration, DocumentClassificationViewModel>
        implements ValiDas.IValiDas {

    /**
     * Zero is written to detectionProgress and activeRequests when a capture restarts without
     * flash, so no countdown value or camera request carries over.
     */
    public static final int UNSET_FLAG = 0;

    /**
     * Message and title of the restart-without-flash dialog, read from configuration.
     */
    public String repeatNoFlashAlert;
    public String repeatNoFlashAlertTitle;
    /**
     * Read by loadConfiguration; alertStyle2 and positiveButtonText2 also style the restart
     * dialog, and the brightsHelp values drive the bright-spot warning.
     */
    public String alertStyle2;
    public int brightsHelpColor;
    public String brightsHelpText;
    /**
     * True when the "facing" setting equals "front" ignoring case; together with landscape
     * orientation it turns on the flash-position checks in onPreviewFrame.
     */
    public boolean frontFacing2;
    /**
     * When false, detectReferenceRect returns null without searching.
     */
    public boolean cutImage2;
    public String positiveButtonText2;
    /**
     * Cleared by restartWithoutFlash, so the restart dialog is offered at most once; hasFlash
     * reports this value.
     */
    public boolean canRestart = true;

    /**
     * Configuration is loaded on creation, and every resume clears the shown document type by
     * passing nulls.
     */
    public DocumentCaptureFragment() {
        addLifecycleListener(new FragmentLifecycleAdapter() {
            @Override
            public void onCreated(DasFragment fragment, Bundle savedInstanceState) {
                DocumentCaptureFragment.loadConfiguration(DocumentCaptureFragment.this);
            }

            @Override
            public void onResumed(DasFragment fragment) {
                documentView.showDocumentType(null, null, null);
            }
        });
    }

    /**
     * Settings are read in order. The first caught exception is logged and stops reading, so the
     * remaining fields keep their current values.
     */
    public static void loadConfiguration(DocumentCaptureFragment fragment) {
        Configuration configuration = fragment.getConfiguration();
        try {
            fragment.alertStyle2 = configuration.getString("alertstyle");
            fragment.brightsHelpColor = configuration.getColor("brightshelpcolor");
            fragment.brightsHelpText = configuration.getString("brightshelptext");
            fragment.frontFacing2 = configuration.getString("facing").equalsIgnoreCase("front");
            fragment.cutImage2 = configuration.getBoolean("cutimage");
            fragment.positiveButtonText2 = configuration.getString("positivebuttontext");
            fragment.repeatNoFlashAlert = configuration.getString("repeatnoflashalert");
            fragment.repeatNoFlashAlertTitle = configuration.getString("repeatnoflashalerttitle");
        } catch (IllegalColorValueException | PropertyNameNotFoundException exception) {
            Log.e(fragment.getClass().getSimpleName(), exception.getMessage(), exception);
        }

        // use a custom rectangle scale for the front facing camera
        if (fragment.frontFacing2) {
            // Runs even after a configuration error, using whatever frontFacing2 holds at that
            // point.
            ValiDas.setRectangleScale(
                    ValiDas.getDisplayOrientation() == DisplayOrientation.LANDSCAPE ? 0.5f : 0.75f);
        }
    }

    /**
     * Clears canRestart first so the offer cannot repeat, and zeroes the countdown progress and
     * pending camera requests. It then restarts the preview, and RestartPreviewAction resumes the
     * obverse search once the camera reports back.
     */
    public static void restartWithoutFlash(DocumentCaptureFragment fragment) {
        VDLogger.logTag("RESTART_PROCESS_NOT_CORRECT_FLASH",
                "Restarting process because there is not a centered flash");
        fragment.canRestart = false;
        fragment.detectionProgress = UNSET_FLAG;
        fragment.cameraSession.activeRequests = UNSET_FLAG;
        fragment.camera.restartPreview(new RestartPreviewAction(fragment));
    }

    @Override
    public void initializeCapture() {
        ValiDas.setDelegate(this);
    }

    @Override
    public Rect detectReferenceRect(byte[] frame, VDEnums.VDCaptureType type) {
        if (!cutImage2) {
            return null;
        }

        // Only the two reverse capture types map to REVERSE; every other type maps to OBVERSE.
        VDDocumentsDB.CaptureSide captureSide = (type == VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH ||
                type == VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH) ?
                VDDocumentsDB.CaptureSide.REVERSE : VDDocumentsDB.CaptureSide.OBVERSE;
        if (reverseFace) {
            return null;
        }

        int rotation = cameraSession.camera.getSensorRotation();
        Resolution pictureResolution = cameraSession.pictureResolution;
        return ValiDas.searchDocumentInImage(getContext(), getDisplaySize(),
                getCorrectedDisplaySize(), currentDocuments.get(0), captureSide, frame,
                pictureResolution.width, pictureResolution.height, rotation);
    }

    @Override
    public void documentTypeFound(List<String> documentTypes) {
        if (!active.get()) {
            return;
        }
        if (allDocuments.size() <= 1) {
            return;
        }

        String documentType = documentTypes != null ? documentTypes.get(0) : "";
        if (!lastDocumentType.equalsIgnoreCase(documentType)) {
            DocumentCaptureFragment2.DocumentState state = getState();
            lastDocumentType = documentType;
            if (state == DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH) {
                documentView.showDocumentType(documentType, DocumentFace.OBVERSE, referenceRegion);
            } else if (state == DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH) {
                documentView.showDocumentType(documentType, DocumentFace.REVERSE, referenceRegion);
            }
        }
        if (documentTypes != null) {
            currentDocuments.clear();
            currentDocuments.addAll(documentTypes);
        }
    }

    @Override
    public void setupPreview() {
        // do nothing
    }

    @Override
    public void resetCaptureState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shutterButton.setClickable(false);
                if (shutterButton.getVisibility() == View.VISIBLE) {
                    shutterButton.setVisibility(View.GONE);
                }
                captureInProgress = false;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void finishedFpsCalculation(double averageAnalysisTime, double analysisTimeStdDeviation) {
        DocumentCaptureFragment2.DocumentState state = getState();
        VDLogger.logTag("FPS", String.valueOf(averageAnalysisTime));
        if (state == DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_CALCULATING_FPS) {
            boolean isPassport = ValiDasDocument.isOfPassportType(allDocuments.get(0));
            resetCaptureUi();
            synchronized (this.stateLock) {
                this.state = isPassport ?
                        DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH :
                        DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH;
            }
            documentView.startCapture();
        }
    }

    @Override
    public void documentDetected(VDConstantDefinition.AnalysisType analysisType) {
        if (!active.get()) {
            return;
        }
        if (analysisType == VDConstantDefinition.AnalysisType.RECTANGLE_BOX_OBVERSE) {
            currentDocuments.clear();
            currentDocuments.addAll(allDocuments);
        }

        VDLogger.logTag("DOCUMENT_DETECTED", "documentDetected");
        cameraSession.detectionEnabled = false;
        CaptureViewController.ViewCallback callback = new CaptureViewController.ViewCallback() {
        };
        documentView.activity.runOnUiThread(new DocumentDetectedRunnable(documentView, callback));
    }

    /**
     * The progress value is kept in detectionProgress and mapped to a stage: 100 or more gives
     * COUNTDOWN_1, 63..99 gives COUNTDOWN_2, 26..62 gives COUNTDOWN_3, and anything lower hides
     * the countdown. For example, 70 gives COUNTDOWN_2.
     */
    @Override
    public void documentDetectionProgressPercentage(
            int percentage) {
        if (!active.get()) {
            return;
        }
        // Progress is recorded only in a search state; restartWithoutFlash zeroes
        // detectionProgress again.
        if (isSearching()) {
            detectionProgress = percentage;
            CaptureViewController.CountdownStage nextCountdownStage;
            if (percentage >= 100) {
                nextCountdownStage = documentView.updateStage(CaptureViewController.CountdownStage.COUNTDOWN_1);
            } else if (percentage > 62) {
                nextCountdownStage = documentView.updateStage(CaptureViewController.CountdownStage.COUNTDOWN_2);
            } else if (percentage > 25) {
                nextCountdownStage = documentView.updateStage(CaptureViewController.CountdownStage.COUNTDOWN_3);
            } else {
                nextCountdownStage = documentView.updateStage(CaptureViewController.CountdownStage.COUNTDOWN_INVISIBLE);
            }

            boolean update;
            // The countdown is redrawn only for these transitions, keyed by the ordinal of the
            // current stage. Ordinal 0 moves to INVISIBLE or COUNTDOWN_2, ordinal 1 to INVISIBLE
            // or COUNTDOWN_1, ordinal 2 only to INVISIBLE, and ordinal 3 only to COUNTDOWN_3;
            // other ordinals never redraw. For example, at ordinal 1 a percentage of 100 redraws
            // if updateStage returns COUNTDOWN_1.
            switch (documentView.countdownStage.ordinal()) {
                case 0:
                    update = nextCountdownStage == CaptureViewController.CountdownStage.COUNTDOWN_INVISIBLE || nextCountdownStage == CaptureViewController.CountdownStage.COUNTDOWN_2;
                    break;
                case 1:
                    update = nextCountdownStage == CaptureViewController.CountdownStage.COUNTDOWN_INVISIBLE || nextCountdownStage == CaptureViewController.CountdownStage.COUNTDOWN_1;
                    break;
                case 2:
                    update = nextCountdownStage == CaptureViewController.CountdownStage.COUNTDOWN_INVISIBLE;
                    break;
                case 3:
                    update = nextCountdownStage == CaptureViewController.CountdownStage.COUNTDOWN_3;
                    break;
                default:
                    update = false;
            }
            if (update) {
                documentView.activity.runOnUiThread(
                        new CountdownRunnable(documentView, nextCountdownStage, referenceRegion, getDisplaySize()));
            }

            // Posted on every search callback, whether or not the countdown was redrawn.
            runOnUiThread(new ProgressUpdateRunnable(this, percentage));
        }
    }

    @Override
    public void faceDetected() {
        // do nothing
    }

    @Override
    public void faceLost() {
        // do nothing
    }

    @Override
    public void templateDistance(VDConstantDefinition.TemplateProximity proximity) {
        if (!active.get() || documentView.countdownStage != CaptureViewController.CountdownStage.COUNTDOWN_INVISIBLE) {
            return;
        }

        DocumentCaptureFragment2.DocumentState state = getState();
        VDLogger.logTag("TEMPLATE_DISTANCE", proximity.toString());
        // The searching overlay appears only during a search with no capture in progress;
        // otherwise the document overlay is hidden.
        if (isSearching() && !captureInProgress) {
            documentView.activity.runOnUiThread(new SearchingOverlayRunnable(documentView));
        } else {
            documentView.hideDocumentOverlay();
        }
        int color;
        // ERROR draws in black and NOT_FOUND in white. Too far and too close use the configured
        // colors only while searching, and every other case is white; for example, EXTREMELY_CLOSE
        // outside a search draws white.
        switch (proximity) {
            case ERROR:
                color = Color.BLACK;
                break;
            case NOT_FOUND:
                color = Color.WHITE;
                break;
            case EXTREMELY_FAR:
                color = isSearching() ? documentVeryFarColor : Color.WHITE;
                break;
            case EXTREMELY_CLOSE:
                color = isSearching() ? documentVeryCloseColor : Color.WHITE;
                break;
            default:
                color = Color.WHITE;
        }

        Point displaySize = getDisplaySize();
        // Every branch draws the reference except NOT_FOUND outside a search.
        switch (proximity) {
            case ERROR:
                documentView.drawReference(color, referenceRegion, displaySize);
                break;
            case NOT_FOUND:
                if (isSearching()) {
                    documentView.drawReference(color, referenceRegion, displaySize);
                }
                break;
            case EXTREMELY_FAR:
                if (!isSearching()) {
                    documentView.drawReference(color, referenceRegion, displaySize);
                } else {
                    documentView.drawReference(color, referenceRegion, displaySize);
                }
                break;
            default:
                documentView.drawReference(color, referenceRegion, displaySize);
                break;
        }

        // pick the hint text for the current proximity and capture state
        CaptureViewController viewController = documentView;
        boolean searching = isSearching();
        String hint;
        // For ERROR the hint follows the state: reverse, passport, or else obverse. For NOT_FOUND
        // it is the same, except that a state outside the three searches gets the empty-document
        // string. Too far and too close hints need a running search, and every other proximity
        // shows the obverse hint.
        if (proximity == VDConstantDefinition.TemplateProximity.ERROR) {
            if (state.equals(DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH)) {
                hint = viewController.reverseHintText;
            } else if (state.equals(DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH)) {
                hint = viewController.passportHintText;
            } else {
                hint = viewController.obverseHintText;
            }
        } else if (proximity != VDConstantDefinition.TemplateProximity.NOT_FOUND) {
            if (proximity == VDConstantDefinition.TemplateProximity.EXTREMELY_FAR && searching) {
                hint = viewController.tooFarHintText;
            } else if (proximity == VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE && searching) {
                hint = viewController.tooCloseHintText;
            } else {
                hint = viewController.obverseHintText;
            }
        } else if (state.equals(DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH)) {
            hint = viewController.reverseHintText;
        } else if (state.equals(DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH)) {
            hint = viewController.obverseHintText;
        } else if (state.equals(DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH)) {
            hint = viewController.passportHintText;
        } else {
            hint = String.valueOf(viewController.activity.getText(R.string.vd_document_document_empty));
        }
        viewController.messageText = hint;

        // Only ERROR, NOT_FOUND, or too far or too close during a search are kept as they are;
        // anything else is stored as NOT_FOUND. For example, EXTREMELY_FAR outside a search is
        // saved as NOT_FOUND.
        proximity = proximity == VDConstantDefinition.TemplateProximity.ERROR || proximity == VDConstantDefinition.TemplateProximity.NOT_FOUND ||
                (proximity == VDConstantDefinition.TemplateProximity.EXTREMELY_FAR && isSearching()) ||
                (proximity == VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE && isSearching()) ?
                proximity : VDConstantDefinition.TemplateProximity.NOT_FOUND;
        templateProximity = proximity;
        showDocumentEmptyMessage();
    }

    @Override
    public boolean hasFlash() {
        return canRestart;
    }

    @Override
    public void onPreviewFrame(byte[] frame) {
        byte[] processedFrame = processCapture(frame, VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH);

        int orientation = cameraSession.camera.getSensorRotation();
        Resolution pictureResolution = cameraSession.pictureResolution;
        DocumentImage image = new DocumentImage(frame, pictureResolution.width, pictureResolution.height, orientation);
        boolean atLeastOneFlash = image.hasAtLeastOneFlash();
        boolean atLeastOneFlashInReference = image.hasAtLeastOneFlash(getScaledReferenceRect());
        cameraSession.codeScanner.areAllCodesFoundForAtLeastOneDocument();
        // An over- or under-exposed frame is handled as a plain frame, and so is a front-facing
        // landscape frame with no flash at all unless the named type is allowed. The preview
        // resolution is re-chosen for the corrected display size and applied with
        // FlashTorchAction, and nothing is captured from this frame.
        if (image.isOverExposed() || image.isUnderExposed() ||
                (!atLeastOneFlash && !allDocuments.contains("AT_DrivingLicense_2004") && frontFacing2
                        && ValiDas.getDisplayOrientation() == DisplayOrientation.LANDSCAPE)) {
            VDLogger.logTag("PICTURE_WITH_FLASH_IS_A_FRAME", "is a frame: true");
            Resolution resolution = Resolution.from(getCorrectedDisplaySize());
            ParametersBuilder builder = cameraSession.camera.createParametersBuilder()
                    .setPreviewResolutionSelectionStrategy(new PreviewResolutionStrategy())
                    .setPreferredPreviewResolution(resolution).build();
            cameraSession.setResolutions(builder.getSelectedPreviewResolution(), builder.getSelectedPictureResolution());
            builder.apply(new FlashTorchAction(this));
            return;
        }

        // A front-facing landscape frame whose flash falls outside the reference area offers the
        // restart dialog while canRestart is true. Every other frame is captured from the
        // processed bytes, and the preview is shown first if flash is active.
        if (atLeastOneFlash && !atLeastOneFlashInReference && canRestart && frontFacing2
                && ValiDas.getDisplayOrientation() == DisplayOrientation.LANDSCAPE) {
            onPreviewFrameReady();
        } else {
            VDLogger.logTag("PICTURE_WITH_FLASH_IS_A_FRAME", "is a frame: false");
            if (cameraSession.isFlashActive()) {
                showPreviewSurface();
            }

            capture(new ProcessFrameAction(this, processedFrame));
        }
    }

    @Override
    public void onPreviewFrameReady() {
        runOnUiThread(new RestartDialogRunnable(this, alertStyle2,
                repeatNoFlashAlertTitle, repeatNoFlashAlert, positiveButtonText2,
                new RestartDialogListener(this)));
    }

    @Override
    public List<byte[]> splitDocumentImage(byte[] imageBytes, Rect rectangle, boolean isReversedFace) {
        int orientation = cameraSession.camera.getSensorRotation();
        Resolution pictureResolution = isReversedFace ? cameraSession.highResPictureResolution : cameraSession.pictureResolution;

        List<byte[]> splitImages = new ArrayList<>();
        List<byte[]> imagesSplit = ValiDas.searchVariousDocumentWithAnalysisAndCutInImage(
                getContext(), getCorrectedDisplaySize(), imageBytes, pictureResolution.width, pictureResolution.height, orientation, rectangle);

        if (imagesSplit.size() != 0) {
            splitImages.add(imagesSplit.get(0));
            splitImages.add(imagesSplit.get(1));
        }
        return splitImages;
    }

    @Override
    public void brightDetected(List<Rect> rectangles) {
        if (!active.get()) {
            return;
        }

        if (!rectangles.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    documentView.messageText = brightsHelpText;
                    showDocumentEmptyMessage();
                    documentView.drawReference(brightsHelpColor, referenceRegion, getDisplaySize());
                }
            });
        }

        Resolution previewResolution = cameraSession.previewResolution;
        Point scaledDisplaySize = getCorrectedDisplaySize();
        Point previewSize = new Point(previewResolution.width, previewResolution.height);
        // The corrected size is kept in landscape and swapped otherwise; for example (1080, 1920)
        // in portrait becomes (1920, 1080).
        Point displaySize = ValiDas.getDisplayOrientation() == DisplayOrientation.LANDSCAPE ?
                new Point(scaledDisplaySize.x, scaledDisplaySize.y) :
                new Point(scaledDisplaySize.y, scaledDisplaySize.x);

        List<Rect> scaled = new ArrayList<>();
        for (Rect r : rectangles) {
            scaled.add(GeometryUtils.rescaleRect(r, previewSize, displaySize));
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                documentView.showBrightRects(scaled);
            }
        });
    }
}
