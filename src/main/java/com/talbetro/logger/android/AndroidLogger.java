package com.talbetro.logger.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.talbetro.logger.interfaces.Logger;

import java.util.Locale;

/**
 * Logger that writes to the Android log under the message's tag.
 */
public class AndroidLogger implements Logger {
    @Override
    public void startSession(Context context) {
    }

    @Override
    public void endSession(boolean force) {
    }

    @Override
    public void log(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void log(String tag, String message, Bundle bundle) {
        Log.i(tag, bundle == null ? message : message + " " + bundle);
    }

    @Override
    public void logTag(String tag, String message) {
        log(tag, message);
    }

    @Override
    public void logFormat(String tag, String message, Object[] params) {
        log(tag, String.format(Locale.US, message, params));
    }

    @Override
    public void logFormat(String tag, Bundle bundle, String message, Object[] params) {
        log(tag, String.format(Locale.US, message, params), bundle);
    }

    @Override
    public void logFormatTag(String tag, String message, Object[] params) {
        logFormat(tag, message, params);
    }
}
