/*
 * Each call appends one text line to a process-wide static list that nothing clears; getReceived
 * returns a read-only copy.
 */
package com.talbetro.logger.firebase;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the remote Firebase service, which can't be reached here. It keeps, in memory,
 * every session start, event and session end that {@link FirebaseLogger} sends it.
 */
public final class FirebaseBackend {
    private static final List<String> received = new ArrayList<>();

    private FirebaseBackend() {
    }

    static synchronized void startSession(FirebaseConfiguration configuration) {
        received.add("start " + configuration.getProjectId() + " " + configuration.getUserId()
                + "_" + configuration.getUserSuffix() + " " + configuration.getModule());
    }

    static synchronized void event(String tag, String message, Bundle bundle) {
        received.add("event " + tag + ": " + message + (bundle == null ? "" : " " + bundle));
    }

    static synchronized void endSession(boolean force) {
        received.add("end " + force);
    }

    /**
     * @return what the service has been sent, oldest first
     */
    public static synchronized List<String> getReceived() {
        return Collections.unmodifiableList(new ArrayList<>(received));
    }
}
