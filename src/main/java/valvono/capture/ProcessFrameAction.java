/*
 * A CameraAction given to the camera with a flash change and run once the change has been applied.
 * Its argument isn't read, so the frame is handed on whether or not turning the flash off
 * succeeded.
 */
package valvono.capture;

import com.talbetro.camera.CameraAction;
import com.talbetro.vddocumentcapture.other.VDEnums;

/**
 * Hands the processed flash frame on as the obverse captured with flash, once the flash is off.
 * The flash-waiting dialog is hidden first.
 */
public class ProcessFrameAction implements CameraAction {
    public final DocumentCaptureFragment fragment;
    public final byte[] processedFrame;

    public ProcessFrameAction(DocumentCaptureFragment fragment, byte[] processedFrame) {
        this.fragment = fragment;
        this.processedFrame = processedFrame;
    }

    @Override
    public void execute(boolean flashOff) {
        fragment.resetCaptureUi();
        fragment.onDocumentCaptured(processedFrame, VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH);
    }
}
