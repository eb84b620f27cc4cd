/*
 * Supplies the queries that open android.hardware.Camera devices; every create() call builds a new
 * CameraOneCameraQuery.
 */
package com.talbetro.camera.one;

import com.talbetro.camera.CameraQueryFactory;
import com.talbetro.camera.CameraSystemFactory;

/**
 * The camera system over android.hardware.Camera.
 */
public class CameraOneCameraSystemFactory implements CameraSystemFactory {

    @Override
    public CameraQueryFactory createCameraQueryFactory() {
        return CameraOneCameraQuery::new;
    }
}
