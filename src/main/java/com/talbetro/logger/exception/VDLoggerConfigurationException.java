/*
 * Fixed message. It is checked through VDLoggerException, so callers must catch or declare it.
 */
package com.talbetro.logger.exception;

/**
 * The configuration does not match the logger type.
 */
public class VDLoggerConfigurationException extends VDLoggerException {
    public VDLoggerConfigurationException() {
        super("The configuration does not match the logger type");
    }
}
