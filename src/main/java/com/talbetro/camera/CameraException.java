/*
 * Carries either a message or the cause a camera call threw, as a checked exception.
 */
package com.talbetro.camera;

/**
 * A camera could not be found, opened or used.
 */
public class CameraException extends Exception {

    public CameraException(String message) {
        super(message);
    }

    public CameraException(Throwable cause) {
        super(cause);
    }
}
