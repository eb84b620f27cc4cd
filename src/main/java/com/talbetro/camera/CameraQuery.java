/*
 * Keeps the criteria a camera system needs to pick and open a camera; the setters return the query
 * itself so calls can be chained before execute(), which each camera system implements.
 */
package com.talbetro.camera;

/**
 * What camera to open: its facing (back unless set) and whether one with autofocus is preferred.
 */
public abstract class CameraQuery {

    protected Camera.Facing facing = Camera.Facing.BACK;
    /**
     * False by default, so the first camera with the wanted facing is taken.
     */
    protected boolean preferAutoFocus;

    public CameraQuery facing(Camera.Facing facing) {
        this.facing = facing;
        return this;
    }

    /**
     * With true, of the cameras with the wanted facing the first with autofocus is opened, or the
     * first one when none has it.
     */
    public CameraQuery preferAutoFocus(boolean preferAutoFocus) {
        this.preferAutoFocus = preferAutoFocus;
        return this;
    }

    /**
     * Opens the camera the query describes.
     *
     * @throws CameraException No camera has the wanted facing, or it could not be opened.
     */
    public abstract Camera execute() throws CameraException;
}
