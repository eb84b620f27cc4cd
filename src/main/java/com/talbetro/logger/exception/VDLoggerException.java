/*
 * Checked exception, so every subclass must be caught or declared.
 */
package com.talbetro.logger.exception;

/**
 * Base of the logger's exceptions.
 */
public class VDLoggerException extends Exception {
    public VDLoggerException(String message) {
        super(message);
    }
}
