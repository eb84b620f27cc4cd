/*
 * Runs once the preview has restarted without flash. It resets the UI and document list to the
 * obverse face, hides the preview surface, and sets the obverse or passport hint from the first
 * allowed document. It then requests a capture and restarts the document view. Last, on the UI
 * thread, it handles the no-document case and schedules the shutter timeout.
 */
package valvono.capture;

import com.talbetro.camera.CameraAction;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import valvono.controller.CaptureViewController;

public class RestartPreviewAction implements CameraAction {
    public final DocumentCaptureFragment fragment;

    public RestartPreviewAction(DocumentCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute(boolean cameraWasOpen) {
        fragment.resetCaptureUi();
        fragment.resetDocumentList(DocumentFace.OBVERSE);
        fragment.runOnUiThread(new PreviewHider(fragment));
        fragment.showDocumentHint(DocumentFace.OBVERSE);
        fragment.updateState(DocumentFace.OBVERSE);
        CaptureViewController viewController = fragment.documentView;
        // allDocuments must hold at least one entry, since the first one picks the hint.
        String document = fragment.allDocuments.get(0);
        viewController.messageText = ValiDasDocument.isOfPassportType(document)
                ? viewController.passportHintText : viewController.obverseHintText;
        fragment.cameraSession.captureRequested.set(true);
        fragment.documentView.startCapture();
        fragment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.handleNoDocumentFound();
                fragment.scheduleShutterTimeout();
            }
        });
    }
}
