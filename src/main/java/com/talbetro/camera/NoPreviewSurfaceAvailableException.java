/*
 * Thrown when a preview view cannot be attached to the camera; the message names the camera id so
 * a log shows which camera failed.
 */
package com.talbetro.camera;

/**
 * The camera has no view it can draw its preview on.
 */
public class NoPreviewSurfaceAvailableException extends CameraException {

    /**
     * @param cameraId The id of the camera, as {@link Camera#getId()} gives it.
     */
    public NoPreviewSurfaceAvailableException(String cameraId) {
        super("No preview surface available for camera " + cameraId + ".");
    }
}
