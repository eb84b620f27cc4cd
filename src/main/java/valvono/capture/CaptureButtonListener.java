/*
 * Handles a shutter button press by logging the manual capture and, during the obverse search,
 * setting reverseFace and captureInProgress. It then hides the button, resets the capture state
 * and runs AnalysisStateRunnable on the UI thread.
 */
package valvono.capture;

import android.view.View;

import com.talbetro.logger.VDLogger;

public class CaptureButtonListener implements View.OnClickListener {

    public final DocumentCaptureFragment2 fragment;

    public CaptureButtonListener(DocumentCaptureFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        VDLogger.logTag("DOCUMENT_CAPTURED_WITH_BUTTON", "true");
        if (fragment.getState() ==
                DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH) {
            fragment.reverseFace = true;
            fragment.captureInProgress = true;
        }
        fragment.shutterButton.setVisibility(View.GONE);
        fragment.resetCaptureState();
        fragment.runOnUiThread(new AnalysisStateRunnable(fragment));
    }
}
