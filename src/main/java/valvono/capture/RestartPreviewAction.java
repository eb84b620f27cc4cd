package valvono.capture;

import com.talbetro.camera.CameraAction;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import valvono.controller.CaptureViewController;

/**
 * Runs once the preview restarts and puts the flow back at obverse search. The preview is hidden,
 * the passport or obverse hint is chosen from the first document, capture is requested, and then
 * the no-document handling and shutter timeout run on the UI thread.
 */
public class RestartPreviewAction implements CameraAction {
    public final DocumentCaptureFragment activity;

    public RestartPreviewAction(DocumentCaptureFragment fragment) {
        activity = fragment;
    }

    @Override
    public void execute(boolean cameraWasOpen) {
        activity.resetCaptureUi();
        activity.resetDocumentList(DocumentFace.OBVERSE);
        activity.runOnUiThread(new PreviewHider(activity));
        activity.showDocumentHint(DocumentFace.OBVERSE);
        activity.updateState(DocumentFace.OBVERSE);
        CaptureViewController viewController = activity.documentView;
        String document = activity.allDocuments.get(0);
        viewController.messageText = ValiDasDocument.isOfPassportType(document)
                ? viewController.passportHintText : viewController.obverseHintText;
        activity.cameraSession.captureRequested.set(true);
        activity.documentView.startCapture();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.handleNoDocumentFound();
                activity.scheduleShutterTimeout();
            }
        });
    }
}
