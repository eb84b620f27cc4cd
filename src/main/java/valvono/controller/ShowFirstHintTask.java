/*
 * Wraps the controller's showReadyHint in a Runnable that can be posted to the UI thread, and
 * leaves messageText exactly as it was already set.
 */
package valvono.controller;

/**
 * Shows the first face's hint that ShowDocumentTask put into messageText.
 */
public class ShowFirstHintTask implements Runnable {
    public final CaptureViewController documentView;

    public ShowFirstHintTask(CaptureViewController documentView) {
        this.documentView = documentView;
    }

    @Override
    public void run() {
        documentView.showReadyHint();
    }
}
