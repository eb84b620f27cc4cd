/*
 * Covers five results: granted and denied per permission, granted and denied for the whole set,
 * and the incomplete answer. The bodies ignore their arguments and keep no state.
 */
package com.talbetro.fragment.permission;

/**
 * Empty CapturePermissionListener, so a listener overrides only the results it needs.
 */
public class CapturePermissionAdapter implements CapturePermissionListener {

    @Override
    public void onCapturePermissionDenied(final Object source, final String permission) {
    }

    @Override
    public void onCapturePermissionGranted(final Object source, final String permission) {
    }

    @Override
    public void onCapturePermissionsDenied(final Object source) {
    }

    @Override
    public void onCapturePermissionsGranted(final Object source) {
    }

    @Override
    public void onCapturePermissionsIncomplete(final Object source) {
    }
}
