/*
 * Walks the camera indices in order, skips those whose facing differs and opens each match.
 * Without the autofocus preference the first match is returned at once; with it, a match that has
 * autofocus is returned, the first match without it is kept open as the fallback, and later ones
 * without it are released. A RuntimeException from the platform releases the fallback and is
 * rethrown as a CameraException.
 */
package com.talbetro.camera.one;

import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraException;
import com.talbetro.camera.CameraQuery;

import java.util.List;

/**
 * Opens an android.hardware.Camera by facing. With autofocus preferred, each camera of that facing
 * is opened in turn until one supports autofocus; the others are released again.
 */
class CameraOneCameraQuery extends CameraQuery {

    @Override
    public Camera execute() throws CameraException {
        // Any facing other than FRONT is looked up as a back camera.
        final int wantedFacing = facing == Camera.Facing.FRONT ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
        CameraOneCamera fallback = null;

        try {
            for (int id = 0; id < android.hardware.Camera.getNumberOfCameras(); id++) {
                final CameraInfo info = new CameraInfo();
                android.hardware.Camera.getCameraInfo(id, info);

                if (info.facing != wantedFacing) {
                    continue;
                }

                final android.hardware.Camera device = android.hardware.Camera.open(id);

                // E.g. with autofocus preferred and back cameras 0 (no autofocus) and 2
                // (autofocus): 0 becomes the fallback, then 2 is returned and 0 is released.
                if (!preferAutoFocus || hasAutoFocus(device.getParameters())) {
                    if (fallback != null) {
                        fallback.device.release();
                    }
                    return new CameraOneCamera(id, device, info);
                } else if (fallback == null) {
                    fallback = new CameraOneCamera(id, device, info);
                } else {
                    device.release();
                }
            }
        } catch (RuntimeException exception) {
            // Camera.open throws RuntimeException when the camera is in use or disabled.
            if (fallback != null) {
                fallback.device.release();
            }
            throw new CameraException(exception);
        }

        // No fallback means no camera had the wanted facing; with one, none of them had autofocus,
        // so the first match is used.
        if (fallback == null) {
            throw new CameraException("No camera facing " + facing + ".");
        }
        return fallback;
    }

    private static boolean hasAutoFocus(Parameters parameters) {
        final List<String> focusModes = parameters.getSupportedFocusModes();

        // A null list of focus modes counts as no autofocus.
        return focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_AUTO);
    }
}
