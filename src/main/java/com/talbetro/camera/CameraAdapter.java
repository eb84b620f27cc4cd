/*
 * Gives every CameraListener callback an empty body, so a listener can extend this class and
 * override only the events it handles instead of implementing all twenty methods. Nothing is
 * stored and each callback returns at once, so a camera that calls them sees no effect unless a
 * subclass overrides one.
 */
package com.talbetro.camera;

import android.media.MediaRecorder;

import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;

/**
 * A listener that ignores every event; subclasses override the ones they need.
 */
public class CameraAdapter implements CameraListener {

    @Override
    public void onAvailable(Camera camera) {
    }

    /**
     * Errors are dropped as well, so a subclass that must react to an evicted camera or a dead
     * camera server has to override this one.
     */
    @Override
    public void onError(Camera camera, Camera.Error error) {
    }

    @Override
    public void onFocusFinished(Camera camera, boolean isSuccess) {
    }

    @Override
    public void onFocusStarted(Camera camera) {
    }

    @Override
    public void onLocked(Camera camera) {
    }

    /**
     * Recorder events arrive with their MediaRecorder; ignoring them leaves the recorder
     * untouched.
     */
    @Override
    public void onMediaRecorderInitialized(Camera camera, MediaRecorder recorder) {
    }

    @Override
    public void onMediaRecorderStarted(Camera camera, MediaRecorder recorder) {
    }

    @Override
    public void onMediaRecorderStopped(Camera camera, MediaRecorder recorder) {
    }

    @Override
    public void onParametersChanged(Camera camera) {
    }

    @Override
    public void onPictureReady(Camera camera, Picture picture) {
    }

    @Override
    public void onPreviewReady(Camera camera, Picture picture) {
    }

    @Override
    public void onPreviewStarted(Camera camera) {
    }

    @Override
    public void onPreviewStopped(Camera camera) {
    }

    @Override
    public void onPreviewSurfaceChanged(Camera camera, Resolution previewResolution) {
    }

    @Override
    public void onReconnected(Camera camera) {
    }

    @Override
    public void onReleased(Camera camera) {
    }

    @Override
    public void onReoriented(Camera camera) {
    }

    @Override
    public void onStarted(Camera camera) {
    }

    @Override
    public void onStopped(Camera camera) {
    }

    @Override
    public void onUnlocked(Camera camera) {
    }
}
