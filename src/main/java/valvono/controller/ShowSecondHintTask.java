/*
 * Overwrites messageText with reverseHintText before calling showReadyHint, so any later task that
 * reads messageText, such as ShowDocumentTextTask, also gets the reverse hint.
 */
package valvono.controller;

/**
 * Shows the reverse hint, the second face's.
 */
public class ShowSecondHintTask implements Runnable {
    public final CaptureViewController documentView;

    public ShowSecondHintTask(CaptureViewController documentView) {
        this.documentView = documentView;
    }

    @Override
    public void run() {
        documentView.messageText = documentView.reverseHintText;
        documentView.showReadyHint();
    }
}
