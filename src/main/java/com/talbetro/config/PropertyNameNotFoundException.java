/*
 * Unchecked exception holding only a message, so code that reads configuration keys need not
 * declare or catch it.
 */
package com.talbetro.config;

/**
 * A configuration key that the configuration does not hold.
 */
public class PropertyNameNotFoundException extends RuntimeException {
    public PropertyNameNotFoundException(String message) {
        super(message);
    }
}
