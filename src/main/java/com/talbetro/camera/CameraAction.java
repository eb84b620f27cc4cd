package com.talbetro.camera;

/**
 * Work to run once a camera call has completed.
 */
public interface CameraAction {

    /**
     * @param success Whether the camera call completed successfully.
     */
    void execute(boolean success);
}
