/*
 * A plain holder with no logic of its own: callers create, start and quit each HandlerThread and
 * pair it with the Handler they post to.
 */
package valvono.controller;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The capture screen's background threads: the help thread analyses preview frames, the save
 * thread writes and broadcasts the captured images. The fragment starts and quits them.
 */
public class WorkerThreads {
    /**
     * Simple class name, used as a log tag.
     */
    public static final String TAG = WorkerThreads.class.getSimpleName();

    public HandlerThread helpThread;
    public Handler helpHandler;
    public HandlerThread saveImageThread;
    public Handler saveImageHandler;
}
