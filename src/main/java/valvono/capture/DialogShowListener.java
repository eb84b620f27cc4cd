/*
 * The button exists only once the dialog is shown, so its colour is set from this show listener,
 * which ExceptionAlertTask and RestartDialogRunnable attach to non-white alerts.
 */
package valvono.capture;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Colours the positive button of the alert being shown with the fragment's dialog button colour.
 */
public class DialogShowListener implements DialogInterface.OnShowListener {
    public final DocumentCaptureFragment2<?, ?> fragment;

    public DialogShowListener(DocumentCaptureFragment2<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(fragment.dialogButtonColor);
    }
}
