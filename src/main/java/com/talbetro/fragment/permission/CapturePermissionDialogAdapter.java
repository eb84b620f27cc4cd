/*
 * Empty bodies for the three dialog events, the show and the two button answers, each receiving
 * the AlertDialog it concerns.
 */
package com.talbetro.fragment.permission;

import androidx.appcompat.app.AlertDialog;

/**
 * Empty CapturePermissionDialogListener, so a listener overrides only the events it needs.
 */
public class CapturePermissionDialogAdapter implements CapturePermissionDialogListener {

    @Override
    public void onClickCapturePermissionsAccepted(final AlertDialog dialog) {
    }

    @Override
    public void onClickCapturePermissionsDenied(final AlertDialog dialog) {
    }

    @Override
    public void onCapturePermissionsShow(final AlertDialog dialog) {
    }
}
