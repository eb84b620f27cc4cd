/*
 * Runs after a delay, once the reverse search has begun. It hides the preview surface on the UI
 * thread and shows the reverse-not-found message. When exactly one document type is allowed, it
 * also shows that type for the reverse face.
 */
package valvono.capture;

import com.talbetro.vddocumentcapture.document.DocumentFace;

public class DelayedDocumentUpdate implements Runnable {
    public final DocumentCaptureFragment2<?, ?> fragment;

    public DelayedDocumentUpdate(DocumentCaptureFragment2<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.runOnUiThread(new PreviewHider(fragment));

        fragment.documentView.messageText = fragment.reverseNotFoundText;
        if (fragment.allDocuments.size() == 1) {
            fragment.documentView.showDocumentType(fragment.allDocuments.get(0), DocumentFace.REVERSE, fragment.referenceRegion);
        }
    }
}
