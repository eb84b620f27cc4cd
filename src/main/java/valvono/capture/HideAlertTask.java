/*
 * Does nothing before onCreateView has made the dialog or when the dialog is already hidden, so it
 * can be run more than once; RestartDialogRunnable runs it inline.
 */
package valvono.capture;

/**
 * Hides the flash-waiting dialog if it shows. This must run on the UI thread.
 */
public class HideAlertTask implements Runnable {
    public final DocumentCaptureFragment2<?, ?> fragment;

    public HideAlertTask(DocumentCaptureFragment2<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
    }
}
