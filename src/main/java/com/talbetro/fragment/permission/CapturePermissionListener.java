/*
 * Results come at two levels: a per-permission call that names the permission string, and
 * whole-set calls for granted, denied or incomplete. The source is typed Object.
 */
package com.talbetro.fragment.permission;

/**
 * Receives the results of the runtime permission checks a capture fragment makes before opening
 * the camera. The source is the fragment that checked.
 */
public interface CapturePermissionListener {

    void onCapturePermissionDenied(Object source, String permission);

    void onCapturePermissionGranted(Object source, String permission);

    void onCapturePermissionsDenied(Object source);

    void onCapturePermissionsGranted(Object source);

    /**
     * The permission result did not give one answer per requested permission.
     */
    void onCapturePermissionsIncomplete(Object source);
}
