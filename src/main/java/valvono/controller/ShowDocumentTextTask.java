/*
 * Copies the controller's messageText into the hint view and shows or hides the document type
 * label. It reads the controller's fields when it runs, not when it is built, so any messageText
 * set before it runs is what appears.
 */
package valvono.controller;

import android.view.View;

/**
 * Refreshes the hint line with messageText and shows the document type label with the given
 * text, or hides the label when the text is null. Runs on the UI thread.
 */
public class ShowDocumentTextTask implements Runnable {
    public final CaptureViewController documentView;
    public final String text;

    public ShowDocumentTextTask(CaptureViewController documentView, String text) {
        this.documentView = documentView;
        this.text = text;
    }

    @Override
    public void run() {
        documentView.hintView.setText(documentView.messageText);
        // GONE rather than INVISIBLE, so a label with no text also takes no layout space.
        if (text == null) {
            documentView.documentTypeView.setVisibility(View.GONE);
        } else {
            documentView.documentTypeView.setText(text);
            documentView.documentTypeView.setVisibility(View.VISIBLE);
        }
    }
}
