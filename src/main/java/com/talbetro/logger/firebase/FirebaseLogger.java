/*
 * Forwards each Logger call to static FirebaseBackend methods. startSession hands over the
 * configuration given at construction, and endSession passes the force flag unchanged.
 */
package com.talbetro.logger.firebase;

import android.content.Context;
import android.os.Bundle;

import com.talbetro.logger.interfaces.Logger;

/**
 * Logger that sends the session and its events to Firebase.
 */
public class FirebaseLogger implements Logger {
    private final FirebaseConfiguration configuration;

    public FirebaseLogger(FirebaseConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void startSession(Context context) {
        FirebaseBackend.startSession(configuration);
    }

    @Override
    public void endSession(boolean force) {
        FirebaseBackend.endSession(force);
    }

    @Override
    public void log(String tag, String message) {
        // The two-argument form passes a null bundle, so both log forms end in the same backend
        // event call.
        FirebaseBackend.event(tag, message, null);
    }

    @Override
    public void log(String tag, String message, Bundle bundle) {
        FirebaseBackend.event(tag, message, bundle);
    }
}
