/*
 * Prepares the next search's hint without touching any view. It sets frontShown and messageText,
 * which later view updates display.
 */
package valvono.controller;

import com.talbetro.vddocumentcapture.document.DocumentFace;

/**
 * Records which face is asked for (frontShown is true when it is the reverse, the obverse being
 * done) and puts the obverse or passport hint of the document into messageText for
 * ShowFirstHintTask.
 */
public class ShowDocumentTask implements Runnable {
    public final CaptureViewController documentView;
    public final String documentId;
    public final boolean showFront;

    public ShowDocumentTask(CaptureViewController documentView, String documentId, boolean showFront) {
        this.documentView = documentView;
        this.documentId = documentId;
        this.showFront = showFront;
    }

    @Override
    public void run() {
        // showFront true means the obverse is still wanted, so frontShown becomes false; showFront
        // false makes it true.
        documentView.frontShown = !showFront;
        // OBVERSE is passed even when showFront is false, so the reverse hint never reaches
        // messageText here. FlipHintTask shows it on the overlay instead.
        documentView.messageText = documentView.hintFor(documentId, DocumentFace.OBVERSE);
    }
}
