/*
 * Holds the capture screen's overlay views, together with the texts and the color they show, which
 * are read from the configuration once at construction. Callers on any thread write the shared
 * state (messageText, documentText, countdownStage, overlayText) and then post a Runnable that
 * copies it into the views. Those runnables read the fields only when they run, so the last write
 * before the UI thread reaches them wins. Hint choice is split into three steps: hintFor picks the
 * text, showDocumentOverlay stores it, and showOverlay displays it again on later calls. The
 * countdown and detection runnables in this package write countdownStage and the views directly on
 * the UI thread.
 */
package valvono.controller;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.log.Log;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.other.TranslucentLayer;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import java.util.Collections;
import java.util.List;

import valvono.capture.DocumentCaptureFragment2;

/**
 * The views of the capture screen over the camera preview: the guide drawn by the translucent
 * layer, the hint line, the document type label, the countdown and the document overlay that
 * names the face to show. Methods that change views may be called from any thread; they run
 * their view work on the UI thread.
 */
public class CaptureViewController {
    public static final String TAG = CaptureViewController.class.getSimpleName();

    /**
     * Countdown shown while detection progresses. DocumentCaptureFragment's transition table
     * depends on this declaration order: from 3 to 2, from 2 to 1, and from invisible to 3.
     */
    public enum CountdownStage {
        /**
         * Ordinals 0 to 2 become the shown numbers 3 to 1 through 3 - ordinal in
         * CountdownRunnable. COUNTDOWN_INVISIBLE must stay last, since it is never shown as a
         * number.
         */
        COUNTDOWN_3,
        COUNTDOWN_2,
        COUNTDOWN_1,
        COUNTDOWN_INVISIBLE
    }

    /**
     * Implemented by the capture fragment that this controller draws for.
     */
    public interface CaptureViewCallback {
    }

    /**
     * Handed to DocumentDetectedRunnable by the caller of a detection.
     */
    public interface ViewCallback {
    }

    public final FragmentActivity activity;
    public final DocumentCaptureFragment2<?, ?> fragment;
    /**
     * The camera preview surface (SurfaceView).
     */
    public final View previewSurface;
    /**
     * Draws both the guide rectangle and the bright-spot outlines. Every bright-spot call in this
     * class passes shutterButtonBorderPaint.
     */
    public final TranslucentLayer translucentLayer;
    public final TextView hintView;
    public final TextView documentTypeView;
    public final TextView countdownView;
    public final TextView overlayView;
    /**
     * Outline of the bright spots; its color is set by the fragment.
     */
    public final Paint shutterButtonBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The hint line's text. Callers write it and the next view update shows it.
     */
    public volatile String messageText;
    public String passportHintText;
    public String obverseHintText;
    public String reverseHintText;
    public String tooFarHintText;
    public String tooCloseHintText;
    /**
     * The document type label; the empty-document string while no type is known.
     */
    public volatile String documentText;
    public int documentDetectedColor;
    /**
     * Written from calling threads by resetView, startCapture and hideOverlay, and from the UI
     * thread by the countdown and detection runnables. Being volatile, each side sees the other's
     * last write.
     */
    public volatile CountdownStage countdownStage = CountdownStage.COUNTDOWN_INVISIBLE;
    /**
     * Set by ShowDocumentTask: true once the obverse is done and the reverse is asked for.
     */
    public boolean frontShown;

    private final String emptyDocumentText;
    /**
     * This default makes the label just the id when the documenttext key cannot be read.
     */
    private String documentTextFormat = "%s";
    /**
     * Stays null until the first showDocumentOverlay call; showOverlay does nothing while it is
     * null.
     */
    private volatile String overlayText;

