/*
 * Unchecked; getDisplayOrientation throws it with the key and offending value in the message.
 */
package com.talbetro.config;

/**
 * A configuration value that is neither portrait nor landscape.
 */
public class InvalidDisplayOrientationException extends RuntimeException {
    public InvalidDisplayOrientationException(String message) {
        super(message);
    }
}
