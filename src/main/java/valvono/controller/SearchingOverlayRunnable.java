/*
 * Each run shows the overlay text last stored by showDocumentOverlay; while none has been stored,
 * it does nothing.
 */
package valvono.controller;

/**
 * While searching, keeps the document overlay over the guide. Runs on the UI thread.
 */
public class SearchingOverlayRunnable implements Runnable {
    public final CaptureViewController documentView;

    public SearchingOverlayRunnable(CaptureViewController documentView) {
        this.documentView = documentView;
    }

    @Override
    public void run() {
        documentView.showOverlay();
    }
}
