/*
 * Gives the query factory through which cameras of this system are found and opened.
 */
package com.talbetro.camera;

/**
 * Entry point of a camera system (e.g. android.hardware.Camera).
 */
public interface CameraSystemFactory {

    CameraQueryFactory createCameraQueryFactory();
}
