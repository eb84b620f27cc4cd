/*
 * Holds the preview size the camera had when the snapshot was made; the field is final, so the
 * snapshot does not follow later parameter changes and a new one must be taken after them.
 */
package com.talbetro.camera;

import com.talbetro.camera.resolution.Resolution;

/**
 * A snapshot of a camera's current settings.
 */
public class CameraProperties {

    private final Resolution previewResolution;

    public CameraProperties(Resolution previewResolution) {
        this.previewResolution = previewResolution;
    }

    /**
     * The size of the preview frames, in the sensor's orientation (e.g. 640x480).
     */
    public Resolution getPreviewResolution() {
        return previewResolution;
    }
}
