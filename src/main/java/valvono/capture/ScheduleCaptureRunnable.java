/*
 * The active check comes first, so a post that arrives after onPause does nothing. The state is
 * written under stateLock, the same lock CameraController's setState holds. The message is set
 * before show, so the dialog never appears with earlier text. The torch step runs only when the
 * fragment is a DocumentCaptureFragment.
 */
package valvono.capture;

/**
 * The capture step that AnalysisStateRunnable schedules. On the reverse it asks the camera session
 * again for the capture that a frame still in analysis held back. Otherwise it is the flash capture
 * of the obverse: the state becomes analysing-obverse-with-flash, the flash-waiting dialog shows and
 * FlashTorchAction lights the torch and then marks the next frame to be saved with flash. Nothing
 * happens once the fragment is paused.
 */
public class ScheduleCaptureRunnable implements Runnable {
    public final DocumentCaptureFragment2<?, ?> fragment;

    public ScheduleCaptureRunnable(DocumentCaptureFragment2<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!fragment.active.get()) {
            return;
        }
        if (fragment.getState() == DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH) {
            // Returning here skips the state change, the dialog and the torch.
            fragment.cameraSession.captureRequested.set(true);
            return;
        }
        synchronized (fragment.stateLock) {
            fragment.state = DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH;
        }
        fragment.progressDialog.setMessage(fragment.flashWaitingAlert);
        fragment.progressDialog.show();
        if (fragment instanceof DocumentCaptureFragment) {
            new FlashTorchAction((DocumentCaptureFragment) fragment).execute(true);
        }
    }
}
