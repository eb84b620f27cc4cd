/*
 * Exercises the static logger facade: add a backend, start a session on the application, log
 * tagged or printf-style messages, then end the session. Loggers must be added before
 * startSession, which throws when none are present. Android output is read back through
 * Robolectric's ShadowLog, and the Firebase backend's received list shows the session start,
 * events and end in order. The last test checks that the static Log wrapper formats its printf
 * arguments and keeps each message's priority.
 */
package com.talbetro.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.talbetro.log.Log;
import com.talbetro.logger.exception.VDLoggerConfigurationException;
import com.talbetro.logger.exception.VDLoggerNoLoggerException;
import com.talbetro.logger.firebase.FirebaseBackend;
import com.talbetro.logger.firebase.FirebaseConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VDLoggerTest {
    @After
    public void endSession() {
        // Runs after every test so a logger added by one test is not carried into the next; the
        // third test shows that ending a session empties the logger list.
        VDLogger.endSession(true);
    }

    private static String lastMessage(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        // Latest entry logged under the tag; if nothing was logged under it, get(-1) throws and
        // the test fails.
        return items.get(items.size() - 1).msg;
    }

    @Test
    public void androidLoggerWritesTaggedAndFormattedMessages() throws Exception {
        VDLogger.addLogger(VDLogger.ANDROID, null);
        VDLogger.startSession(RuntimeEnvironment.getApplication());

        VDLogger.logTag("CAMERA_PERMISSION", "true");
        assertEquals("true", lastMessage("CAMERA_PERMISSION"));
        VDLogger.logFormat("FPS", "%d frames in %.1f s", 30, 1.5);
        assertEquals("30 frames in 1.5 s", lastMessage("FPS"));
    }

    @Test
    public void firebaseLoggerNeedsItsConfigurationAndReceivesTheSession() throws Exception {
        try {
            // FIREBASE needs a FirebaseConfiguration, and null is refused with a configuration
            // exception before any session exists.
            VDLogger.addLogger(VDLogger.FIREBASE, null);
            fail("a missing configuration is refused");
        } catch (VDLoggerConfigurationException expected) {
            // refused
        }
        VDLogger.addLogger(VDLogger.FIREBASE,
                new FirebaseConfiguration("user", "42", "app", "project", "bucket", "document"));
        VDLogger.startSession(RuntimeEnvironment.getApplication());
        VDLogger.logTag("CLOSE", "ON_BACK_PRESSED");
        VDLogger.endSession(false);

        List<String> received = FirebaseBackend.getReceived();
        // The received list can hold entries from earlier tests, so the search takes the last
        // start entry; its text joins "user" and "42" as user_42, between the project and document
        // values.
        int start = received.lastIndexOf("start project user_42 document");
        assertTrue(start >= 0);
        // Everything after that start must be exactly the CLOSE event, then the end entry carrying
        // endSession's false flag.
        assertEquals(List.of("event CLOSE: ON_BACK_PRESSED", "end false"), received.subList(start + 1, received.size()));
    }

    @Test(expected = VDLoggerNoLoggerException.class)
    public void startSessionWithoutLoggersThrowsAndEndSessionEmptiesTheList() throws Exception {
        VDLogger.addLogger(VDLogger.ANDROID, null);
        // Ending the session drops the Android logger added just before it, so the following start
        // finds no logger and throws.
        VDLogger.endSession(false);
        VDLogger.startSession(RuntimeEnvironment.getApplication());
    }

    @Test
    public void logFacadeFormatsPrintfForms() {
        Log.i("Camera", "Available flash modes: %s.", "auto, off");
        Log.w("Camera", "Zoom %d out of range [0, %d].", 12, 10);
        Log.e("Camera", "Failed: %s", "no camera");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Camera");
        assertEquals("Available flash modes: auto, off.", items.get(0).msg);
        assertEquals("Zoom 12 out of range [0, 10].", items.get(1).msg);
        // Log.e must write at error priority as well as format its message.
        assertEquals(android.util.Log.ERROR, items.get(2).type);
        assertEquals("Failed: no camera", items.get(2).msg);
    }
}
