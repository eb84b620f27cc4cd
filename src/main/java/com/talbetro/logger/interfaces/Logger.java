package com.talbetro.logger.interfaces;

import android.content.Context;
import android.os.Bundle;

import com.talbetro.logger.exception.VDLoggerNoLoggerException;

/**
 * An output of {@link com.talbetro.logger.VDLogger}.
 */
public interface Logger {
    void startSession(Context context) throws VDLoggerNoLoggerException;

    void endSession(boolean force);

    void log(String tag, String message);

    void log(String tag, String message, Bundle bundle);

    void logTag(String tag, String message);

    void logFormat(String tag, String message, Object[] params);

    void logFormat(String tag, Bundle bundle, String message, Object[] params);

    void logFormatTag(String tag, String message, Object[] params);
}
