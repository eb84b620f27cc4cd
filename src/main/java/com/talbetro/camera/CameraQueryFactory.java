/*
 * Supplies the query a caller sets up and executes to open a camera.
 */
package com.talbetro.camera;

/**
 * Makes camera queries of one camera system.
 */
public interface CameraQueryFactory {

    CameraQuery create();
}