    public CaptureViewController(Configuration configuration, View rootView, FragmentActivity activity,
                                 DocumentCaptureFragment2<?, ?> fragment, WorkerThreads workerThreads) {
        this.activity = activity;
        this.fragment = fragment;
        this.previewSurface = rootView.findViewById(R.id.vd_document_surface_view_camera);
        this.translucentLayer = rootView.findViewById(R.id.vd_document_document_translucent_layer);
        this.hintView = rootView.findViewById(R.id.vd_document_text_view_hint);
        this.documentTypeView = rootView.findViewById(R.id.vd_document_text_view_document_type);
        this.countdownView = rootView.findViewById(R.id.vd_document_text_view_countdown);
        this.overlayView = rootView.findViewById(R.id.vd_document_text_view_overlay);
        // Stroke style only, so the bright spots are outlined rather than filled.
        this.shutterButtonBorderPaint.setStyle(Paint.Style.STROKE);
        this.shutterButtonBorderPaint.setStrokeWidth(4f);
        this.emptyDocumentText = activity.getString(R.string.vd_document_document_empty);
        // The label starts empty; resetView and a null id in showDocumentType return it to this
        // value.
        this.documentText = emptyDocumentText;
        // All keys share one try block, so the first missing key or bad color skips every later
        // assignment. For example, a missing toofarhinttext leaves tooFarHintText and
        // tooCloseHintText null, documentTextFormat at "%s" and documentDetectedColor at 0. The
        // error is only logged.
        try {
            passportHintText = configuration.getString("passporthinttext");
            obverseHintText = configuration.getString("obversehinttext");
            reverseHintText = configuration.getString("reversehinttext");
            tooFarHintText = configuration.getString("toofarhinttext");
            tooCloseHintText = configuration.getString("tooclosehinttext");
            documentTextFormat = configuration.getString("documenttext");
            documentDetectedColor = configuration.getColor("documentdetectedcolor");
        } catch (IllegalColorValueException | PropertyNameNotFoundException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        // The first search asks for the obverse. ShowDocumentTask later replaces this with the
        // document's obverse or passport hint.
        this.messageText = obverseHintText;
    }

    /**
     * Back to a plain search view for the next face: no countdown, no brights, no type label.
     */
    public void resetView() {
        // The stage and the label text change at once on the calling thread; only the view changes
        // wait for the UI thread.
        countdownStage = CountdownStage.COUNTDOWN_INVISIBLE;
        documentText = emptyDocumentText;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countdownView.setVisibility(View.GONE);
                documentTypeView.setVisibility(View.GONE);
                // An empty list removes every bright-spot outline.
                translucentLayer.showBrightRects(Collections.<Rect>emptyList(), shutterButtonBorderPaint);
            }
        });
    }

    /**
     * A search starts: the countdown is hidden and the hint line shows messageText.
     */
    public void startCapture() {
        countdownStage = CountdownStage.COUNTDOWN_INVISIBLE;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countdownView.setVisibility(View.GONE);
                // This already runs on the UI thread, so runOnUiThread inside showReadyHint runs
                // the update at once instead of queuing it.
                showReadyHint();
            }
        });
    }

    /**
     * Sets the type label for a recognised document (documenttext, with the id for %s) and shows
     * it; a null id clears and hides it. The face and region do not change the label.
     */
    public void showDocumentType(String documentId, DocumentFace face, Rect region) {
        // Example: with documenttext "Type %s" and id "ID", the label becomes "Type ID". A format
        // without %s ignores the id.
        documentText = documentId == null ? emptyDocumentText : String.format(documentTextFormat, documentId);
        // The text is handed over as a value, so a later write to documentText does not change
        // what this task shows.
        activity.runOnUiThread(new ShowDocumentTextTask(this, documentId == null ? null : documentText));
    }

    /**
     * Returns the stage to show for a detection progress; the caller decides whether the countdown
     * may move there.
     */
    public CountdownStage updateStage(CountdownStage stage) {
        // Any stage comes back as given, so the caller's transition rules alone decide where the
        // countdown goes.
        return stage;
    }

    /**
     * Hides the document overlay for now; SearchingOverlayRunnable shows it again.
     */
    public void hideDocumentOverlay() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the visibility changes. overlayText is kept, so showOverlay can bring back
                // the same text.
                overlayView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Draws the guide rectangle (in display coordinates of a display of the given size) in color.
     */
    public void drawReference(int color, Rect rect, Point displaySize) {
        // Unlike the view methods above, this calls the layer on the current thread without
        // posting to the UI thread.
        translucentLayer.drawReference(color, rect, displaySize);
    }

    /**
     * Circles the bright spots (display coordinates); an empty list removes them.
     */
    public void showBrightRects(List<Rect> rects) {
        translucentLayer.showBrightRects(rects, shutterButtonBorderPaint);
    }

    /**
     * Redraws the guide without bright spots.
     */
    public void updateRegion(int color, Rect rect, Point displaySize) {
        // Bright spots are cleared before the guide is redrawn, so outlines from an earlier
        // detection do not stay around the new guide.
        translucentLayer.showBrightRects(Collections.<Rect>emptyList(), shutterButtonBorderPaint);
        translucentLayer.drawReference(color, rect, displaySize);
    }

    /**
     * Hides everything drawn over the guide: the document overlay, the countdown and the brights.
     */
    public void hideOverlay() {
        // Unlike resetView, this leaves the type label and the hint line as they are.
        countdownStage = CountdownStage.COUNTDOWN_INVISIBLE;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.setVisibility(View.GONE);
                countdownView.setVisibility(View.GONE);
                translucentLayer.showBrightRects(Collections.<Rect>emptyList(), shutterButtonBorderPaint);
            }
        });
    }

    /**
     * Shows messageText on the hint line.
     */
    public void showReadyHint() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hintView.setText(messageText);
                hintView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows over the guide which face of which document to present; a null id is any of the
     * configured documents.
     */
    public void showDocumentOverlay(String documentId, DocumentFace face, Rect region) {
        overlayText = hintFor(documentId, face);
        showOverlay();
    }

    /**
     * Shows the overlay last set by showDocumentOverlay, if any.
     */
    void showOverlay() {
        // Read once into a local, so the null check and the UI runnable use the same text even if
        // another thread sets overlayText meanwhile.
        final String text = overlayText;
        if (text == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.setText(text);
                overlayView.setVisibility(View.VISIBLE);
            }
        });
    }

    String hintFor(String documentId, DocumentFace face) {
        // The reverse hint is the same for every document; the id matters only for the front.
        if (face == DocumentFace.REVERSE) {
            return reverseHintText;
        }
        // An id accepted by isOfPassportType gives passportHintText; any other id, or null, gives
        // obverseHintText.
        return documentId != null && ValiDasDocument.isOfPassportType(documentId) ? passportHintText : obverseHintText;
    }
}
