/*
 * Switches the screen from counting down to analysing. The guide uses the fragment's current
 * reference region and display size.
 */
package valvono.controller;

import android.view.View;

import valvono.capture.AnalysisStateRunnable;

/**
 * A document was detected: the countdown and the document overlay go, the guide is drawn in the
 * detected color, and AnalysisStateRunnable moves the fragment to its analysing state. Runs on
 * the UI thread.
 */
public class DocumentDetectedRunnable implements Runnable {
    public final CaptureViewController documentView;
    public final CaptureViewController.ViewCallback callback;

    public DocumentDetectedRunnable(CaptureViewController documentView, CaptureViewController.ViewCallback callback) {
        this.documentView = documentView;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The stage is set to invisible, so the next countdown decision starts from the hidden
        // stage.
        documentView.countdownStage = CaptureViewController.CountdownStage.COUNTDOWN_INVISIBLE;
        documentView.countdownView.setVisibility(View.GONE);
        documentView.overlayView.setVisibility(View.GONE);
        documentView.drawReference(documentView.documentDetectedColor,
                documentView.fragment.referenceRegion, documentView.fragment.getDisplaySize());
        // Run inline rather than posted, so the state change follows the view updates in the same
        // UI pass.
        new AnalysisStateRunnable(documentView.fragment).run();
    }
}
