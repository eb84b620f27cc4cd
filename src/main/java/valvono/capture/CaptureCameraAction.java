package valvono.capture;

import android.os.Handler;

import com.talbetro.camera.CameraAction;

/**
 * Without active flash, switches to reverse search (with the reverse's flash choice), restarts the
 * view and capture, schedules the next capture, and queues DelayedDocumentUpdate after 500 ms. The
 * wrapped action always runs last with the same flag.
 */
public class CaptureCameraAction implements CameraAction {
    public final CameraAction cameraAction;
    public final DocumentCaptureFragment2 fragment;

    public CaptureCameraAction(DocumentCaptureFragment2 fragment, CameraAction action) {
        this.fragment = fragment;
        cameraAction = action;
    }

    @Override
    public void execute(boolean success) {
        if (!fragment.cameraSession.isFlashActive()) {

            synchronized (fragment.stateLock) {
                fragment.state = DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH;
            }
            fragment.flashEnabled = fragment.reverseFlash;

            fragment.documentView.resetView();
            fragment.documentView.startCapture();
            fragment.cameraSession.captureRequested.set(true);

            if (!fragment.cameraSession.isFlashActive()) {
                fragment.scheduleNextCapture();
                fragment.showPreviewSurface();

                new Handler().postDelayed(new DelayedDocumentUpdate(fragment), 500L);
            }
        }

        fragment.executeAction(cameraAction, success);
    }
}
