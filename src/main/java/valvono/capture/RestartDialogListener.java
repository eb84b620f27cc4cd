/*
 * Any button in the restart dialog, whichever is pressed, restarts the capture without flash
 * through DocumentCaptureFragment.restartWithoutFlash.
 */
package valvono.capture;

import android.content.DialogInterface;

public class RestartDialogListener implements DialogInterface.OnClickListener {

    public final DocumentCaptureFragment fragment;

    public RestartDialogListener(DocumentCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DocumentCaptureFragment.restartWithoutFlash(fragment);
    }
}
