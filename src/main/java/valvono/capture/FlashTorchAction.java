/*
 * Applied after the preview parameters change for a poorly exposed flash frame. It turns on the
 * torch one second later and, half a second after that, sets the state to saving a frame with
 * flash under stateLock. Both steps are posted on a Handler tied to the current thread, and the
 * camera flag is ignored.
 */
package valvono.capture;

import android.os.Handler;

import com.talbetro.camera.CameraAction;
import com.talbetro.camera.parameter.Parameter;

public class FlashTorchAction implements CameraAction {
    public final DocumentCaptureFragment fragment;

    public FlashTorchAction(DocumentCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute(boolean cameraWasOpen) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fragment.cameraSession.setFlashMode(Parameter.FlashMode.TORCH, null);
            }
        }, 1000L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (fragment.stateLock) {
                    fragment.state = DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SAVING_FRAME_WITH_FLASH;
                }
            }
        }, 1500L);
    }
}
