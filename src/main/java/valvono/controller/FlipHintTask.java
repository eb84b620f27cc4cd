/*
 * Stores the reverse hint as overlayText and shows it. With REVERSE, hintFor ignores the id, so
 * passing null loses nothing.
 */
package valvono.controller;

import com.talbetro.vddocumentcapture.document.DocumentFace;

/**
 * Asks for the document to be turned: the overlay over the guide shows the reverse hint.
 */
public class FlipHintTask implements Runnable {
    public final CaptureViewController documentView;

    public FlipHintTask(CaptureViewController documentView) {
        this.documentView = documentView;
    }

    @Override
    public void run() {
        documentView.showDocumentOverlay(null, DocumentFace.REVERSE, null);
    }
}
