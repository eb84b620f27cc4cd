/*
 * Unchecked; getColor throws it with the key and offending value in the message.
 */
package com.talbetro.config;

/**
 * A configuration value that is not a colour of the form #RRGGBB or #AARRGGBB.
 */
public class IllegalColorValueException extends RuntimeException {
    public IllegalColorValueException(String message) {
        super(message);
    }
}
