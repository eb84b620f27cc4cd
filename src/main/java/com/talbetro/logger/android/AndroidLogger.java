/*
 * Every message goes out at info level, and the sessions need nothing opened or closed, so both
 * session calls do nothing.
 */
package com.talbetro.logger.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.talbetro.logger.interfaces.Logger;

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
        // A non-null bundle is appended after a space in its toString form.
        Log.i(tag, bundle == null ? message : message + " " + bundle);
    }
}
