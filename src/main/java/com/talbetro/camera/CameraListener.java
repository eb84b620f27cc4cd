/*
 * Declares the events a camera reports to its listeners, each naming the camera it came from, so
 * one listener can serve several cameras. Frames and pictures arrive as Picture values, recorder
 * events with the MediaRecorder involved, and a preview surface change with the new preview size.
 */
package com.talbetro.camera;

import android.media.MediaRecorder;

import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;

/**
 * Receives a camera's events, on the thread on which the camera delivers them.
 */
public interface CameraListener {

    void onAvailable(Camera camera);

    /**
     * The error is one of Camera.Error's values; CameraOneCamera maps any device code it does not
     * know to UNKNOWN.
     */
    void onError(Camera camera, Camera.Error error);

    void onFocusFinished(Camera camera, boolean isSuccess);

    void onFocusStarted(Camera camera);

    void onLocked(Camera camera);

    void onMediaRecorderInitialized(Camera camera, MediaRecorder recorder);

    void onMediaRecorderStarted(Camera camera, MediaRecorder recorder);

    void onMediaRecorderStopped(Camera camera, MediaRecorder recorder);

    void onParametersChanged(Camera camera);

    void onPictureReady(Camera camera, Picture picture);

    void onPreviewReady(Camera camera, Picture picture);

    void onPreviewStarted(Camera camera);

    void onPreviewStopped(Camera camera);

    void onPreviewSurfaceChanged(Camera camera, Resolution previewResolution);

    void onReconnected(Camera camera);

    void onReleased(Camera camera);

    void onReoriented(Camera camera);

    void onStarted(Camera camera);

    void onStopped(Camera camera);

    void onUnlocked(Camera camera);
}
