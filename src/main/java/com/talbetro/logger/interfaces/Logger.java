/*
 * Implementations supply four methods: start, end and the two log forms. The default methods only
 * reshape their arguments and call those four, so overriding log changes every message path.
 */
package com.talbetro.logger.interfaces;

import android.content.Context;
import android.os.Bundle;

import com.talbetro.logger.exception.VDLoggerNoLoggerException;

import java.util.Locale;

/**
 * An output of {@link com.talbetro.logger.VDLogger}. The tagged and formatted forms end in the two
 * plain ones.
 */
public interface Logger {
    void startSession(Context context) throws VDLoggerNoLoggerException;

    void endSession(boolean force);

    void log(String tag, String message);

    void log(String tag, String message, Bundle bundle);

    default void logTag(String tag, String message) {
        log(tag, message);
    }

    default void logFormat(String tag, String message, Object[] params) {
        // The Object[] is spread as the format arguments, so "%d codes" with {3} logs "3 codes".
        // Locale.US keeps number formatting fixed across devices.
        log(tag, String.format(Locale.US, message, params));
    }

    default void logFormat(String tag, Bundle bundle, String message, Object[] params) {
        log(tag, String.format(Locale.US, message, params), bundle);
    }

    default void logFormatTag(String tag, String message, Object[] params) {
        logFormat(tag, message, params);
    }
}
