/*
 * One callback fires when the dialog is shown and one for each of its two answers, each with the
 * AlertDialog concerned.
 */
package com.talbetro.fragment.permission;

import androidx.appcompat.app.AlertDialog;

/**
 * Receives the events of the dialog that explains why the capture needs its permissions.
 */
public interface CapturePermissionDialogListener {

    void onClickCapturePermissionsAccepted(AlertDialog dialog);

    void onClickCapturePermissionsDenied(AlertDialog dialog);

    void onCapturePermissionsShow(AlertDialog dialog);
}
