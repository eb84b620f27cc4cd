/*
 * Fixed-message checked exception that Logger.startSession is declared to throw.
 */
package com.talbetro.logger.exception;

/**
 * A session was started with no logger added.
 */
public class VDLoggerNoLoggerException extends VDLoggerException {
    public VDLoggerNoLoggerException() {
        super("No logger added");
    }
}
